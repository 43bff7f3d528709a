/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.encryption.EncryptionModule;
import com.telsaria.cuba.core.sys.encryption.Md5EncryptionModule;
import com.telsaria.cuba.core.sys.encryption.Sha1EncryptionModule;
import com.telsaria.cuba.core.sys.encryption.UnsupportedHashMethodException;
import com.telsaria.cuba.security.entity.User;
import org.springframework.stereotype.Component;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * {@link PasswordEncryption} by the encryption module bean named in "cuba.passwordEncryptionModule" (default
 * {@code cuba_Sha1EncryptionModule}); a user's stored hash is checked by the module of the user's hash method,
 * or by the one named in "cuba.legacyPasswordEncryptionModule" (default MD5) where the user has none.
 */
@Component(PasswordEncryption.NAME)
public class PasswordEncryptionImpl implements PasswordEncryption {

    private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private final SecureRandom random = new SecureRandom();

    protected EncryptionModule getModule() {
        return module(AppContext.getProperty("cuba.passwordEncryptionModule"), Sha1EncryptionModule.NAME);
    }

    protected EncryptionModule module(String name, String defaultName) {
        String beanName = name != null ? name : defaultName;
        if (AppContext.getApplicationContext() != null && AppBeans.containsBean(beanName))
            return AppBeans.get(beanName);
        // With no application context, or no bean of that name, this stub builds an MD5 or SHA-1
        // module itself, and any name but the MD5 one gives SHA-1; the framework wires its modules
        // from the configured bean names instead of falling back.
        return Md5EncryptionModule.NAME.equals(beanName) ? new Md5EncryptionModule() : new Sha1EncryptionModule();
    }

    protected EncryptionModule getUserModule(User user) {
        String method = user.getPasswordEncryption();
        if (method == null || method.isEmpty())
            return module(AppContext.getProperty("cuba.legacyPasswordEncryptionModule"), Md5EncryptionModule.NAME);
        if (AppContext.getApplicationContext() != null) {
            Map<String, EncryptionModule> modules = AppBeans.getAll(EncryptionModule.class);
            return modules.values().stream()
                    .filter(m -> Objects.equals(m.getHashMethod(), method))
                    .findFirst()
                    .orElseThrow(UnsupportedHashMethodException::new);
        }
        for (EncryptionModule m : new EncryptionModule[]{new Sha1EncryptionModule(), new Md5EncryptionModule()}) {
            if (m.getHashMethod().equals(method))
                return m;
        }
        throw new UnsupportedHashMethodException();
    }

    @Override
    public String getPasswordHash(UUID userId, String password) {
        return getModule().getPasswordHash(userId, password);
    }

    @Override
    public String getPlainHash(String content) {
        return getModule().getPlainHash(content);
    }

    @Override
    public String generateRandomPassword() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++)
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        return sb.toString();
    }

    @Override
    public boolean checkPassword(User user, String password) {
        if (user.getPassword() == null || password == null)
            return false;
        return user.getPassword().equals(getUserModule(user).getPasswordHash(user.getId(), password));
    }

    @Override
    public String getHashMethod() {
        return getModule().getHashMethod();
    }

    @Override
    public String getHash(String content, String salt) {
        return getModule().getHash(content, salt);
    }
}

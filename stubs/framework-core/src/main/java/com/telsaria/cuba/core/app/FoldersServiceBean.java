/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.cuba.security.entity.User;
import com.thoughtworks.xstream.XStream;
import groovy.lang.Binding;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Application and search folders: app folders with their visibility and quantity Groovy scripts run
 * (the quantity script answers the number; it may set the variable {@code style} for the item style),
 * the search folders of the current user and the shared ones, folders imported from a ZIP holding
 * {@code folder.xml} (XStream).
 */
@Service(FoldersService.NAME)
public class FoldersServiceBean implements FoldersService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Security security;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Scripting scripting;

    @Override
    public List<AppFolder> loadAppFolders() {
        return persistence.callInTransaction(em -> {
            List<AppFolder> result = new ArrayList<>();
            List<AppFolder> folders = em.createQuery("select f from sys$AppFolder f order by f.sortOrder, f.name",
                    AppFolder.class).getResultList();
            for (AppFolder folder : folders) {
                Binding binding = new Binding();
                binding.setVariable("persistence", persistence);
                binding.setVariable("metadata", metadata);
                binding.setVariable("userSession", userSessionSource.getUserSession());
                if (StringUtils.isNotBlank(folder.getVisibilityScript())) {
                    binding.setVariable("folder", folder);
                    if (!Boolean.TRUE.equals(runScript(folder.getVisibilityScript(), binding)))
                        continue;
                }
                loadFolderQuantity(binding, folder);
                result.add(folder);
            }
            return result;
        });
    }

    @Override
    public List<AppFolder> reloadAppFolders(List<AppFolder> folders) {
        persistence.runInTransaction(em -> {
            for (AppFolder folder : folders) {
                Binding binding = new Binding();
                binding.setVariable("persistence", persistence);
                binding.setVariable("metadata", metadata);
                binding.setVariable("userSession", userSessionSource.getUserSession());
                loadFolderQuantity(binding, folder);
            }
        });
        return folders;
    }

    /** The search folders of the current user and those of no user. */
    public List<SearchFolder> loadSearchFolders() {
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return persistence.callInTransaction(em ->
                em.createQuery("select f from sec$SearchFolder f left join f.user u"
                        + " where (u.id = :userId or u is null) order by f.sortOrder, f.name", SearchFolder.class)
                        .setParameter("userId", user.getId())
                        .getResultList());
    }

    /** Imports the folder of {@code folder.xml} in the ZIP under the parent; a folder of the same id is replaced. */
    public Folder importFolder(Folder parentFolder, byte[] bytes) throws IOException {
        if (!security.isEntityOpPermitted(Folder.class, EntityOp.CREATE))
            throw new AccessDeniedException(PermissionType.ENTITY_OP, EntityOp.CREATE, Folder.class.getSimpleName());
        Folder folder = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null && folder == null) {
                if (entry.getName().equals("folder.xml"))
                    folder = (Folder) createXStream().fromXML(new String(IOUtils.toByteArray(zip), StandardCharsets.UTF_8));
            }
        }
        if (folder == null)
            return null;
        checkImportPermissions(folder);
        folder.setParent(parentFolder);
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Folder existing = em.find(Folder.class, folder.getId());
            if (existing != null) {
                checkImportPermissions(existing);
                folder.setVersion(existing.getVersion());
            } else {
                folder.setCreateTs(timeSource.currentTimestamp());
                folder.setCreatedBy(userSessionSource.getUserSession().getUser().getLoginLowerCase());
                folder.setVersion(0);
            }
            folder = em.merge(folder);
            tx.commit();
        } finally {
            tx.end();
        }
        return folder;
    }

    /** A search folder of another user may not be imported or replaced. */
    protected void checkImportPermissions(Folder folder) {
        if (folder instanceof SearchFolder) {
            User folderUser = ((SearchFolder) folder).getUser();
            User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
            if (folderUser != null && !folderUser.equals(user))
                throw new AccessDeniedException(PermissionType.ENTITY_OP, EntityOp.CREATE, folder.getClass().getSimpleName());
        }
    }

    /** Runs the folder's quantity script: a number gives the quantity, the variable "style" the item style. */
    protected void loadFolderQuantity(Binding binding, AppFolder folder) {
        if (StringUtils.isBlank(folder.getQuantityScript()))
            return;
        binding.setVariable("folder", folder);
        Object result = runScript(folder.getQuantityScript(), binding);
        if (result instanceof Number)
            folder.setQuantity(((Number) result).intValue());
        if (binding.hasVariable("style"))
            folder.setItemStyle((String) binding.getVariable("style"));
    }

    protected Object runScript(String script, Binding binding) {
        return scripting.evaluateGroovy(script, binding);
    }

    protected XStream createXStream() {
        return new XStream();
    }
}

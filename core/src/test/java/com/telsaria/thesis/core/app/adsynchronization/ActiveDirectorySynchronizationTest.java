/*
 * Runs the Active Directory synchronization service against an UnboundID in-memory LDAP server
 * that is started before each test and shut down after it. Setup builds the domain entry, the
 * groups unit and the synchronization group, then adds two users with fresh names and SIDs: one
 * with userAccountControl 512 and one with 514, both members of the group. System properties point
 * the service at the server and name the database's admin user as the user template. Each test
 * runs integrateByMan and checks the result or the users stored in the database. Teardown clears
 * every property any test sets, so each test starts from the setup values.
 */
package com.telsaria.thesis.core.app.adsynchronization;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.ActiveDirectorySynchronizationService;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Users > Active Directory sync against an LDAP directory this test starts (AD's attributes: objectSid,
 * sAMAccountName, userAccountControl, memberOf): an enabled member of the synchronization group becomes a user
 * with the group and roles of the user template, a disabled one is left out; a synced user no longer in the group is deactivated; a wrong
 * password of the synchronization account is the result's error; with roles and groups synced, the user gets the role and
 * group named by its AD groups and logs in (by its lower-cased login) with the default password.
 */
class ActiveDirectorySynchronizationTest {

    private static final String DOMAIN = "DC=corp,DC=local";
    /**
     * The synchronization group's DN, under the Groups unit of the domain.
     */
    private static final String GROUP = "CN=Thesis,OU=Groups," + DOMAIN;

    private InMemoryDirectoryServer directory;
    /**
     * A fresh sAMAccountName for each test, because users created by earlier syncs stay in the
     * database.
     */
    private String account;
    /** The relative id of the SID of the test's user: a user of the database keeps the SID of its last sync. */
    private int rid;
    private String login;

    @BeforeEach
    void startDirectory() throws Exception {
        // Started before every test; the admin user looked up below comes from this context's
        // database.
        CoreTestContext.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(DOMAIN);
        // With no schema, the server accepts AD attributes such as objectSid, sAMAccountName and
        // memberOf without their definitions.
        config.setSchema(null);
        // The only bind account besides the root. The wrong-password test replaces "secret" in the
        // properties, not here.
        config.addAdditionalBindCredentials("CN=sync," + DOMAIN, "secret");
        // Port 0 lets the server pick a free port on the loopback address; the port is read back
        // when the URL property is set.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(config);
        // Entries go in parent-first: the in-memory server rejects an entry whose parent DN does
        // not exist yet.
        directory.add(new Entry(DOMAIN, new Attribute("objectClass", "domain"), new Attribute("dc", "corp")));
        directory.add(new Entry("OU=Groups," + DOMAIN, new Attribute("objectClass", "organizationalUnit")));
        // The group has a SID of its own, with relative id 1105.
        directory.add(new Entry(GROUP, new Attribute("objectClass", "group"), new Attribute("name", "Thesis"),
                new Attribute("distinguishedName", GROUP), new Attribute("objectSid", sid(1105))));
        // Hex of nanoTime, for example 255 gives "uff".
        account = "u" + Long.toHexString(System.nanoTime());
        login = "CORP\\" + account;
        // For a non-negative nanoTime, rid lies between 2000 and 1,000,001,999, so rid + 2 still
        // fits in an int. For example, a remainder of 123 gives 2123.
        rid = 2000 + (int) (System.nanoTime() % 1_000_000_000L);
        // 512 marks a normal enabled account. 514 is 512 with the account-disabled bit (2) set, so
        // the "x" user is the one left out.
        directory.add(user(account, rid, 512, "Ivan Sergeevich Petrov"));
        directory.add(user(account + "x", rid + 1, 514, "Petr Ivanovich Sidorov"));
        // Listening starts only after all entries exist, so the first sync sees the whole
        // directory.
        directory.startListening();

        // The admin user's id forms the template reference "sec$User-<id>", whose group and roles
        // new users are expected to take.
        User admin = AppBeans.get(Persistence.class).callInTransaction(em -> em.createQuery(
                "select u from sec$User u where u.login = 'admin'", User.class).getFirstResult());
        System.setProperty("thesis.ADSynchronization.connectionURL", "ldap://127.0.0.1:" + directory.getListenPort());
        System.setProperty("thesis.ADSynchronization.synchronizationGroupDN", GROUP);
        System.setProperty("thesis.ADSynchronization.securityPrincipal", "CN=sync," + DOMAIN);
        System.setProperty("thesis.ADSynchronization.securityCredentials", "secret");
        System.setProperty("thesis.ADSynchronization.userTemplate", "sec$User-" + admin.getId());
    }

    @AfterEach
    void stopDirectory() {
        // true also closes client connections that are still open.
        directory.shutDown(true);
        // Clears every property any test sets; clearing one that was never set does nothing.
        for (String name : new String[]{"connectionURL", "synchronizationGroupDN", "securityPrincipal",
                "securityCredentials", "userTemplate", "synchronizeRolesAndGroups", "defaultPassword", "synchronizeAttributes"}) {
            System.clearProperty("thesis.ADSynchronization." + name);
        }
    }

    @Test
    void makesTheGroupsUsersAndDeactivatesThoseWhoLeft() throws Exception {
        ActiveDirectorySynchronizationService service = AppBeans.get(ActiveDirectorySynchronizationService.NAME);
        ActiveDirectorySynchronizationResult result = service.integrateByMan();

        // The window body is the failure message, so a failing sync shows its report.
        assertFalse(result.getError(), result.getWindowBody());
        assertTrue(result.getWindowBody().contains(login), result.getWindowBody());
        // the mail names the new user as a link to its editor, its footer reads as text
        String mail = result.getEmailBody();
        // (?s) lets the pattern span lines. The login is quoted because it contains a backslash,
        // which would otherwise be read as a regex escape.
        assertTrue(mail.matches("(?s).*New user <a href=\"http[^\"]+\">[^<]+ \\[" + Pattern.quote(login) + "\\]</a>.*"), mail);
        assertTrue(mail.contains("sent automatically by Thesis"), mail);
        TsUser user = loadUser(login);
        assertTrue(user.getActive());
        // Matches the SID written by sid(rid): S-1-5-21-1-2-3 followed by the user's relative id.
        assertEquals("S-1-5-21-1-2-3-" + rid, user.getActiveDirectoryID());
        assertEquals("Company", user.getGroup().getName());
        // The directory entry has no middle-name attribute. "Sergeevich" is the middle word of
        // displayName, between givenName and sn.
        assertEquals("Sergeevich", user.getMiddleName());
        // The user with 514 (disabled) must not have been created.
        assertNull(loadUser(login + "x"));

        // With the entry removed, the user is no longer a member of the group, so the second sync
        // should deactivate it.
        directory.delete("CN=" + account + "," + DOMAIN);
        result = service.integrateByMan();
        assertTrue(result.getWindowBody().contains("deactivated"), result.getWindowBody());
        assertFalse(loadUser(login).getActive());
    }

    @Test
    void givesTheRoleAndGroupOfTheUsersADGroupsAndTheUserLogsIn() throws Exception {
        // The rid suffix keeps the role and group names unique across runs against the same
        // database.
        String adRole = "Clerks" + rid;
        String adGroup = "Office" + rid;
        Persistence persistence = AppBeans.get(Persistence.class);
        Metadata metadata = AppBeans.get(Metadata.class);
        TsRole role = metadata.create(TsRole.class);
        role.setName(adRole);
        role.setAdGroupName(adRole);
        TsGroup group = metadata.create(TsGroup.class);
        group.setName(adGroup);
        group.setAdGroupName(adGroup);
        group.setLocName(MultiLanguageString.createForDefaultLocale(adGroup));
        // Role and group are committed before the sync, so the service can find them by their AD
        // group names.
        persistence.runInTransaction(em -> {
            em.persist(role);
            em.persist(group);
        });
        // For each name, adds a group entry and appends its DN to the enabled user's memberOf.
        // These groups carry no objectSid.
        for (String name : new String[]{adRole, adGroup}) {
            String dn = "CN=" + name + ",OU=Groups," + DOMAIN;
            directory.add(new Entry(dn, new Attribute("objectClass", "group"), new Attribute("name", name),
                    new Attribute("distinguishedName", dn)));
            directory.modify("CN=" + account + "," + DOMAIN, new com.unboundid.ldap.sdk.Modification(
                    com.unboundid.ldap.sdk.ModificationType.ADD, "memberOf", dn));
        }
        // Roles-and-groups sync and the default password are switched on only for this test;
        // teardown clears them.
        System.setProperty("thesis.ADSynchronization.synchronizeRolesAndGroups", "true");
        System.setProperty("thesis.ADSynchronization.defaultPassword", "Welcome1");

        ActiveDirectorySynchronizationResult result =
                AppBeans.get(ActiveDirectorySynchronizationService.class).integrateByMan();

        assertFalse(result.getError(), result.getWindowBody());
        TsUser user = persistence.callInTransaction(em -> {
            TsUser u = em.createQuery("select u from tm$User u where u.login = :login", TsUser.class)
                    .setParameter("login", login).getFirstResult();
            // Group and role names are read inside the transaction, so they are loaded before the
            // user leaves it.
            u.getGroup().getName();
            u.getUserRoles().forEach(r -> r.getRole().getName());
            return u;
        });
        assertEquals(adGroup, user.getGroup().getName());
        assertTrue(user.getUserRoles().stream().anyMatch(r -> adRole.equals(r.getRole().getName())));
        // Logs in with the upper-cased login and "Welcome1". The session must report the login as
        // stored.
        assertEquals(login, AppBeans.get(AuthenticationService.class).login(new LoginPasswordCredentials(
                login.toUpperCase(), "Welcome1", Locale.ENGLISH)).getSession().getUser().getLogin());
    }

    @Test
    void aGroupDNWithLowerCaseDomainComponentsIsFound() {
        // The same group DN, but with lower-case dc components, while the directory stores it as
        // DC=corp,DC=local.
        System.setProperty("thesis.ADSynchronization.synchronizationGroupDN", "CN=Thesis,OU=Groups,dc=corp,dc=local");
        ActiveDirectorySynchronizationResult result =
                AppBeans.get(ActiveDirectorySynchronizationService.class).integrateByMan();
        assertFalse(result.getError(), result.getWindowBody());
        assertTrue(loadUser(login).getActive());
    }

    @Test
    void aSyncedUserWhoseNewLoginIsTakenStaysActive() throws Exception {
        // A third enabled user, "y", with rid + 2; the first sync creates both enabled users.
        directory.add(user(account + "y", rid + 2, 512, "Anna Petrovna Ivanova"));
        ActiveDirectorySynchronizationService service = AppBeans.get(ActiveDirectorySynchronizationService.NAME);
        assertFalse(service.integrateByMan().getError());

        // Gives the first user the account name already held by the "y" user, so its synced login
        // would collide with an existing one.
        directory.modify("CN=" + account + "," + DOMAIN, new com.unboundid.ldap.sdk.Modification(
                com.unboundid.ldap.sdk.ModificationType.REPLACE, "sAMAccountName", account + "y"));
        System.setProperty("thesis.ADSynchronization.synchronizeAttributes", "true");
        service.integrateByMan();
        assertTrue(loadUser(login).getActive());
    }

    @Test
    void aWrongPasswordOfTheSynchronizationAccountIsReported() {
        // The bind with these credentials fails, and integrateByMan must report that as an error
        // result.
        System.setProperty("thesis.ADSynchronization.securityCredentials", "wrong");
        ActiveDirectorySynchronizationResult result =
                AppBeans.get(ActiveDirectorySynchronizationService.class).integrateByMan();
        assertTrue(result.getError());
    }

    /**
     * Builds a group member entry. displayName must have at least three words: word 0 becomes
     * givenName and word 2 becomes sn. The mail address is derived from the account name.
     */
    private Entry user(String account, int rid, int accountControl, String displayName) {
        String dn = "CN=" + account + "," + DOMAIN;
        String[] names = displayName.split(" ");
        return new Entry(dn, new Attribute("objectClass", "user"), new Attribute("sAMAccountName", account),
                new Attribute("userAccountControl", String.valueOf(accountControl)),
                new Attribute("objectSid", sid(rid)), new Attribute("sn", names[2]), new Attribute("givenName", names[0]),
                new Attribute("displayName", displayName), new Attribute("mail", account + "@corp.local"),
                new Attribute("memberOf", GROUP), new Attribute("distinguishedName", dn));
    }

    /** The binary form of S-1-5-21-1-2-3-rid. */
    private static byte[] sid(int rid) {
        // 8 header bytes plus five 4-byte sub-authorities: 28 bytes. The header is revision 1,
        // count 5, then the 6-byte identifier authority 5.
        ByteBuffer buffer = ByteBuffer.allocate(8 + 5 * 4);
        buffer.put((byte) 1).put((byte) 5).put(new byte[]{0, 0, 0, 0, 0, 5});
        // The byte order is switched only after the header, because the identifier authority is
        // big-endian while sub-authorities 21, 1, 2, 3 and rid are little-endian.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(21).putInt(1).putInt(2).putInt(3).putInt(rid);
        return buffer.array();
    }

    /**
     * Returns null when no user has that login. The group name is read inside the transaction so
     * it is loaded before returning.
     */
    private TsUser loadUser(String login) {
        return AppBeans.get(Persistence.class).callInTransaction(em -> {
            TsUser user = em.createQuery("select u from tm$User u where u.login = :login", TsUser.class)
                    .setParameter("login", login).getFirstResult();
            if (user != null && user.getGroup() != null) {
                user.getGroup().getName();
            }
            return user;
        });
    }
}

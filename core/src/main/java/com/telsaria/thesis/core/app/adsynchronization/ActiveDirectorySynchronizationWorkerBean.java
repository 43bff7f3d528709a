/*
 * Keeps local user accounts in step with the members of one configured directory group read over
 * LDAP, and can also create employees, positions, departments, organizations and role and group
 * links for them. synchronize opens two LDAP contexts, by simple bind or by GSSAPI, and finds the
 * domain DN and the group's relative identifier. It then pages through matching users and passes
 * each page to processOnePageSearchResult, which maps every directory entry through
 * fillActiveDirectoryUserMapping and creates, links or updates one user per transaction. A map
 * from directory ID to user id is shared across pages, and each entry is removed when its user is
 * seen; users still in the map at the end are deactivated. Per-user messages gather in two
 * StringBuilders, one for the window and one for email, through Notification, and both entry
 * points pass the result to sendEmail.
 */
package com.telsaria.thesis.core.app.adsynchronization;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.Emailer;
import com.telsaria.cuba.core.app.EmailerConfig;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.global.EmailException;
import com.telsaria.cuba.core.global.EmailInfo;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PasswordEncryption;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.thesis.core.app.OrgStructureWorker;
import com.telsaria.thesis.core.app.UrlWorker;
import com.telsaria.thesis.core.config.ActiveDirectorySynchronizationConfig;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.EmployeeDepartmentPositionRelation;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.Position;
import com.telsaria.thesis.core.entity.TsGroup;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;

import java.io.File;
import java.io.IOException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.ReferralException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;
import javax.persistence.Column;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ldap.support.LdapEncoder;
import org.springframework.ldap.support.LdapUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Registered under the same bean name that synchronizeByScheduler uses to find its own scheduled
 * task, so renaming one means renaming the other.
 */
@Component("thesis_ActiveDirectorySynchronizationWorker")
public class ActiveDirectorySynchronizationWorkerBean implements ActiveDirectorySynchronizationWorker {

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Emailer emailer;

    @Inject
    protected UrlWorker urlWorker;

    @Inject
    protected Metadata metadata;

    @Inject
    protected PasswordEncryption passwordEncryption;

    @Inject
    protected OrgStructureWorker orgStructureWorker;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected ActiveDirectorySynchronizationConfig config;

    @Inject
    protected EmailerConfig emailerConfig;

    @Inject
    protected DefaultEntityConfig defaultEntityConfig;

    /**
     * Bit mask tested against the numeric userAccountControl value in
     * fillActiveDirectoryUserMapping; when this bit is set, the directory user is treated as
     * inactive.
     */
    protected static int ADS_UF_ACCOUNTDISABLE = 0x00000002;
    /**
     * Page size sent with every PagedResultsControl, so the server returns at most this many users
     * per search call before a cookie is needed for the next page.
     */
    protected static int MAX_PAGE_SIZE = 1000;

    /**
     * Cache of column lengths keyed as "fully.qualified.ClassName+field", filled lazily by
     * getTruncateValue; a concurrent map lets concurrent calls fill it without extra locking.
     */
    protected ConcurrentMap<String, Integer> fieldEntityLengthMap = new ConcurrentHashMap<>();

    /**
     * Caption pattern used with arguments {login, name}, so login "CORP\jsmith" and name "Smith
     * J." give "Smith J. [CORP\jsmith]".
     */
    protected MessageFormat notificationMF = new MessageFormat("{1} [{0}]");
    /**
     * Locale used for every email text, while window texts use the messages lookup without an
     * explicit locale.
     */
    protected Locale defaultLocale = Locale.getDefault();

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Scheduled entry point that retries failed runs and emails only the first successful result
     * or the last failed one; after the final failure it switches synchronization off in config
     * and deactivates its own scheduled task.
     */
    @Override
    public void synchronizeByScheduler() {
        // With a value of 3, the loop runs with the counter at 2, 1 and 0 after the
        // post-decrement; a value of 0 or less means no attempt is made at all.
        Integer maxAttemptsNumber = config.getMaxAttemptsNumber();
        while (maxAttemptsNumber-- > 0) {
            ActiveDirectorySynchronizationResult result = synchronize();
            // isFalse needs an explicit FALSE, so a result whose error flag is null is treated
            // like a failure and retried.
            if (BooleanUtils.isFalse(result.getError())) {
                sendEmail(result);
                return;
            }
            // Only true after the last permitted attempt has failed, so intermediate failures are
            // neither emailed nor acted upon.
            if (maxAttemptsNumber == 0) {
                sendEmail(result);
                config.setEnabled(false);
                Transaction tx = persistence.createTransaction();
                try {
                    // Finds the scheduler entry that points at this bean and method;
                    // getFirstResult yields null when no such entry exists, which the next check
                    // allows for.
                    ScheduledTask synchronizeTask = persistence.getEntityManager().createQuery(
                            "select s from sys$ScheduledTask s " +
                                    "   where s.beanName = :beanName " +
                                    "   and s.methodName = :methodName", ScheduledTask.class)
                            .setParameter("beanName", "thesis_ActiveDirectorySynchronizationWorker")
                            .setParameter("methodName", "synchronizeByScheduler").getFirstResult();
                    if (synchronizeTask != null && BooleanUtils.isTrue(synchronizeTask.getActive())) {
                        synchronizeTask.setActive(false);
                    }
                    // Commits the change to the scheduled task; the finally block ends the
                    // transaction whether or not this commit was reached.
                    tx.commit();
                } finally {
                    tx.end();
                }
            }
        }
    }

    /**
     * Manual entry point: runs one attempt, emails whatever came out (error or not), and hands the
     * result back so the caller can show the window texts.
     */
    @Override
    public ActiveDirectorySynchronizationResult synchronizeByMan() {
        ActiveDirectorySynchronizationResult result = synchronize();
        sendEmail(result);
        return result;
    }

    /**
     * Returns a result whose error flag is false on success; connection, authentication and other
     * naming failures each become a result with error true and a localized message instead of an
     * exception. Runtime exceptions, such as a missing required attribute or a failed paging
     * control, are not caught here and propagate.
     */
    protected ActiveDirectorySynchronizationResult synchronize() {
        LdapContext activeDirectoryContext = null;
        LdapContext pagingActiveDirectoryContext = null;
        try {
            activeDirectoryContext = initializeLdapContext();
            SearchControls userSearchControls = getUserSearchControls();
            // getting domain DN and domain name
            Matcher domainMatcher = Pattern.compile("(?i),\\s*(DC=)").matcher(config.getSynchronizationGroupDN());
            int domainIndex = domainMatcher.find() ? domainMatcher.start(1) : -1;
            // A group DN without any DC component cannot be searched; throwing NamingException
            // routes it to the "group not found" message below.
            if (domainIndex == -1) {
                throw new NamingException();
            }
            String domainDN = config.getSynchronizationGroupDN().substring(domainIndex);
            // Reads the DC attribute of the domain object itself, for example "corp"; it becomes
            // the login prefix unless config names a domain explicitly.
            String domainName = getADDomainName(activeDirectoryContext, domainDN);
            // The group's objectSid is needed because users whose primary group is this group are
            // matched by RID, not by memberOf.
            NamingEnumeration groupSidAnswer = activeDirectoryContext.search(domainDN, getADGroupFilter(config.getSynchronizationGroupDN()), getGroupSearchControls("objectSid"));
            String groupRid = processGroupResult(groupSidAnswer);

            // Outer transaction used for the final deactivation of users that were not seen; each
            // directory user is saved in the transaction opened for it inside
            // processOnePageSearchResult.
            Transaction transaction = persistence.createTransaction();
            try {
                EntityManager entityManager = persistence.getEntityManager();
                // Loaded once before paging; processOnePageSearchResult removes every directory ID
                // it meets, so after the last page only users absent from the group remain.
                Map<String, UUID> syncedUserMap = getSyncedUserMap();
                StringBuilder windowResult = new StringBuilder();
                StringBuilder emailResult = new StringBuilder();
                byte[] cookie = null;
                // A second context carries the paging request controls, so group lookups and other
                // searches made through activeDirectoryContext during parsing are not paged.
                pagingActiveDirectoryContext = initializeLdapContext();
                // The first pass sends a null cookie to request page one; the server's response
                // control supplies the cookie for the next page, and a null cookie ends the loop.
                do {
                    setRequestControls(pagingActiveDirectoryContext, cookie);
                    NamingEnumeration usersAnswer = pagingActiveDirectoryContext.search(domainDN, getADUserFilter(groupRid, domainName), userSearchControls);
                    processOnePageSearchResult(usersAnswer, domainName, syncedUserMap, windowResult, emailResult, activeDirectoryContext, domainDN);
                    Control[] controls = pagingActiveDirectoryContext.getResponseControls();
                    if (controls != null) {
                        for (Control control : controls) {
                            if (control instanceof PagedResultsResponseControl) {
                                PagedResultsResponseControl prrc = (PagedResultsResponseControl) control;
                                cookie = prrc.getCookie();
                            }
                        }
                    }
                } while (cookie != null);

                // deactivate remaining users
                for (UUID userId : syncedUserMap.values()) {
                    // find can return null for an id that no longer exists; deactivateUser ignores
                    // null.
                    TsUser user = entityManager.find(TsUser.class, userId);
                    deactivateUser(user, windowResult, emailResult);
                }
                // cleanup resources
                pagingActiveDirectoryContext.close();
                // Both contexts are closed before the commit as well as in the finally block;
                // LdapUtils.closeContext in the finally handles contexts that are already closed
                // or null.
                activeDirectoryContext.close();
                // commit transaction
                transaction.commit();

                // result procession
                if (windowResult.length() > 0) {
                    // Every entry appended to the window text ends with "<br>", so deleting the
                    // last four characters drops only the trailing break.
                    windowResult.delete(windowResult.length() - 4, windowResult.length());
                }
                // Success result: error false, then window caption, email caption, window body and
                // email body in that order.
                return new ActiveDirectorySynchronizationResult(false,
                        messages.getMessage(getClass(), "info.window.caption"),
                        messages.getMessage(getClass(), "info.email.caption", defaultLocale),
                        windowResult.toString(),
                        emailResult.toString());
            } finally {
                transaction.end();
            }
        } catch (ConnectionException e) {
            // ConnectionException is thrown only by context initialization: any naming failure
            // other than authentication on simple bind, and any failure during GSSAPI login.
            log.error("Connection refused: AD server is down or wrong connection URL", e);
            return new ActiveDirectorySynchronizationResult(true,
                    messages.getMessage(getClass(), "ad_error.window.caption"),
                    messages.getMessage(getClass(), "ad_error.email.caption", defaultLocale),
                    messages.formatMessage(getClass(), "ad_error.noConnection", new Object[]{config.getConnectionURL()}),
                    messages.formatMessage(getClass(), "ad_error.noConnection", defaultLocale, new Object[]{config.getConnectionURL()}));
        } catch (AuthenticationException e) {
            // Only the simple bind rethrows AuthenticationException as is; the GSSAPI path wraps
            // login failures into ConnectionException, so they arrive in the block above.
            log.error("Authentication error: wrong login/password or disabled user account", e);
            return new ActiveDirectorySynchronizationResult(true,
                    messages.getMessage(getClass(), "ad_error.window.caption"),
                    messages.getMessage(getClass(), "ad_error.email.caption", defaultLocale),
                    messages.getMessage(getClass(), "ad_error.noAuthentication"),
                    messages.getMessage(getClass(), "ad_error.noAuthentication", defaultLocale));
        } catch (NamingException e) {
            log.error("Synchronization group not found", e);
            return new ActiveDirectorySynchronizationResult(true,
                    messages.getMessage(getClass(), "ad_error.window.caption"),
                    messages.getMessage(getClass(), "ad_error.email.caption", defaultLocale),
                    messages.formatMessage(getClass(), "ad_error.noGroup", new Object[]{config.getSynchronizationGroupDN()}),
                    messages.formatMessage(getClass(), "ad_error.noGroup", defaultLocale, new Object[]{config.getSynchronizationGroupDN()}));
        } finally {
            LdapUtils.closeContext(pagingActiveDirectoryContext);
            LdapUtils.closeContext(activeDirectoryContext);
        }
    }

    /**
     * Skips null users and users already inactive, so each locked user is reported once and
     * repeated runs add no message for users already locked.
     */
    protected void deactivateUser(TsUser user, StringBuilder windowResult, StringBuilder emailResult) {
        if (user == null || BooleanUtils.isNotTrue(user.getActive())) {
            return;
        }
        user.setActive(false);
        // log
        log.debug("User " + user.getLogin() + " was deactivated");
        // window result
        String userCaption = StringUtils.trimToEmpty(notificationMF.format(new Object[]{StringUtils.trimToEmpty(user.getLogin()), StringUtils.trimToEmpty(user.getName())}));
        windowResult.append(messages.formatMessage(getClass(), "info.window.lockUser", new Object[]{userCaption}))
                .append("<br>");
        // email result
        emailResult.append(messages.formatMessage(getClass(), "info.email.lockUser", defaultLocale, new Object[]{urlWorker.getEditorLongUrl(user, false), userCaption}))
                .append("<br>");

    }

    /**
     * Only users with a directory ID are included; if two users carry the same ID, the later one
     * in the query result overwrites the earlier in the map.
     */
    protected Map<String, UUID> getSyncedUserMap() {
        List<TsUser> syncedUserList = persistence.getEntityManager().createQuery("select u from tm$User u " +
                "   where u.activeDirectoryID is not null", TsUser.class).getResultList();
        Map<String, UUID> syncedUserMap = new HashMap<>();
        for (TsUser syncedUser : syncedUserList) {
            syncedUserMap.put(syncedUser.getActiveDirectoryID(), syncedUser.getId());
        }
        return syncedUserMap;
    }

    /**
     * Opens a fresh transaction for each directory entry, so a failure for one user rolls back
     * only that user's changes and the loop moves on to the next entry.
     */
    @Override
    public void processOnePageSearchResult(NamingEnumeration usersAnswer, String domainName, Map<String, UUID> syncedUserMap,
                                           StringBuilder windowResult, StringBuilder emailResult, DirContext context, String domainDN) throws NamingException {
        try {
            // The null check lets a caller pass no answer at all; hasMore and next may throw
            // ReferralException, which ends this page and is only logged.
            while (usersAnswer != null && usersAnswer.hasMore()) {
                // Creating the transaction before next() means the finally block ends it even when
                // parsing the entry fails.
                Transaction transaction = persistence.createTransaction();
                try {
                    EntityManager entityManager = persistence.getEntityManager();
                    Notification notification = createNotification();
                    SearchResult sr = (SearchResult) usersAnswer.next();
                    // Parsing searches the directory again through context for each memberOf
                    // group, which is why the non-paged context is passed in.
                    ActiveDirectoryUserMapping adUserMapping = parseSearchResult(sr, domainName, context, domainDN);
                    String adLogin = adUserMapping.getUserLogin();

                    //update exist synchronized users
                    if (syncedUserMap.containsKey(adUserMapping.getActiveDirectoryId())) {
                        TsUser user = entityManager.find(TsUser.class, syncedUserMap.get(adUserMapping.getActiveDirectoryId()));
                        // Removing the ID before the login check means a user rejected for a login
                        // clash is still not deactivated at the end of the run.
                        syncedUserMap.remove(adUserMapping.getActiveDirectoryId());
                        log.debug("Found synchronized user for AD-ID: " + adUserMapping.getActiveDirectoryId());
                        // When attribute sync is on and the directory login differs from the
                        // stored login (ignoring case), another user that already holds the new
                        // login, soft-deleted ones included, blocks the rename. The exception
                        // skips the commit, so this user keeps its old data.
                        if (config.getSynchronizeAttributes() && !user.getLogin().equalsIgnoreCase(adLogin) && findExistUser(adLogin) != null) {
                            log.error("Error while refresh synchronized user: user with new login " + adLogin + " already exists");
                            throw new DoubleLoginException(user.getLogin(), user.getName(), adLogin, urlWorker.getEditorLongUrl(user, false));
                        }
                        updateUser(user, adUserMapping, notification);
                        syncedUserMap.remove(adUserMapping.getActiveDirectoryId());
                    } else {
                        //create or link exist users
                        if (adUserMapping.getUserActive()) {
                            // Matched case-insensitively by login, including soft-deleted users,
                            // so a previously deleted local account can be reused.
                            TsUser user = findExistUser(adLogin);
                            if (user != null) {
                                // The found user may already carry a different directory ID; it is
                                // overwritten with the one from this entry.
                                if (StringUtils.isNotBlank(user.getActiveDirectoryID())) {
                                    log.warn("Unexpected behavior: existed user already has active directory id: " + user.getActiveDirectoryID());
                                }
                                user.setActiveDirectoryID(adUserMapping.getActiveDirectoryId());

                                // Restore soft deleted user
                                if (user.isDeleted()) {
                                    // Clearing both deletion fields brings a soft-deleted user
                                    // back, so the link does not attach to a hidden record.
                                    user.setDeleteTs(null);
                                    user.setDeletedBy(null);
                                }
                                log.debug("Found exist user for AD-login: " + adLogin);
                                // Marks the link itself as a change, so a message is produced even
                                // when updateUser finds nothing else to refresh.
                                notification.setIsUpdateNotYetSynchronizedUser(true);
                                updateUser(user, adUserMapping, notification);
                            } else {
                                createUser(adUserMapping, notification);
                            }
                        } else {
                            log.debug("Not active AD-user with login: " + adLogin + " and not found TS-user with AD-ID: " + adUserMapping.getActiveDirectoryId());
                        }
                    }
                    // notification assemble
                    if (notification.needToNotify()) {
                        // Index 0 holds the window text and index 1 the email text, each already
                        // ending with "<br>".
                        String[] notificationResult = notification.getNotification();
                        windowResult.append(notificationResult[0]);
                        emailResult.append(notificationResult[1]);
                    }
                    // commit and close transaction
                    transaction.commit();
                } catch (NoOrganizationDefaultException e) { //  default organization not exist
                    windowResult.append(messages.formatMessage(getClass(), "ad_error.noOrganization", new Object[]{e.getAdLogin()})).append("<br>");
                    emailResult.append(messages.formatMessage(getClass(), "ad_error.noOrganization", defaultLocale, new Object[]{e.getAdLogin()})).append("<br>");
                } catch (DoubleLoginException e) { //  double login
                    // The caption is built from the stored user's login and name, while the
                    // clashing directory login goes into the message separately.
                    String userCaption = StringUtils.trimToEmpty(notificationMF.format(new Object[]{StringUtils.trimToEmpty(e.getUserLogin()), StringUtils.trimToEmpty(e.getUserName())}));
                    windowResult.append(messages.formatMessage(getClass(), "ad_error.window.loginExist", new Object[]{userCaption, e.getAdLogin()})).append("<br>");
                    emailResult.append(messages.formatMessage(getClass(), "ad_error.email.loginExist", defaultLocale, new Object[]{e.getUserURL(), userCaption, e.getAdLogin()})).append("<br>");
                } finally {
                    transaction.end();
                }
            }
        } catch (ReferralException ex) {
            // A referral stops the rest of this page; the paging loop in synchronize still asks
            // for the next page.
            log.warn("Referral exception: Referral is encountered");
        }
    }

    /**
     * Factory hook so a subclass can supply its own Notification with different flags or texts.
     */
    protected Notification createNotification() {
        return new Notification();
    }

    /**
     * Builds a new local user from the mapping in this order: directory ID, password and language,
     * attributes, optional employee, roles and group, then persist. Roles are assigned while the
     * user is still new, so updateRolesAndGroups adds default or template roles.
     */
    protected TsUser createUser(ActiveDirectoryUserMapping adUserMapping, Notification notification) throws NoOrganizationDefaultException {
        log.debug("Create TS-user for AD-user with login: " + adUserMapping.getUserLogin());
        EntityManager entityManager = persistence.getEntityManager();
        // create user
        TsUser user = metadata.create(TsUser.class);
        // set user AD id
        user.setActiveDirectoryID(adUserMapping.getActiveDirectoryId());
        // set default encrypt password and language

        user.setPassword(passwordEncryption.getPasswordHash(user.getId(), config.getDefaultPassword()));
        user.setLanguage(config.getDefaultLanguage());

        // update user attributes
        updateAttributes(adUserMapping, user);
        // create employee if needed
        if (config.getCreateEmployee()) {
            createEmployee(adUserMapping, user);
        }
        // update roles and groups
        updateRolesAndGroups(adUserMapping, user);
        // save all entity attributes into database
        entityManager.persist(user);

        notification.setUser(user);
        notification.setCreatedNewUser(true);
        return user;
    }

    /**
     * Creates an employee tied to the user and persists both the employee and the
     * department/position relation found at index 0 of the new employee's relation list.
     */
    protected Employee createEmployee(ActiveDirectoryUserMapping adUserMapping, TsUser user) throws NoOrganizationDefaultException {
        log.debug("Create employee for user: " + user.getLogin());
        EntityManager entityManager = persistence.getEntityManager();
        // create employee
        Employee employee = metadata.create(Employee.class);
        // Relies on metadata.create giving the new employee at least one relation; the same object
        // is filled and persisted below.
        EmployeeDepartmentPositionRelation edpRelation = employee.getEmployeeDepartmentPositionRelations().get(0);
        // update employee attributes
        updateEmployeeAttributes(adUserMapping, user, employee, edpRelation);
        // save all entity attributes into database
        entityManager.persist(employee);
        entityManager.persist(edpRelation);

        return employee;
    }

    /**
     * Position and department are found by name or created. When no department results, the
     * organization is put directly on both employee and user; getDepartment may throw when there
     * is neither an organization name nor a default organization.
     */
    protected void updateEmployeeAttributes(ActiveDirectoryUserMapping adUserMapping, TsUser user,
                                                 Employee employee, EmployeeDepartmentPositionRelation edpRelation) throws NoOrganizationDefaultException {
        Position position = getPosition(adUserMapping.getPositionName());
        edpRelation.setPosition(position);
        String organizationName = StringUtils.trim(adUserMapping.getOrganizationName());
        String departmentName = StringUtils.trim(adUserMapping.getDepartmentName());
        // getDepartment checks the organization before the department name, so an entry with no
        // company and no default organization fails even when it has no department.
        Department department = getDepartment(departmentName, organizationName, adUserMapping.getUserLogin());
        edpRelation.setDepartment(department);
        if (department == null) {
            // Only reached without a department; a blank organization name returns null here,
            // which leaves both employee and user without an organization.
            Organization organization = getOrganization(organizationName);
            employee.setOrganization(organization);
            user.setOrganization(organization);
        }
        employee.setUser(user);
        employee.setPosition(position);
        employee.setDepartment(department);
        employee.setFirstName(adUserMapping.getEmployeeFirstName());
        employee.setMiddleName(adUserMapping.getEmployeeMiddleName());
        employee.setLastName(adUserMapping.getEmployeeLastName());
        employee.setName(adUserMapping.getEmployeeName());
        employee.setEmail(adUserMapping.getEmployeeEmail());
        employee.setPhone(adUserMapping.getTelephoneNumber());
        employee.setNumber(adUserMapping.getEmployeeNumber());
    }

    /**
     * Case-insensitive lookup by name that creates and persists a new organization when none
     * matches; blank names give null and create nothing.
     */
    protected Organization getOrganization(String organizationName) {
        if (StringUtils.isBlank(organizationName)) {
            return null;
        }
        EntityManager em = persistence.getEntityManager();
        Organization organization = em.createQuery(
                "select org from df$Organization org " +
                        "   where lower(org.name) = :name", Organization.class)
                .setParameter("name", StringUtils.lowerCase(organizationName)).getFirstResult();
        if (organization == null) {
            organization = metadata.create(Organization.class);
            organization.setName(organizationName);
            em.persist(organization);
        }
        return organization;
    }

    /**
     * Attaches the user to the notification and applies each kind of update only when it is
     * enabled and something differs, setting one notification flag per kind of change.
     */
    protected void updateUser(TsUser user, ActiveDirectoryUserMapping adUserMapping, Notification notification) throws NoOrganizationDefaultException {
        notification.setUser(user);
        // check active state
        if (!user.getActive().equals(adUserMapping.getUserActive())) {
            user.setActive(adUserMapping.getUserActive());
            log.debug("Update active state for user: " + user.getLogin());
            notification.setActiveStateRefreshed(true);
        }
        // create employee if need
        if (config.getCreateEmployee() && orgStructureWorker.getEmployeeByUser(user) == null) {
            createEmployee(adUserMapping, user);
            notification.setEmployeeCreated(true);
        }
        // check attributes
        if (config.getSynchronizeAttributes() && isChangeAttributes(user, adUserMapping)) {
            updateAttributes(adUserMapping, user);
            notification.setAttributesRefreshed(true);
        }
        // check roles and groups
        if (config.getSynchronizeRolesAndGroups() && isChangeRolesAndGroups(user, adUserMapping)) {
            updateRolesAndGroups(adUserMapping, user);
            notification.setRolesAndGroupsRefreshed(true);
        }
    }

    /**
     * Compares the six user fields case-sensitively, so a login that differs only in letter case
     * still counts as changed; for the employee, only the number is compared.
     */
    protected Boolean isChangeAttributes(TsUser user, ActiveDirectoryUserMapping adUserMapping) {
        // check user and employee attributes
        Boolean isChangeLogin = !StringUtils.equals(user.getLogin(), adUserMapping.getUserLogin());
        Boolean isChangeFirstName = !StringUtils.equals(user.getFirstName(), adUserMapping.getUserFirstName());
        Boolean isChangeMiddleName = !StringUtils.equals(user.getMiddleName(), adUserMapping.getUserMiddleName());
        Boolean isChangeLastName = !StringUtils.equals(user.getLastName(), adUserMapping.getUserLastName());
        Boolean isChangeName = !StringUtils.equals(user.getName(), adUserMapping.getUserName());
        Boolean isChangeEmail = !StringUtils.equals(user.getEmail(), adUserMapping.getUserEmail());
        Boolean isChangeUser = isChangeLogin || isChangeFirstName || isChangeMiddleName || isChangeLastName || isChangeName || isChangeEmail;
        // check employee attributes
        Employee employee = orgStructureWorker.getEmployeeByUser(user);
        // Without an employee there is nothing to compare, so only user fields can trigger an
        // update.
        Boolean isChangeEmployee = employee != null && !StringUtils.equals(employee.getNumber(), adUserMapping.getEmployeeNumber());

        return isChangeUser || isChangeEmployee;
    }

    /**
     * Reports a change when the roles mapped from directory groups differ from the user's
     * directory-mapped roles, or when the group must move. Roles without an adGroupName are left
     * out of the comparison, so roles assigned by hand never trigger an update.
     */
    protected Boolean isChangeRolesAndGroups(TsUser user, ActiveDirectoryUserMapping adUserMapping) {
        // check roles
        List<TsRole> adRoles = new LinkedList<>(adUserMapping.getUserRoles());
        List<TsRole> tsRoles = new LinkedList<>();
        List<UserRole> tsUserRoles = user.getUserRoles();
        for (UserRole tsUserRole : tsUserRoles) {
            // Every role of the user is cast to TsRole here; only roles carrying a directory group
            // name take part in the comparison.
            if (StringUtils.isNotBlank(((TsRole) tsUserRole.getRole()).getAdGroupName())) {
                tsRoles.add((TsRole) tsUserRole.getRole());
            }
        }
        // isEqualCollection counts repeats too, so the same role listed twice on one side makes
        // the collections differ.
        Boolean isChangeRoles = !CollectionUtils.isEqualCollection(adRoles, tsRoles);
        // check group
        Boolean isChangeGroup = (user.getGroup() == null) ||
                (adUserMapping.getUserGroup() == null && !user.getGroup().equals(config.getDefaultGroup())) ||
                (adUserMapping.getUserGroup() != null && !user.getGroup().equals(adUserMapping.getUserGroup()));
        return isChangeRoles || isChangeGroup;
    }

    /**
     * Overwrites the login, names and email from the directory without comparing, and copies the
     * employee number when the user already has an employee.
     */
    protected void updateAttributes(ActiveDirectoryUserMapping adUserMapping, TsUser user) {
        // A new user has no login yet, so the directory login is used in the log line.
        log.debug("Update user\\employee attributes for user: " + (StringUtils.isBlank(user.getLogin()) ? adUserMapping.getUserLogin() : user.getLogin()));
        // update attributes
        user.setLogin(adUserMapping.getUserLogin());
        user.setFirstName(adUserMapping.getUserFirstName());
        user.setMiddleName(adUserMapping.getUserMiddleName());
        user.setLastName(adUserMapping.getUserLastName());
        user.setName(adUserMapping.getUserName());
        user.setEmail(adUserMapping.getUserEmail());
        Employee employee = orgStructureWorker.getEmployeeByUser(user);
        if (employee != null) {
            employee.setNumber(adUserMapping.getEmployeeNumber());
        }
    }

    /**
     * With role sync on, the user's directory-mapped roles are made to match the directory exactly
     * while other roles are kept. Example: the user has A and B, the directory says B and C. The
     * candidates are {A, B}, B is dropped, C is added, and A is then removed.
     */
    protected void updateRolesAndGroups(ActiveDirectoryUserMapping adUserMapping, TsUser user) {
        log.debug("Update roles and groups for user: " + user.getLogin());
        // roles and groups assign
        List<UserRole> userRoles = user.getUserRoles() != null ? user.getUserRoles() : new LinkedList<UserRole>();
        if (config.getSynchronizeRolesAndGroups()) {
            // assign default group if needed
            if (adUserMapping.getUserGroup() == null) {
                log.debug("Not found access group from AD - use default");
                // Users whose directory groups map to no local group fall back to the configured
                // default group.
                user.setGroup(config.getDefaultGroup());
            } else {
                user.setGroup(adUserMapping.getUserGroup());
            }
            // assign default roles
            if (PersistenceHelper.isNew(user)) {
                // Default roles are given only to new users; they have no directory group name, so
                // the removal step below never takes them away.
                userRoles.addAll(assignDefaultThesisRolesToUser(user));
            }
            // available roles set
            List<TsRole> syncUserRoles = new LinkedList<>();
            for (UserRole userRole : userRoles) {
                if (StringUtils.isNotBlank(((TsRole) userRole.getRole()).getAdGroupName())) {
                    syncUserRoles.add((TsRole) userRole.getRole());
                }
            }
            // assign new roles
            for (TsRole roleFromAD : adUserMapping.getUserRoles()) {
                // Each role the directory still grants is taken off the removal list, so only
                // roles the directory no longer grants remain in it.
                syncUserRoles.remove(roleFromAD);
                Boolean roleAlreadyAssigned = false;
                for (UserRole userRole : userRoles) {
                    if (userRole.getRole().equals(roleFromAD)) {
                        roleAlreadyAssigned = true;
                        break;
                    }
                }
                if (!roleAlreadyAssigned) {
                    // assignRoleToUser persists the link at once, and it is also added to the list
                    // so later iterations see it as assigned.
                    userRoles.add(assignRoleToUser(user, roleFromAD));
                    log.debug("Assign AD role: " + roleFromAD.getName() + " (" + roleFromAD.getAdGroupName() + ")");
                }
            }
            // remove remaining exist roles
            removeRemainingRoles(userRoles, syncUserRoles);
        } else {
            // assign default / template role
            if (PersistenceHelper.isNew(user)) {
                // Without role sync, only new users get the template's group and roles; existing
                // users keep theirs untouched.
                userRoles.addAll(assignTemplateRolesToUser(user));
            }
        }
        user.setUserRoles(userRoles);
    }

    /**
     * Removes every link pointing at each role to be removed, deleting the entity and dropping it
     * from the list through the iterator so the loop can go on safely.
     */
    protected void removeRemainingRoles(List<UserRole> userRoles, List<TsRole> rolesToRemove) {
        EntityManager entityManager = persistence.getEntityManager();
        for (TsRole role : rolesToRemove) {
            Iterator<UserRole> iter = userRoles.iterator();
            while (iter.hasNext()) {
                UserRole userRole = iter.next();
                if (userRole.getRole().equals(role)) {
                    entityManager.remove(userRole);
                    iter.remove();
                    log.debug("Remove AD user-role: " + role.getName() + " (" + role.getAdGroupName() + ")");
                }
            }
        }
    }

    /**
     * Creates and persists one user-role link; the caller adds it to the user's role list.
     */
    protected UserRole assignRoleToUser(TsUser user, Role role) {
        EntityManager entityManager = persistence.getEntityManager();
        UserRole userRole = metadata.create(UserRole.class);
        userRole.setUser(user);
        userRole.setRole(role);
        entityManager.persist(userRole);
        return userRole;
    }

    /**
     * Picks default roles that have no directory group name, so they fall outside directory-driven
     * comparison and removal.
     */
    protected List<UserRole> assignDefaultThesisRolesToUser(TsUser user) {
        List<TsRole> defaultRoles = persistence.getEntityManager().createQuery(
                "select r from sec$Role r " +
                        "   where r.defaultRole = true " +
                        "   and r.adGroupName is null", TsRole.class).getResultList();
        List<UserRole> userRoles = new ArrayList<>();
        for (TsRole role : defaultRoles) {
            userRoles.add(assignRoleToUser(user, role));
            log.debug("Assign default role: " + role.getName());
        }
        return userRoles;
    }

    /**
     * Copies group and roles from the configured template user to the new user; the assertion
     * throws IllegalArgumentException when the template id finds no user.
     */
    protected List<UserRole> assignTemplateRolesToUser(TsUser user) {
        EntityManager entityManager = persistence.getEntityManager();
        User userTemplate = entityManager.find(User.class, config.getUserTemplate().getId());
        Assert.notNull(userTemplate, "User template can not be null if 'thesis.ADSynchronization.synchronizeRolesAndGroups' is not true");
        List<UserRole> userRoles = new LinkedList<>();
        user.setGroup(userTemplate.getGroup());
        for (UserRole userRole : userTemplate.getUserRoles()) {
            userRoles.add(assignRoleToUser(user, userRole.getRole()));
            log.debug("Assign template role: " + userRole.getRole().getName());
        }
        return userRoles;
    }

    /**
     * Case-insensitive lookup by name that creates and persists the position when none matches; a
     * blank name gives null.
     */
    protected Position getPosition(String positionName) {
        if (StringUtils.isBlank(positionName)) {
            return null;
        }
        EntityManager em = persistence.getEntityManager();
        Position position = em.createQuery(
                "select p from df$Position p " +
                        "   where lower(p.name) = :positionName", Position.class)
                .setParameter("positionName", positionName.toLowerCase()).getFirstResult();
        if (position == null) {
            position = metadata.create(Position.class);
            position.setName(positionName);
            em.persist(position);
        }
        return position;
    }

    /**
     * Falls back to the default organization's name when the directory has no company; with
     * neither, it throws before looking at the department. A department is matched by name within
     * that organization, ignoring case, and is created when missing together with its organization
     * if needed.
     */
    protected Department getDepartment(String departmentName, String organizationName, String adLogin) throws NoOrganizationDefaultException {
        // if no organization assigned to user in AD - try to use default
        Organization organizationDefault = defaultEntityConfig.getOrganizationDefault();
        // Example: a blank company with default organization "Head" gives orgName "Head"; a blank
        // company with no default leaves null and throws.
        String orgName = StringUtils.defaultIfBlank(organizationName, organizationDefault != null ? organizationDefault.getName() : null);
        if (orgName == null) {
            throw (new NoOrganizationDefaultException(adLogin));
        }
        if (StringUtils.isBlank(departmentName)) {
            return null;
        }
        EntityManager em = persistence.getEntityManager();
        Department department = em.createQuery(
                "select d from df$Department d " +
                        "   where lower(d.name) = :departmentName " +
                        "   and lower(d.organization.name) = :organizationName", Department.class)
                .setParameter("departmentName", departmentName.toLowerCase())
                .setParameter("organizationName",orgName.toLowerCase()).getFirstResult();
        if (department == null) {
            department = metadata.create(Department.class);
            department.setName(departmentName);
            department.setOrganization(getOrganization(orgName));
            em.persist(department);
        }
        return department;
    }

    /**
     * Picks the bind method from config; both are used for the lookup context and for the paging
     * context.
     */
    protected LdapContext initializeLdapContext() throws AuthenticationException, ConnectionException {
        return config.getGssApiEnabled() ? initializeActiveDirectoryContextGss() : initializeActiveDirectoryContext();
    }

    /**
     * Simple bind with the configured principal and credentials. Authentication failures are
     * rethrown unchanged, and any other naming failure becomes ConnectionException so synchronize
     * reports it as a connection problem.
     */
    protected LdapContext initializeActiveDirectoryContext() throws AuthenticationException, ConnectionException {
        try {
            Hashtable<String, Object> env = new Hashtable<>();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, config.getConnectionURL());
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, config.getSecurityPrincipal());
            env.put(Context.SECURITY_CREDENTIALS, config.getSecurityCredentials());
            // Declaring objectSID binary makes it come back as byte[], which processGroupResult
            // and fillActiveDirectoryUserMapping cast it to.
            env.put("java.naming.ldap.attributes.binary", "objectSID");
            env.put(Context.REFERRAL, config.getReferralBehavior());
            return new InitialLdapContext(env, null);
        } catch (AuthenticationException e) {
            throw e;
        } catch (NamingException e) {
            throw new ConnectionException(e);
        }
    }

    /**
     * Kerberos bind: sets the realm, the KDC and a temporary JAAS login config as system
     * properties, logs in with the configured principal and password, and opens the context as the
     * logged-in subject. These properties are JVM-wide; the finally block restores the saved copy
     * and deletes the temporary file even on failure.
     */
    protected LdapContext initializeActiveDirectoryContextGss() throws ConnectionException {
        Properties systemProperties = new Properties();
        // The copy is taken before any property is changed, so the finally block can put back the
        // exact earlier state.
        systemProperties.putAll(System.getProperties());
        File krb5JaasLoginConfFile = null;
        try {
            System.setProperty("java.security.krb5.realm", config.getGssRealm());
            System.setProperty("java.security.krb5.kdc", config.getGssKdc());

            String name = "ThesisClient";
            // The JAAS entry name written to the file must match the name given to LoginContext
            // below.
            krb5JaasLoginConfFile = createKrb5JaasLoginConfFile(name);
            System.setProperty("java.security.auth.login.config", krb5JaasLoginConfFile.getAbsolutePath());

            final String login = config.getSecurityPrincipal();
            final String password = config.getSecurityCredentials();

            // Answers the login module's name and password prompts from config; other callback
            // types are left unanswered.
            LoginContext lc = new LoginContext(name, new CallbackHandler() {
                @Override
                public void handle(Callback[] callbacks) {
                    for (Callback callback : callbacks) {
                        if (callback instanceof NameCallback) {
                            NameCallback cb = (NameCallback) callback;
                            cb.setName(login);
                        } else if (callback instanceof PasswordCallback) {
                            PasswordCallback cb = (PasswordCallback) callback;
                            cb.setPassword(password.toCharArray());
                        }
                    }
                }
            });
            lc.login();

            // Creating the context inside doAs lets the GSSAPI bind use the Kerberos credentials
            // held by the logged-in subject.
            InitialLdapContext ldapContext = Subject.doAs(lc.getSubject(), new PrivilegedExceptionAction<InitialLdapContext>() {
                public InitialLdapContext run() throws NamingException {
                    Hashtable<String, Object> env = new Hashtable<>();
                    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
                    env.put(Context.PROVIDER_URL, config.getConnectionURL());
                    env.put(Context.SECURITY_AUTHENTICATION, "GSSAPI");
                    env.put("java.naming.ldap.attributes.binary", "objectSID");
                    env.put(Context.REFERRAL, config.getReferralBehavior());

                    return new InitialLdapContext(env, null);
                }
            });

            // Logout happens after the context is created, so the bind has already used the
            // credentials.
            lc.logout();

            return ldapContext;
        } catch (LoginException | PrivilegedActionException | IOException e) {
            throw new ConnectionException(e);
        } finally {
            System.setProperties(systemProperties);
            FileUtils.deleteQuietly(krb5JaasLoginConfFile);
        }
    }

    /**
     * Writes a one-entry JAAS config named by name that requires the Kerberos login module;
     * refreshKrb5Config makes it reread the realm and KDC properties just set.
     */
    protected File createKrb5JaasLoginConfFile(String name) throws IOException {
        File file = File.createTempFile("thesis_login_krb5_", ".conf");
        FileUtils.writeStringToFile(file, name + " { com.sun.security.auth.module.Krb5LoginModule required refreshKrb5Config = true;};");
        return file;
    }

    /**
     * Attaches a critical paged-results control to the context, so the server must honour paging
     * or fail; a null cookie asks for the first page, and failures become an unchecked exception.
     */
    protected void setRequestControls(final LdapContext context, byte[] cookie) {
        try {
            context.setRequestControls(new Control[]{new PagedResultsControl(MAX_PAGE_SIZE, cookie, Control.CRITICAL)});
        } catch (IOException | NamingException e) {
            throw new RuntimeException("PagedSearch failed", e);
        }
    }

    /**
     * Searches the whole subtree below the domain DN and returns only the attributes
     * fillActiveDirectoryUserMapping reads.
     */
    protected SearchControls getUserSearchControls() {
        SearchControls userSearchControls = new SearchControls();
        userSearchControls.setReturningAttributes(getADUserAttributes());
        userSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return userSearchControls;
    }

    /**
     * Used both for the objectSid lookup of the sync group and for the name lookup of each
     * memberOf group.
     */
    protected SearchControls getGroupSearchControls(String ... attributes) {
        SearchControls groupSearchControls = new SearchControls();
        groupSearchControls.setReturningAttributes(attributes);
        groupSearchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return groupSearchControls;
    }

    /**
     * Takes the first result only; if the group is missing, a NamingException is thrown, which
     * synchronize reports as "group not found".
     */
    protected String processGroupResult(NamingEnumeration groupAnswer) throws NamingException {
        if (!groupAnswer.hasMore()) {
            throw new NamingException();
        }
        SearchResult sr = (SearchResult) groupAnswer.next();
        // The binary attribute setting on the context makes this value a byte array.
        byte[] bytes = (byte[]) sr.getAttributes().get("objectSid").get();
        String sid = LdapUtils.convertBinarySidToString(bytes);
        // the relative identifier is the last part of the SID
        return sid.substring(sid.lastIndexOf("-")+1);
    }

    /**
     * Sends the email text to the configured notification address, or else to the admin address.
     * Nothing is sent when there is no address or the email body is empty, as on a successful run
     * without changes; sending errors are only logged.
     */
    protected void sendEmail(ActiveDirectorySynchronizationResult result) {
        String address = StringUtils.isNotBlank(config.getNotificationEmail()) ?
                config.getNotificationEmail() : emailerConfig.getAdminAddress();
        if (StringUtils.isBlank(address) || StringUtils.isEmpty(result.getEmailBody())) {
            return;
        }
        try {
            EmailInfo emailInfo = new EmailInfo(address, result.getEmailCaption(), result.getEmailBody());
            emailer.sendEmail(emailInfo);
        } catch (EmailException e) {
            log.error("Unable to send e-mail message about synchronization results", e);
        }
    }

    /**
     * Case-insensitive login lookup that includes soft-deleted users; soft deletion is switched
     * back on in finally so later queries on the same entity manager hide deleted records again.
     */
    protected TsUser findExistUser(String login) {
        EntityManager em = persistence.getEntityManager();
        em.setSoftDeletion(false);
        try {
            return em.createQuery(
                    "select u from sec$User u " +
                        "   where u.loginLowerCase = :login", TsUser.class)
                    .setParameter("login", login.toLowerCase()).getFirstResult();
        } finally {
            em.setSoftDeletion(true);
        }
    }

    /**
     * OBJECT_SCOPE reads only the domain object itself; the first value of its DC attribute is
     * returned, and an empty answer makes next() throw.
     */
    protected String getADDomainName(DirContext context, String domainDN) throws NamingException {
        SearchControls domainSearchControls = new SearchControls();
        domainSearchControls.setReturningAttributes(new String[]{"DC"});
        domainSearchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        NamingEnumeration domainAnswer = context.search(domainDN, "(objectclass=*)", domainSearchControls);
        return (String)((SearchResult) domainAnswer.next()).getAttributes().get("DC").get();
    }

    /**
     * memberOf is requested only when role sync is on, which leaves the memberof branch in
     * fillActiveDirectoryUserMapping unused otherwise; the configured middle-name attribute is
     * always added.
     */
    protected String[] getADUserAttributes() {
        List<String> adUserAttributes = Lists.newArrayList("sn", "givenname", "title", "mail",
                "telephoneNumber", "sAMAccountname", "userAccountControl", "description", "department", "objectSID", "company");
        if (config.getSynchronizeRolesAndGroups()) {
            adUserAttributes.add("memberOf");
        }
        adUserAttributes.add(config.getMiddleNameAttribute().getName());
        return adUserAttributes.toArray(new String[adUserAttributes.size()]);
    }

    /**
     * Matches users that list the sync group in memberOf or have it as their primary group, since
     * primary-group membership is matched by RID through primaryGroupId; the group DN is
     * filter-encoded so special characters are escaped.
     */
    protected String getADUserFilter(String groupRID, String domainName) {
        return "(&(objectclass=user)(|(memberof=" + LdapEncoder.filterEncode(config.getSynchronizationGroupDN()) + ")(primaryGroupId=" + groupRID + ")))";
    }

    /**
     * Finds a group by its exact distinguished name, with filter special characters escaped.
     */
    protected String getADGroupFilter(String distinguishedName) {
        return "(&(objectclass=group)(distinguishedName=" + LdapEncoder.filterEncode(distinguishedName) + "))";
    }

    /**
     * Split into a factory and a filler so subclasses can supply a richer mapping or fill extra
     * fields.
     */
    protected ActiveDirectoryUserMapping parseSearchResult(SearchResult searchResult, String domainName, DirContext context, String domainDN) throws NamingException {
        ActiveDirectoryUserMapping adUserMapping = createActiveDirectoryUserMapping();
        fillActiveDirectoryUserMapping(adUserMapping, searchResult, domainName, context, domainDN);
        return adUserMapping;
    }

    protected ActiveDirectoryUserMapping createActiveDirectoryUserMapping() {
        return new ActiveDirectoryUserMapping();
    }

    /**
     * Reads one directory entry into the mapping. The login is "DOMAIN\account" with the domain in
     * upper case, for example "corp" and "jsmith" give "CORP\jsmith"; the config domain name takes
     * precedence over the discovered one.
     */
    protected void fillActiveDirectoryUserMapping(ActiveDirectoryUserMapping adUserMapping, SearchResult searchResult, String domainName, DirContext context, String domainDN) throws NamingException {
        Attributes attributes = searchResult.getAttributes();
        String adLogin = (StringUtils.isBlank(config.getDomainName()) ? domainName.toUpperCase() : config.getDomainName().toUpperCase())
                + "\\" + getADAttributeValueNN(attributes, "sAMAccountname");

        log.debug("parse AD attributes for login: " + adLogin);

        // AD attributes parse
        String userAccountControlValue = getADAttributeValueNN(attributes, "userAccountControl");
        // Example: userAccountControl "514" gives 514 & 2 = 2, so the user is inactive; "512"
        // gives 0, so the user is active; a non-numeric value throws NumberFormatException.
        boolean adActive = ((Integer.parseInt(userAccountControlValue) & ADS_UF_ACCOUNTDISABLE) <= 0);
        String activeDirectoryId = LdapUtils.convertBinarySidToString((byte[]) attributes.get("objectSID").get());
        String adEmail = getADAttributeValue(attributes, "mail");
        String adTelephoneNumber = getADAttributeValue(attributes, "telephoneNumber");
        String adEmployeeNumber = getADAttributeValue(attributes, "description");
        String adLastName = getADAttributeValue(attributes, "sn");
        String adFirstName = getADAttributeValue(attributes, "givenname");
        String adMiddleName = getMiddleNameFromAttributes(adLogin, attributes);
        String adName;

        try {
            // The name pattern comes from the application property, with a built-in default when
            // blank; an invalid pattern leaves the name empty instead of failing the user.
            String fullNamePattern = AppContext.getProperty("cuba.user.fullNamePattern");
            if (StringUtils.isBlank(fullNamePattern))
                fullNamePattern = "{LL| }{F|. }{M|.}";

            adName = UserUtils.formatName(fullNamePattern, adFirstName, adLastName, adMiddleName);
        } catch (ParseException ignored) {
            adName = "";
        }

        String positionName = getADAttributeValue(attributes, "title");
        String departmentName = getADAttributeValue(attributes, "department");
        String organizationName = getADAttributeValue(attributes, "company");
        TsGroup adGroup = null;
        List<TsRole> adRoles = new LinkedList<>();
        // For each group DN in memberof, the group is looked up by DN to get its name; a role
        // whose adGroupName equals that name is collected, and the first matching local group is
        // kept.
        if (attributes.get("memberof") != null) {
            StringBuilder logAssignedADGroups = new StringBuilder("Assigned AD groups: ");
            StringBuilder logFoundThesisRoles = new StringBuilder("Found TS roles: ");
            StringBuilder logFoundThesisGroup = new StringBuilder("Found TS group: ");
            NamingEnumeration allGroupAndRolesEnumeration = attributes.get("memberof").getAll();
            while (allGroupAndRolesEnumeration.hasMore()) {
                String groupAndRoleDN = (String) allGroupAndRolesEnumeration.next();
                logAssignedADGroups.append(groupAndRoleDN).append("; ");
                try {
                    // Each group needs its own search, so a user in many groups causes that many
                    // extra directory round trips.
                    NamingEnumeration answer = context.search(
                            domainDN, getADGroupFilter(groupAndRoleDN), getGroupSearchControls("name"));
                    if (answer.hasMore()) {
                        SearchResult adGroupSearchResult = (SearchResult) answer.next();
                        Attributes adGroupAttributes = adGroupSearchResult.getAttributes();
                        if (adGroupAttributes.get("name") != null) {
                            TsRole role = findRole((String) adGroupAttributes.get("name").get());
                            if (role != null) {
                                adRoles.add(role);
                                logFoundThesisRoles.append(role.getName()).append(" (").append(role.getAdGroupName()).append(") ");
                            }
                            adGroup = getTSGroupByADGroup(adGroup, adGroupAttributes);
                        }
                    }
                } catch (ReferralException ex) {
                    log.warn("Referral exception: Referral is encountered for the name: " + groupAndRoleDN);
                }
            }
            if (adGroup != null) {
                logFoundThesisGroup.append(adGroup.getLocName().getDefaultLocalizedCaption()).append(" (").append(adGroup.getAdGroupName()).append(") ");
            }
            log.debug(logAssignedADGroups);
            log.debug(logFoundThesisRoles);
            log.debug(logFoundThesisGroup);
        }

        // fill DTO
        adUserMapping.setUserActive(adActive);
        adUserMapping.setUserLogin(adLogin);
        adUserMapping.setActiveDirectoryId(activeDirectoryId);
        adUserMapping.setUserEmail(adEmail);
        adUserMapping.setEmployeeEmail(adEmail);
        adUserMapping.setTelephoneNumber(adTelephoneNumber);
        adUserMapping.setEmployeeNumber(adEmployeeNumber);
        adUserMapping.setUserFirstName(adFirstName);
        adUserMapping.setEmployeeFirstName(adFirstName);
        adUserMapping.setUserMiddleName(adMiddleName);
        adUserMapping.setEmployeeMiddleName(adMiddleName);
        adUserMapping.setUserLastName(adLastName);
        adUserMapping.setEmployeeLastName(adLastName);
        adUserMapping.setUserName(adName);
        adUserMapping.setEmployeeName(adName);
        adUserMapping.setPositionName(positionName);
        adUserMapping.setDepartmentName(departmentName);
        adUserMapping.setOrganizationName(organizationName);
        adUserMapping.setUserRoles(adRoles);
        adUserMapping.setUserGroup(adGroup);
    }

    /**
     * Once a group has been found, later directory groups are not looked up, so the order of
     * memberof values decides which group wins.
     */
    protected TsGroup getTSGroupByADGroup(TsGroup adGroup, Attributes adGroupAttributes) throws NamingException {
        // only the first matching group is used
        return adGroup != null ? adGroup : findGroup((String) adGroupAttributes.get("name").get());
    }

    /**
     * Returns the first value of the attribute, or null when the entry does not carry it.
     */
    protected String getADAttributeValue(Attributes attributes, String attributeName) throws NamingException {
        return attributes.get(attributeName) != null ? (String) attributes.get(attributeName).get() : null;
    }

    /**
     * Used for the login account name and userAccountControl; a missing value throws
     * IllegalArgumentException, which neither processOnePageSearchResult nor synchronize catches.
     */
    protected String getADAttributeValueNN(Attributes attributes, String attributeName) throws NamingException {
        String value = getADAttributeValue(attributes, attributeName);
        if (value == null) {
            throw new IllegalArgumentException(String.format("Null value for active directory attribute '%s'", attributeName));
        }
        return value;
    }

    /**
     * With a word number of 0 or less the whole value is the middle name; otherwise the value is
     * split on runs of spaces and dots and read by 1-based position. Example: "John A. Smith" with
     * word 2 gives "A"; word 4 is out of range and gives null with a warning.
     */
    protected String getMiddleNameFromAttributes(String adLogin, Attributes attributes) throws NamingException {
        String attributeName = config.getMiddleNameAttribute().getName();
        int wordNumber = config.getMiddleNameAttribute().getWordNumber();
        String attributeValue = getADAttributeValue(attributes, attributeName);
        if (StringUtils.isNotEmpty(attributeValue)) {
            if (wordNumber <= 0) {
                return attributeValue;
            }
            // check each attribute-words
            String[] words = attributeValue.split("[\\s\\.]+");
            try{
                // Leading whitespace yields an empty first word, which defaultIfBlank turns into
                // null.
                return StringUtils.defaultIfBlank(words[wordNumber - 1], null);
            } catch (ArrayIndexOutOfBoundsException e) {
                log.warn("AD login: " + adLogin + " - middle name not found (word number is not match total number of words)");
                return null;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match on adGroupName; when several roles share the name, whichever the
     * query returns first is used.
     */
    protected TsRole findRole(String adGroupName) {
        return persistence.getEntityManager()
                .createQuery(
                        "select r from sec$Role r " +
                        "   where r.adGroupName = :adGroupName",
                        TsRole.class)
                .setParameter("adGroupName", adGroupName)
                .getFirstResult();
    }

    /**
     * Same exact-name rule as findRole, applied to local groups.
     */
    protected TsGroup findGroup(String adGroupName) {
        return persistence.getEntityManager()
                .createQuery("select g from sec$Group g " +
                        "   where g.adGroupName = :adGroupName",
                        TsGroup.class)
                .setParameter("adGroupName", adGroupName)
                .getFirstResult();
    }

    protected String getTruncateValue(Class classInstance, String fieldName, String value) {
        String lengthKey = classInstance.getName() + "+" + fieldName;
        // check memory
        Integer lengthValue = fieldEntityLengthMap.get(lengthKey);
        // get value
        if (lengthValue == null) {
            try {
                lengthValue = classInstance.getDeclaredField(fieldName).getAnnotation(Column.class).length();
                fieldEntityLengthMap.put(lengthKey, lengthValue);
            } catch (Exception e) {
                log.error("Error while find column " + lengthKey + " length", e);
            }
        }
        // Null values and unknown lengths pass through untouched.
        return (lengthValue != null && value != null && value.length() > lengthValue) ? value.substring(0, lengthValue) : value;
    }

    /**
     * Not static because its setters call the outer getTruncateValue; it holds one directory
     * user's values plus separate user and employee copies of shared fields.
     */
    protected class ActiveDirectoryUserMapping {
        protected String userLogin;
        /**
         * Boxed flag set from the account-disabled bit; processOnePageSearchResult unboxes it in
         * an if, so it must be set before use.
         */
        protected Boolean userActive;
        /**
         * String form of the user's binary SID, used as the key into the synced-user map.
         */
        protected String activeDirectoryId;
        protected String userName;
        protected String employeeName;
        protected String userFirstName;
        protected String employeeFirstName;
        protected String userMiddleName;
        protected String employeeMiddleName;
        protected String userLastName;
        protected String employeeLastName;
        protected String userEmail;
        protected String employeeEmail;
        protected String telephoneNumber;
        protected String employeeNumber;
        protected String positionName;
        protected String departmentName;
        protected String organizationName;
        /**
         * Local roles whose adGroupName matched one of the user's directory groups; it holds no
         * entries when role sync is off.
         */
        protected List<TsRole> userRoles;
        /**
         * First local group matched by directory group name, or null, in which case the default
         * group is used.
         */
        protected TsGroup userGroup;

        public String getUserLogin() {
            return userLogin;
        }

        public void setUserLogin(String userLogin) {
            // Truncated to the User login column, so two long logins sharing the same leading part
            // would become equal.
            this.userLogin = getTruncateValue(User.class, "login", userLogin);
        }

        public Boolean getUserActive() {
            return userActive;
        }

        public void setUserActive(Boolean userActive) {
            this.userActive = userActive;
        }

        public String getActiveDirectoryId() {
            return activeDirectoryId;
        }

        public void setActiveDirectoryId(String activeDirectoryId) {
            this.activeDirectoryId = activeDirectoryId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = getTruncateValue(User.class, "name", userName);
        }

        public String getEmployeeName() {
            return employeeName;
        }

        public void setEmployeeName(String employeeName) {
            // Employee name is cut to the name column declared on Correspondent.
            this.employeeName = getTruncateValue(Correspondent.class, "name", employeeName);
        }

        public String getOrganizationName() {
            return organizationName;
        }

        public void setOrganizationName(String organizationName) {
            // Stored as read, without truncation.
            this.organizationName = organizationName;
        }

        public String getUserFirstName() {
            return userFirstName;
        }

        public void setUserFirstName(String userFirstName) {
            this.userFirstName = getTruncateValue(User.class, "firstName", userFirstName);
        }

        public String getEmployeeFirstName() {
            return employeeFirstName;
        }

        public void setEmployeeFirstName(String employeeFirstName) {
            this.employeeFirstName = getTruncateValue(Employee.class, "firstName", employeeFirstName);
        }

        public String getUserMiddleName() {
            return userMiddleName;
        }

        public void setUserMiddleName(String userMiddleName) {
            this.userMiddleName = getTruncateValue(User.class, "middleName", userMiddleName);
        }

        public String getEmployeeMiddleName() {
            return employeeMiddleName;
        }

        public void setEmployeeMiddleName(String employeeMiddleName) {
            this.employeeMiddleName = getTruncateValue(Employee.class, "middleName", employeeMiddleName);
        }

        public String getUserLastName() {
            return userLastName;
        }

        public void setUserLastName(String userLastName) {
            this.userLastName = getTruncateValue(User.class, "lastName", userLastName);
        }

        public String getEmployeeLastName() {
            return employeeLastName;
        }

        public void setEmployeeLastName(String employeeLastName) {
            this.employeeLastName = getTruncateValue(Employee.class, "lastName", employeeLastName);
        }

        public String getUserEmail() {
            return userEmail;
        }

        public void setUserEmail(String userEmail) {
            this.userEmail = getTruncateValue(User.class, "email", userEmail);
        }

        public String getEmployeeEmail() {
            return employeeEmail;
        }

        public void setEmployeeEmail(String employeeEmail) {
            this.employeeEmail = getTruncateValue(Employee.class, "email", employeeEmail);
        }

        public String getTelephoneNumber() {
            return telephoneNumber;
        }

        public void setTelephoneNumber(String telephoneNumber) {
            this.telephoneNumber = getTruncateValue(Employee.class, "phone", telephoneNumber);
        }

        public String getEmployeeNumber() {
            return employeeNumber;
        }

        public void setEmployeeNumber(String employeeNumber) {
            this.employeeNumber = getTruncateValue(Employee.class, "number", employeeNumber);
        }

        public String getPositionName() {
            return positionName;
        }

        public void setPositionName(String positionName) {
            this.positionName = getTruncateValue(Position.class, "name", positionName);
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public void setDepartmentName(String departmentName) {
            // Department names are cut to the name column declared on Correspondent.
            this.departmentName = getTruncateValue(Correspondent.class, "name", departmentName);
        }

        public List<TsRole> getUserRoles() {
            return userRoles;
        }

        public void setUserRoles(List<TsRole> userRoles) {
            this.userRoles = userRoles;
        }

        public TsGroup getUserGroup() {
            return userGroup;
        }

        public void setUserGroup(TsGroup userGroup) {
            this.userGroup = userGroup;
        }
    }

    /**
     * Signals that no directory context could be opened; synchronize turns it into the "no
     * connection" message naming the configured URL.
     */
    protected static class ConnectionException extends Exception {

        private static final long serialVersionUID = 4767480561265934772L;

        ConnectionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Carries the directory login of the user that could not be given an organization, for the
     * per-user error line.
     */
    protected static class NoOrganizationDefaultException extends Exception {

        private static final long serialVersionUID = -5181192015469822836L;

        protected String adLogin;


        public NoOrganizationDefaultException(String adLogin) {
            this.adLogin = adLogin;
        }

        public String getAdLogin() {
            return adLogin;
        }
    }

    /**
     * Carries the stored user's login, name and editor link together with the clashing directory
     * login, for the per-user error lines in the window and email texts.
     */
    protected static class DoubleLoginException extends Exception {

        private static final long serialVersionUID = -3832897043868853973L;

        protected String userLogin;
        protected String userName;
        protected String adLogin;
        protected String userURL;

        public DoubleLoginException(String userLogin, String userName, String adLogin, String userURL) {
            this.userLogin = userLogin;
            this.userName = userName;
            this.adLogin = adLogin;
            this.userURL = userURL;
        }

        public String getUserLogin() {
            return userLogin;
        }

        public String getUserName() {
            return userName;
        }

        public String getAdLogin() {
            return adLogin;
        }

        public String getUserURL() {
            return userURL;
        }
    }

    /**
     * Collects what happened to one user during one entry's processing and turns it into a window
     * line and an email line; its own copies of the caption format and locale match the outer
     * fields.
     */
    public class Notification {

        protected Boolean createdNewUser = false;
        protected Boolean isUpdateNotYetSynchronizedUser = false;
        protected Boolean activeStateRefreshed = false;
        protected Boolean employeeCreated = false;
        protected Boolean attributesRefreshed = false;
        protected Boolean rolesAndGroupsRefreshed = false;
        protected User user;
        protected String userCaption;
        protected MessageFormat notificationMF = new MessageFormat("{1} [{0}]");
        protected Locale defaultLocale = Locale.getDefault();

        public Boolean needToNotify() {
            // A user must have been set; then a new user, a newly linked user or any refreshed
            // part triggers a message.
            return user != null && (createdNewUser || isUserSynchronized());
        }

        protected Boolean isUserSynchronized() {
            return isUpdateNotYetSynchronizedUser || isUserChanged();
        }

        protected Boolean isUserChanged() {
            return activeStateRefreshed || employeeCreated || attributesRefreshed || rolesAndGroupsRefreshed;
        }

        /**
         * Returns {window, email}; creation takes precedence, so a new user gets only the "new
         * user" line and never a list of changes.
         */
        public String[] getNotification() {
            StringBuilder windowResult = new StringBuilder();
            StringBuilder emailResult = new StringBuilder();
            if (createdNewUser) {
                processCreatedNewUserNotification(windowResult, emailResult);
            } else if (isUserSynchronized()) {
                processUserSynchronizedNotification(windowResult, emailResult);
            }
            return new String[]{windowResult.toString(), emailResult.toString()};
        }

        protected void processCreatedNewUserNotification(StringBuilder windowResult, StringBuilder emailResult) {
            windowResult.append(messages.formatMessage(getClass(), "info.window.newUser", new Object[]{userCaption})).append("<br>");
            emailResult.append(messages.formatMessage(getClass(), "info.email.newUser", defaultLocale, new Object[]{urlWorker.getEditorLongUrl(user, false), userCaption})).append("<br>");
        }

        /**
         * Writes the "synchronized" line and, when something changed, a bracketed list of changes.
         * Every list item ends with ", ", and the last two characters are removed before the ")",
         * so attributes and roles give "(attributes, roles)".
         */
        protected void processUserSynchronizedNotification(StringBuilder windowResult, StringBuilder emailResult) {
            windowResult.append(messages.formatMessage(getClass(), "info.window.synchronizedUser", new Object[]{userCaption}));
            emailResult.append(messages.formatMessage(getClass(), "info.email.synchronizedUser", defaultLocale,
                    new Object[]{urlWorker.getEditorLongUrl(user, false), userCaption}));
            if (isUserChanged()) {
                windowResult.append(" (");
                emailResult.append(" (");
                processUserChangedNotification(windowResult, emailResult);
                // Safe only because isUserChanged guarantees at least one item, and so at least
                // one trailing ", ", was appended.
                windowResult.delete(windowResult.length() - 2, windowResult.length());
                emailResult.delete(emailResult.length() - 2, emailResult.length());
                windowResult.append(")");
                emailResult.append(")");
            }
            windowResult.append("<br>");
            emailResult.append("<br>");
        }

        /**
         * Items appear in a fixed order of active state, attributes, roles and groups, then
         * employee, whatever order the changes happened in.
         */
        protected void processUserChangedNotification(StringBuilder windowResult, StringBuilder emailResult) {
            if (activeStateRefreshed) {
                windowResult.append(messages.getMessage(getClass(), "info.activeStateRefreshed")).append(", ");
                emailResult.append(messages.getMessage(getClass(), "info.activeStateRefreshed")).append(", ");
            }
            if (attributesRefreshed) {
                windowResult.append(messages.getMessage(getClass(), "info.attributesRefreshed")).append(", ");
                emailResult.append(messages.getMessage(getClass(), "info.attributesRefreshed")).append(", ");
            }
            if (rolesAndGroupsRefreshed) {
                windowResult.append(messages.getMessage(getClass(), "info.rolesAndGroupsRefreshed")).append(", ");
                emailResult.append(messages.getMessage(getClass(), "info.rolesAndGroupsRefreshed")).append(", ");
            }
            if (employeeCreated) {
                windowResult.append(messages.getMessage(getClass(), "info.employeeCreated")).append(", ");
                emailResult.append(messages.getMessage(getClass(), "info.employeeCreated")).append(", ");
            }
        }

        public void setCreatedNewUser(Boolean createdNewUser) {
            this.createdNewUser = createdNewUser;
        }

        public void setActiveStateRefreshed(Boolean activeStateRefreshed) {
            this.activeStateRefreshed = activeStateRefreshed;
        }

        public void setEmployeeCreated(Boolean employeeCreated) {
            this.employeeCreated = employeeCreated;
        }

        public void setAttributesRefreshed(Boolean attributesRefreshed) {
            this.attributesRefreshed = attributesRefreshed;
        }

        public void setRolesAndGroupsRefreshed(Boolean rolesAndGroupsRefreshed) {
            this.rolesAndGroupsRefreshed = rolesAndGroupsRefreshed;
        }

        /**
         * The caption is fixed at this call; updateUser calls it before attributes are refreshed,
         * so an updated user's message shows the login and name it had before the update.
         */
        public void setUser(User user) {
            this.user = user;
            this.userCaption = StringUtils.trimToEmpty(notificationMF.format(new Object[]{StringUtils.trimToEmpty(user.getLogin()), StringUtils.trimToEmpty(user.getName())}));
        }

        /**
         * Set when an existing unlinked user is adopted, which alone is enough for needToNotify to
         * report the user.
         */
        public void setIsUpdateNotYetSynchronizedUser(Boolean isUpdateNotYetSynchronizedUser) {
            this.isUpdateNotYetSynchronizedUser = isUpdateNotYetSynchronizedUser;
        }
    }
}

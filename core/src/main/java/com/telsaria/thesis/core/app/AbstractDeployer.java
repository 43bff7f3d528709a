/*
 * Deploys workflow designs, reports, folders, filters, scheduled tasks and SQL scripts into the
 * database, and is meant to be extended by concrete deployer beans. Process deployment runs like
 * this: the designs directory is resolved from configuration; for each code, <code>.zip is
 * imported, compiled and deployed over any live Proc with the same code; the resulting Proc is
 * then reloaded to set its code and to run the localization hooks that subclasses override. Report
 * deployment reads a comma-separated list file under each resource path and imports every report
 * named in it. The entry points wrap work in authentication.begin/end and report the outcome as a
 * returned string (a success constant, a message or a stack trace) instead of throwing. Helpers
 * such as storeEntity, getRoles, findSearchFolder and createOrUpdateFilter call
 * persistence.getEntityManager() directly, so the caller must already have a transaction open.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.bali.db.QueryRunner;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FtsSender;
import com.telsaria.cuba.core.app.ServerConfig;
import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.entity.ScheduledTask;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.reports.ReportingApi;
import com.telsaria.thesis.core.app.logging.LoggedEntitiesDeployer;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngineAPI;
import com.telsaria.thesis.core.config.DeploymentConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.TsRole;
import com.telsaria.thesis.core.entity.TsSearchFolder;
import com.telsaria.workflow.core.app.design.DesignerWorkerAPI;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcAppFolder;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import com.telsaria.workflow.core.exception.DesignDeploymentException;
import com.telsaria.workflow.core.jmx.WfEngineMBean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractDeployer {

    /**
     * Returned by initDefault in every case, whether or not ftsSender is present.
     */
    protected static final String INIT_SUCESS = "Init default successfully created";

    /**
     * Looked up inside each reports path; its content is a comma-separated list of report file
     * names in that same directory.
     */
    private static final String REPORT_FILE_NAME = "reportList.txt";
    private static final String REPORTS_SUCCESSFULLY_FINISHED = "Deploy reports successfully finished";
    protected static final String PROCESSES_SUCCESSFULLY_FINISHED = "Deploy processes successfully finished";
    private static final String INVALID_DEPLOY_REPORTS = "Invalid deploy reports: ";


    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FtsSender ftsSender;

    @Inject
    protected DesignerWorkerAPI designerWorkerAPI;

    @Inject
    protected Persistence persistence;

    @Inject
    protected WfEngineMBean wfEngineMBean;

    @Inject
    protected ThesisWfEngineAPI wfEngineAPI;

    @Inject
    protected ReportingApi reportingApi;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Configuration configuration;

    @Inject
    protected LoggedEntitiesDeployer loggedEntitiesDeployer;

    @Inject
    protected ScheduledTasksWorker scheduledTasksWorker;

    @Inject
    protected Authentication authentication;

    private static final Log log = LogFactory.getLog(AbstractDeployer.class);

    /**
     * Filled once by initDefaultPassword after injection.
     */
    protected String initDefaultPassword;

    /**
     * Runs after injection, when configuration is available, so subclasses can rely on
     * initDefaultPassword being set before any deploy method runs.
     */
    @PostConstruct
    protected void initDefaultPassword() {
        initDefaultPassword = configuration.getConfig(ThesisConfig.class).getInitDefaultPassword();
    }

    /**
     * Wraps the directory-based overload in a system authentication. The end call sits in finally,
     * so the session is closed even when deployment throws. A missing designs directory yields an
     * explanatory message rather than an exception.
     */
    protected String deployProcesses(List<String> processNamesList) {
        try {
            authentication.begin();

            StringBuilder sb = new StringBuilder();

            String designsDirPath = configuration.getConfig(DeploymentConfig.class).getDesignsDir();
            File designsDir = new File(designsDirPath);

            if (designsDir.exists()) {
                return deployProcesses(designsDir, processNamesList);
            } else {
                sb.append("Designs dir ")
                  .append(designsDirPath)
                  .append(" does not exist");

                return sb.toString();
            }
        } finally {
            authentication.end();
        }
    }

    /**
     * Processes codes in list order. Each code goes through import, then compile/deploy, then
     * initialize, and each step runs in its own transactions. Any exception stops the loop: codes
     * deployed earlier stay deployed, and the stack trace is logged and returned in place of
     * PROCESSES_SUCCESSFULLY_FINISHED.
     */
    protected String deployProcesses(File designsDir, List<String> processNamesList) {
        try {
            Design design = null;
            for (String processCode : processNamesList) {
                // The file must be named exactly <code>.zip inside designsDir. If it is absent, a
                // FileNotFoundException reaches the catch below and aborts the remaining codes.
                // Try-with-resources closes the stream before deployment starts.
                try (InputStream is = new FileInputStream(new File(designsDir, processCode + ".zip"))) {
                    byte[] array = IOUtils.toByteArray(is);
                    if (array != null) {
                        design = designerWorkerAPI.importDesign(array, true);
                    }
                }
                // deployProcByDesign looks the Proc up by code before deploying and by design id
                // afterwards, so the returned Proc is the one bound to the freshly imported
                // design.
                Proc proc = deployProcByDesign(design, processCode);
                initializeProc(proc, processCode);
            }

            return PROCESSES_SUCCESSFULLY_FINISHED;
        } catch (Exception e) {
            String stackTrace = ExceptionUtils.getStackTrace(e);

            log.error(stackTrace);

            return stackTrace;
        }
    }

    /**
     * Reloads the Proc in a new transaction because the instance passed in came from a transaction
     * that getProcByDesignId has already ended. The names hook runs before the second null check,
     * so it can receive null if find returns nothing. The transaction commits even when proc is
     * null, with nothing changed.
     */
    protected void initializeProc(Proc proc, String processCode) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            if (proc != null) {
                // Replaces the argument with the managed instance, so the setters and hooks below
                // change state that merge and commit will write.
                proc = em.find(Proc.class, proc.getId());

                localizeProcNamesAndSetCardType(processCode, proc);

                if (proc != null) {
                    proc.setCode(processCode);
                    localizeProcRoles(proc);
                    em.merge(proc);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Extension point, empty here. It is called inside initializeProc's transaction with a
     * managed, non-null Proc whose code has just been set.
     */
    protected void localizeProcRoles(Proc proc) {

    }

    /**
     * Extension point, empty here. It is called before the null check in initializeProc, so an
     * override must tolerate a null proc.
     */
    protected void localizeProcNamesAndSetCardType(String procCode, Proc proc) {

    }

    /**
     * Only Procs not soft-deleted are considered. getFirstResult yields null when none match, and
     * with no ordering it is not fixed which row wins when several share the code.
     */
    protected Proc getProcByCode(String code) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Proc proc = em.createQuery(
                    "select p from wf$Proc p" +
                            "    where p.code = ?1" +
                            "    and p.deleteTs is null", Proc.class
            ).setParameter(1, code)
                    .getFirstResult();

            tx.commit();
            return proc;
        } finally {
            tx.end();
        }
    }

    /**
     * Same lookup as getProcByCode but keyed by design id. It is used after deployment to fetch
     * the Proc that deployDesign bound to that design.
     */
    protected Proc getProcByDesignId(UUID designId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Proc proc = em.createQuery(
                    "select p from wf$Proc p" +
                            "    where p.design.id = ?1" +
                            "    and p.deleteTs is null", Proc.class
            ).setParameter(1, designId)
                    .getFirstResult();

            tx.commit();
            return proc;
        } finally {
            tx.end();
        }
    }

    /**
     * design must be non-null, since its id is read directly. An existing Proc with the same code
     * is passed to deployDesign so that deployment targets it; when there is none, null is passed
     * instead.
     */
    protected Proc deployProcByDesign(Design design, String code) throws DesignDeploymentException, DesignCompilationException {

        Proc proc = getProcByCode(code);

        designerWorkerAPI.compileDesign(design.getId());
        // Flushes pending changes only when a caller's transaction is active, so work done in that
        // transaction is written before deployDesign runs; with no transaction there is nothing to
        // flush.
        if (persistence.isInTransaction()) {
            persistence.getEntityManager().flush();
        }
        designerWorkerAPI.deployDesign(design.getId(), proc != null ? proc.getId() : null, null);
        return getProcByDesignId(design.getId());
    }

    /**
     * Only the last error message is kept; a later path that succeeds does not clear an error from
     * an earlier one.
     */
    protected String deployReports(String[] reportsPaths) {
        // An empty string from deployReportList means that path succeeded. Any exception,
        // including an IOException from a path, returns the stack trace at once and skips the
        // remaining paths. Example: paths a and b, where a yields "InputStream is NULL!" and b
        // yields "", give "Invalid deploy reports: InputStream is NULL!".
        String msg = "";
        try {
            if (reportsPaths != null) {
                for (String path : reportsPaths) {
                    String pathMsg = deployReportList(path);
                    if (!pathMsg.isEmpty()) {
                        msg = pathMsg;
                    }
                }
            } else {
                // A null array counts as an error, so the result is the invalid-reports message,
                // not the success constant.
                msg = "reportsPaths parameter is NULL!";
            }

            if (msg.isEmpty()) {
                return REPORTS_SUCCESSFULLY_FINISHED;
            } else {
                return INVALID_DEPLOY_REPORTS + msg;
            }
        } catch (Exception e) {
            return ExceptionUtils.getStackTrace(e);
        }
    }

    /**
     * Loads reportsPath/reportList.txt through Resources, splits it on commas, and imports each
     * trimmed name from the same directory. Example: content "a.zip, b.zip" imports
     * reportsPath/a.zip and then reportsPath/b.zip. It returns "" on success or a short message
     * when the list cannot be read; reports imported before a failure stay imported.
     */
    protected String deployReportList(String reportsPath) throws IOException {
        String msg = "";
        try (InputStream is = AppBeans.get(Resources.class).getResourceAsStream(reportsPath + "/" + REPORT_FILE_NAME)) {
            if (is != null) {
                // StringUtils.split treats adjacent commas as one separator and drops empty
                // tokens, so "a.zip,,b.zip," names just two reports. The list is decoded with the
                // platform default charset.
                String[] listReport = StringUtils.split(IOUtils.toString(is, Charset.defaultCharset()), ",");
                if (listReport != null) {
                    for (String name : listReport) {
                        try (InputStream reportStream = AppBeans.get(Resources.class)
                                .getResourceAsStream(reportsPath + "/" + name.trim())) {
                            byte[] array = IOUtils.toByteArray(reportStream);
                            if (array != null) {
                                reportingApi.importReports(array);
                            } else {
                                msg = "array is NULL!";
                            }
                        }
                    }
                } else {
                    msg = "listReport is NULL!";
                }
            } else {
                msg = "InputStream is NULL!";
            }
        }
        return msg;
    }

    /**
     * For an entity that extends another in metadata, this returns the name of the original
     * entity; otherwise it returns the class's own name.
     */
    protected String getEntityName(MetaClass entityMetaClass) {
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass.getName() : entityMetaClass.getName();
    }

    /**
     * This and the next two methods only delegate to loggedEntitiesDeployer, so subclasses get
     * logging setup through one injected bean.
     */
    protected void deleteLoggedEntities(MetaClass metaClass) {
        loggedEntitiesDeployer.deleteLoggedEntities(metaClass);
    }

    protected Entity createLoggedEntity(MetaClass metaClass, String... attributes) {
        return loggedEntitiesDeployer.createLoggedEntity(metaClass, attributes);
    }

    protected Entity updateLoggedEntity(MetaClass metaClass, String... attributes) {
        return loggedEntitiesDeployer.updateLoggedEntity(metaClass, attributes);
    }

    /**
     * Removes every AppFolder, with no filter, under a system authentication. Failures are
     * returned as a stack trace; tx.end in finally then ends the uncommitted transaction without
     * committing it.
     */
    public String deleteAppFolders() {
        Transaction tx = persistence.createTransaction();
        try {
            authentication.begin();

            EntityManager em = persistence.getEntityManager();
            // With soft deletion off, remove() deletes the rows instead of marking them deleted.
            em.setSoftDeletion(false);

            List<AppFolder> appFolders = em.createQuery("select af from sys$AppFolder af", AppFolder.class).getResultList();

            for (AppFolder af : appFolders) {
                em.remove(af);
            }

            tx.commit();

            return "AppFolders successfully deleted";
        } catch (Exception e) {
            return ExceptionUtils.getStackTrace(e);
        } finally {
            authentication.end();
            tx.end();
        }
    }

    /**
     * Like the public variant, but only removes folders whose name is in the list, and it needs no
     * authentication of its own. Failures are rethrown wrapped in a RuntimeException.
     */
    protected void deleteAppFolders(List<String> folderNames) throws Exception {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);

            List<AppFolder> appFolders = em.createQuery(
                    "select af from sys$AppFolder af" +
                            "    where af.name in ?1", AppFolder.class)
                    .setParameter(1, folderNames)
                    .getResultList();

            for (AppFolder af : appFolders) {
                em.remove(af);
            }

            tx.commit();
        } catch (Exception e) {
            throw new RuntimeException("Exception during the removing of searchFolders", e);
        } finally {
            tx.end();
        }
    }

    /**
     * Builds an unsaved ProcAppFolder in memory. Unlike createOrUpdateSearchFolder, it does not
     * look for an existing folder, and the caller must persist the result, for example with
     * storeEntity.
     */
    protected Folder createAppFolder(String name, String filterComponent, String filterXml, String visibilityScript,
                                     String quantityScript, int sortOrder, Folder parent) {
        ProcAppFolder appFolder = metadata.create(ProcAppFolder.class);

        appFolder.setName(name);
        appFolder.setFilterComponentId(filterComponent);
        appFolder.setFilterXml(filterXml);
        appFolder.setVisibilityScript(visibilityScript);
        appFolder.setQuantityScript(quantityScript);
        appFolder.setParent(parent);
        appFolder.setSortOrder(sortOrder);

        return appFolder;
    }

    /**
     * Physically deletes the SearchFolders whose name is in the list, using the same pattern as
     * deleteAppFolders(List).
     */
    protected void deleteSearchFolders(List<String> folderCodes) throws Exception {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(false);

            List<SearchFolder> searchFolders = em.createQuery(
                    "select sf from sec$SearchFolder sf" +
                            "    where sf.name in ?1", SearchFolder.class)
                    .setParameter(1, folderCodes)
                    .getResultList();

            for (SearchFolder sf : searchFolders) {
                em.remove(sf);
            }

            tx.commit();
        } catch (Exception e) {
            throw new RuntimeException("Exception during the removing of searchFolders", e);
        } finally {
            tx.end();
        }
    }

    /**
     * Reuses the folder with the same name under the same parent if one exists; otherwise it
     * creates a new one. All fields are overwritten either way. The result is not saved here, and
     * the lookup needs an open transaction.
     */
    protected Folder createOrUpdateSearchFolder(String name, String filterComponent, String filterXml, String entityType,
                                                int sortOrder, Folder parent) {
        SearchFolder searchFolder = findSearchFolder(name, parent);

        if (searchFolder == null) {
            searchFolder = metadata.create(SearchFolder.class);
        }

        searchFolder.setName(name);
        searchFolder.setEntityType(entityType);
        searchFolder.setFilterComponentId(filterComponent);
        searchFolder.setFilterXml(filterXml);
        searchFolder.setParent(parent);
        searchFolder.setSortOrder(sortOrder);

        return searchFolder;
    }

    /**
     * Applies the roles on top of the base overload. The cast throws ClassCastException if the
     * found or created folder is not a TsSearchFolder.
     */
    protected Folder createOrUpdateSearchFolder(String name, String filterComponent, String filterXml, String entityType,
                                                int sortOrder, Folder parent, List<TsRole> roles) {
        TsSearchFolder folder = (TsSearchFolder) createOrUpdateSearchFolder(name, filterComponent, filterXml,
                entityType, sortOrder, parent);

        folder.setRoles(roles);

        return folder;
    }

    /**
     * Returns an empty list without querying when no names are given. Names that match no role are
     * silently absent from the result. A caller transaction is required.
     */
    protected List<TsRole> getRoles(String... roleNames) {
        List<String> roles = Lists.newArrayList(roleNames);

        if (CollectionUtils.isEmpty(roles)) {
            return Lists.newArrayList();
        }

        EntityManager em = persistence.getEntityManager();

        return em.createQuery("select e from ts$Role e where e.name in :roles", TsRole.class)
                .setParameter("roles", roles)
                .getResultList();
    }

    /**
     * Chooses persist for new entities and merge for existing ones, within the caller's
     * transaction. Per JPA, merge works on a managed copy that is not returned here, so later
     * changes to the passed object are not tracked.
     */
    protected <T extends Entity> void storeEntity(T entity) {
        EntityManager em = persistence.getEntityManager();

        if (PersistenceHelper.isNew(entity)) {
            em.persist(entity);
        } else {
            em.merge(entity);
        }
    }

    /**
     * Returns the first search folder with this name under this parent, or null if there is none.
     * It needs an open transaction.
     */
    protected SearchFolder findSearchFolder(String name, Folder parent) {
        return persistence.getEntityManager()
                .createQuery("select f from sec$SearchFolder f" +
                        "    where f.name = :name" +
                        "    and f.parent.id = :parent",
                        SearchFolder.class)
                .setParameter("name", name)
                .setParameter("parent", parent)
                .getFirstResult();
    }

    /**
     * Filters with code set, optionally restricted to component ids containing any of the
     * fragments. Example: args a and b add " and ( sf.componentId like :componentId0 or
     * sf.componentId like :componentId1)", bound to "%a%" and "%b%". Any failure returns an empty
     * list.
     */
    protected List<FilterEntity> loadSysFilters(String[] args) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            StringBuilder sb = new StringBuilder();
            if (args != null && args.length > 0) {
                sb.append(" and (");
                for (int i = 0; i < args.length; i++) {
                    sb.append(" sf.componentId like :componentId")
                            .append(i)
                            .append(" or");
                }

                // Strips the trailing " or" (three characters) left by the last loop pass before
                // the group is closed.
                sb.delete(sb.length() - 3, sb.length());
                sb.append(")");
            }

            TypedQuery<FilterEntity> query = em.createQuery(
                    "select sf from sec$Filter sf" +
                            "    where sf.code is not null"
                            + (sb.toString().length() > 0 ? sb.toString() : ""), FilterEntity.class);
            // component id fragments are bound as parameters, not concatenated into the query
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    query.setParameter("componentId" + i, "%" + args[i] + "%");
                }
            }
            List<FilterEntity> filterEntities = query.getResultList();

            tx.commit();
            // The results are copied into a new ArrayList.
            return new ArrayList<>(filterEntities);
        } catch (Exception e) {
            return new ArrayList<>();
        } finally {
            tx.end();
        }
    }

    /**
     * Matches on code, name and component id together; it updates the first match or persists a
     * new filter. Clearing deleteTs and deletedBy means the returned filter is never marked
     * deleted. A caller transaction is required.
     */
    @Deprecated
    protected FilterEntity createOrUpdateFilter(String code, String name, String filterComponent, String filterXml) {
        EntityManager em = persistence.getEntityManager();

        List list = em.createQuery(
                "select f from sec$Filter f" +
                "    where f.code = ?1" +
                "    and f.name = ?2" +
                "    and f.componentId = ?3")
                .setParameter(1, code)
                .setParameter(2, name)
                .setParameter(3, filterComponent)
                .setMaxResults(1)
                .getResultList();

        // A fresh instance is created even when a match exists; it is then replaced by the found
        // filter and never saved.
        FilterEntity filter = metadata.create(FilterEntity.class);

        if (!list.isEmpty()) {
            filter = (FilterEntity) list.iterator().next();
        }

        filter.setCode(code);
        filter.setName(name);
        filter.setComponentId(filterComponent);
        filter.setXml(filterXml);
        filter.setDeletedBy(null);
        filter.setDeleteTs(null);

        if (!list.isEmpty()) {
            em.merge(filter);
        } else {
            em.persist(filter);
        }

        return filter;
    }

    /**
     * Calls the full-text default initialization only when that bean was injected, then returns
     * the fixed success message.
     */
    public String initDefault(String password) {
        if (ftsSender != null) {
            ftsSender.initDefault();
        }

        return INIT_SUCESS;
    }

    /**
     * Reads the whole file with the platform default charset and splits it into statements on '^'.
     * Each statement runs directly on the data source, outside any JPA transaction. A SELECT is
     * executed with its result discarded; anything else goes through update. The first
     * SQLException stops the script, and statements already run are not undone here.
     */
    protected void executeSqlScript(File file) {
        String script;
        try {
            script = FileUtils.readFileToString(file);
        } catch (IOException e) {
            throw new RuntimeException("Exception while executing script from file " + file, e);
        }

        // A '^' inside single quotes does not split, so string literals may contain it; the quote
        // matcher also strips the quotes from each token.
        StrTokenizer tokenizer = new StrTokenizer(script, StrMatcher.charSetMatcher("^"), StrMatcher.singleQuoteMatcher());
        QueryRunner runner = new QueryRunner(persistence.getDataSource());
        while (tokenizer.hasNext()) {
            String sql = StringUtils.trimToEmpty(tokenizer.nextToken());
            if (StringUtils.isNotEmpty(sql)) {
                try {
                    if (sql.toLowerCase().startsWith("select")) {
                        // The handler returns null, so rows are read only to execute the statement
                        // and are thrown away.
                        runner.query(sql, rs -> null);
                    } else {
                        runner.update(sql);
                    }
                } catch (SQLException e) {
                    throw new RuntimeException("SQL exception occurred while running script from file " + file.getPath(), e);
                }
            }
        }
    }

    /**
     * Builds <dbDir>/30-thesis/init/<dbmsType>/<fileName>. When cuba.dbmsType is unset, the
     * directory name falls back to the literal "postgress".
     */
    protected File getInitDbFile(String fileName) {
        String dbDirPath = configuration.getConfig(ServerConfig.class).getDbDir();
        String dbmsType = AppContext.getProperty("cuba.dbmsType");
        if (dbmsType == null) {
            dbmsType = "postgress";
        }
        return new File(dbDirPath +
                "/30-thesis/init/" + dbmsType + "/" +
                fileName);
    }

    /**
     * Runs the migration in the current or a new transaction under system authentication and
     * commits before returning. Exceptions propagate, after tx.end and authentication.end have run
     * in finally.
     */
    public String migrateToLastProcessVersion(String jbpmProcessKey) {
        Transaction tx = persistence.getTransaction();
        String result;
        try {
            authentication.begin();

            result = wfEngineAPI.migrateToLastProcessVersion(jbpmProcessKey);

            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }
        return result;
    }

    /**
     * Overload with no fixed period and no method parameters.
     */
    protected void initScheduledTask(String beanName, String methodName, String cron, boolean active, boolean resetTask) {
        initScheduledTask(beanName, methodName, cron, null, active, resetTask);
    }

    /**
     * Overload with no method parameters.
     */
    protected void initScheduledTask(String beanName, String methodName, String cron, String period, boolean active, boolean resetTask) {
        initScheduledTask(beanName, methodName, null, cron, period, active, resetTask);
    }

    /**
     * An existing task is reconfigured only when resetTask is true. A newly created task is always
     * fully configured, because resetTask is forced to true. In both cases storeScheduledTask
     * moves the start date forward.
     */
    protected void initScheduledTask(String beanName, String methodName, List<MethodParameterInfo> methodParametersInfo,
                                     String cron, String period, boolean active, boolean resetTask) {
        Transaction tx = persistence.createTransaction();
        try {
            ScheduledTask task = getScheduledTask(beanName, methodName);

            if (task == null) {
                task = createScheduledTask(beanName, methodName);
                if (methodParametersInfo != null) {
                    task.updateMethodParameters(methodParametersInfo);
                }
                resetTask = true;
            }

            if (resetTask) {
                // A non-blank period must parse as an integer, or NumberFormatException propagates
                // and the transaction ends uncommitted; a blank period passes null.
                scheduledTasksWorker.updateTaskPeriod(task, cron, StringUtils.isNotBlank(period) ? Integer.parseInt(
                        period) : null);
                task.setActive(active);

                String timeFrameParam = AppContext.getProperty("ext.changePasswordScheduler.maxShutdownDays");
                int timeFrame = timeFrameParam == null ? 0 : Integer.parseInt(timeFrameParam);
                // Converts days to seconds. For example, a property value of 3 gives 259200; an
                // unset property gives 0.
                task.setTimeFrame(86400 * timeFrame);

                task.setLastStartTime(null);
                task.setLastStartServer(null);

                if (methodParametersInfo != null) {
                    task.updateMethodParameters(methodParametersInfo);
                }

                String timeout = AppContext.getProperty("scheduling.default.timeout");
                // An unset property clears the timeout to null; a non-numeric value throws
                // NumberFormatException.
                task.setTimeout(timeout == null ? null : Integer.valueOf(timeout));
            }
            storeScheduledTask(task);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Any query failure is logged and treated as not found, which makes initScheduledTask create a
     * new task.
     */
    protected ScheduledTask getScheduledTask(String bean, String method) {
        try {
            return persistence.getEntityManager()
                    .createQuery(
                            "select st from sys$ScheduledTask st" +
                                    "    where st.beanName = :beanName" +
                                    "    and st.methodName = :methodName",
                            ScheduledTask.class)
                    .setParameter("beanName", bean)
                    .setParameter("methodName", method)
                    .getFirstResult();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return null;
        }
    }

    protected ScheduledTask createScheduledTask(String bean, String method) {
        return scheduledTasksWorker.createScheduledTask(bean, method);
    }

    /**
     * Sets the start date to five seconds after the current time. Only new tasks are persisted; an
     * existing task was loaded in the caller's transaction, so its changes are written when that
     * transaction commits.
     */
    protected void storeScheduledTask(ScheduledTask task) {
        EntityManager em = persistence.getEntityManager();

        task.setStartDate(DateUtils.addSeconds(timeSource.currentTimestamp(), 5));

        if (PersistenceHelper.isNew(task)) {
            em.persist(task);
        }
    }
}

/*
 * Deploys the document-flow module's standard content and runs its first-start initialization. It
 * loads reports from zip archives, app folders and search folders, importer templates and scripts,
 * workflow processes, scheduled tasks, entity statistics settings, and groovy and SQL init
 * scripts. Most public operations return a status string and wrap their work in
 * authentication.begin/end, usually inside their own transaction. initDefault checks a password
 * and then runs nearly all of these deployments in a fixed order. A listener registered in the
 * constructor runs initDefault automatically on the first application start, when a stored config
 * flag and the edition property allow it.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.app.scheduled.MethodParameterInfo;
import com.telsaria.cuba.core.entity.Config;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authenticated;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.fts.core.app.FtsManagerAPI;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.core.app.entitystatisticsconfig.EntityStatisticsConfig;
import com.telsaria.thesis.core.app.filter.FilterDeploymentTools;
import com.telsaria.thesis.core.app.folder.XmlFolderDeployer;
import com.telsaria.thesis.core.app.mailactivity.MailActivityWorker;
import com.telsaria.thesis.core.app.mobile.rest.MobileRestSettingsInitializer;
import com.telsaria.thesis.core.app.persistence.ThesisPersistenceManager;
import com.telsaria.thesis.core.config.DeploymentConfig;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.entity.MailActivityInfo;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.entity.TsReport;
import com.telsaria.thesis.core.legaldocintegration.LegalDocInitializer;
import com.telsaria.thesis.core.sys.CardAclManagerAPI;
import com.telsaria.thesis.core.sys.TransactionListener;
import com.telsaria.thesis.core.voicecontrol.VoiceControlInitializer;
import com.telsaria.thesis.preview.office.JodOpenOfficeIntegration;
import com.telsaria.workflow.core.app.WfEngineAPI;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.jmx.WfEngineMBean;

import groovy.lang.Binding;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

/**
 * Registered under NAME and exposed through DocflowDeployerMBean, so each public deploy method can
 * be started on its own as a management operation.
 */
@Component(DocflowDeployer.NAME)
public class DocflowDeployer extends AbstractDeployer implements DocflowDeployerMBean {

    public static final String NAME = "df_DocflowDeployer";

    /**
     * Path fragment matched against script paths in executeBeforeProcessGroovyInitScripts and
     * executeAfterProcessGroovyInitScripts; both sides use forward slashes, so script paths are
     * normalized before comparison.
     */
    private static final String BEFORE_PROC_INIT_SCRIPTS_FOLDER_NAME = "/30-thesis/init/groovy/beforeProcess/init";
    private static final String PROC_INIT_SCRIPTS_FOLDER_NAME = "/30-thesis/init/groovy/proc/init";

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected ViewRepository viewRepository;
    @Inject
    protected ResolutionWorker resolutionWorker;
    @Inject
    protected GenerateSamplesTools generateSamplesTools;
    @Inject
    protected FtsManagerAPI ftsManager;
    @Inject
    protected TaskmanDeployerMBean taskmanDeployerMBean;
    @Inject
    protected XmlFolderDeployer folderDeployer;
    @Inject
    protected Configuration configuration;
    @Inject
    protected WfEngineAPI wfEngineAPI;
    @Inject
    protected TransactionListener cacheUpdater;
    @Inject
    protected ProcStateDeployTools procStateDeployTools;
    @Inject
    protected ThesisReportWorker thesisReportWorker;
    @Inject
    protected DefaultReportsWorker defaultReportsWorker;
    @Inject
    protected FilterDeploymentTools filterDeploymentTools;
    @Inject
    protected MailActivityWorker mailActivityWorker;
    @Inject
    protected Messages messages;
    @Inject
    protected LegalDocInitializer legalDocInitializer;
    @Inject
    protected MobileRestSettingsInitializer mobileRestSettingsInitializer;
    @Inject
    protected JodOpenOfficeIntegration jodOpenOfficeIntegration;
    @Inject
    protected LicensingAPI licensingAPI;
    @Inject
    protected CardAclManagerAPI cardAclManagerAPI;
    @Inject
    protected Scripting scripting;
    @Inject
    protected ThesisPersistenceManager persistenceManager;
    @Inject
    protected VoiceControlInitializer voiceControlInitializer;
    @Inject
    protected Resources resources;

    /**
     * Errors from the startup initialization are logged here instead of being rethrown, so a
     * failed first init is visible only in this log.
     */
    protected Log log = LogFactory.getLog(DocflowDeployer.class);

    /**
     * Injected fields are still null while the constructor runs, so it only registers a listener;
     * the work that needs those fields is done later in applicationStarted.
     */
    public DocflowDeployer() {
        createAppContextListener();
    }

    @Override
    public String deployReports() {
        // Deploys from the reports directory set in DeploymentConfig; updateEntitiesToLocale calls
        // the overload directly to use a locale-specific directory.
        return deployReports(configuration.getConfig(DeploymentConfig.class).getReportsDir());
    }

    /**
     * Method to deploy reports
     *
     * @param reportsDirPath - path to reports zip files folder
     * @return log with deployed reports
     */
    protected String deployReports(String reportsDirPath) {
        // Works in three passes. It collects report ids from every archive, loads the matching
        // stored reports and decides which ids to overwrite, imports each archive filtered to
        // those ids, and finally flags newly added reports. The returned text holds one "Loaded:"
        // line per archive that contributed at least one report.
        try {
            authentication.begin();

            StringBuilder sb = new StringBuilder();

            // An empty or null list skips all passes, and the method returns an empty string.
            List<File> filesList = thesisReportWorker.getReportsArchives(reportsDirPath);

            if (CollectionUtils.isNotEmpty(filesList)) {
                Set<UUID> idsToUpdate = new HashSet<>();
                FileInputStream fis = null;
                List<UUID> reportIdsFromZip = new ArrayList<>();

                // First pass: each archive is read fully into memory only to list its report ids.
                // The same file is read again in deployReportFromFile, because the set of ids to
                // update is known only after every archive has been scanned.
                for (File file : filesList) {
                    try {
                        fis = new FileInputStream(file);
                        byte[] zipBytes = IOUtils.toByteArray(fis);

                        //Collect ids of the reports contained in the archive
                        reportIdsFromZip.addAll(thesisReportWorker.getReportIdsFromZip(zipBytes));
                    } catch (IOException e) {
                        throw new RuntimeException("IO exception while reading file " + file.getPath(), e);
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                }

                // loadReportsFromDBByIds fills idsToUpdate as a side effect. It adds stored
                // reports whose overwriteByInit flag is not false, plus ids found in archives but
                // absent from the database.
                Transaction tx = persistence.createTransaction();
                List<Report> reportsFromDB;
                try {
                    reportsFromDB = loadReportsFromDBByIds(reportIdsFromZip, idsToUpdate);
                    tx.commit();
                } finally {
                    tx.end();
                }

                // Second pass. An IOException on any archive stops the whole deployment, but
                // archives already processed have committed in their own transactions.
                for (File file : filesList) {
                    try {
                        deployReportFromFile(file, idsToUpdate, reportsFromDB, sb);
                    } catch (IOException e) {
                        throw new RuntimeException("IO exception while deploying report from file " + file.getPath(), e);
                    }
                }

                // Third pass. Ids in idsToUpdate that were not in reportsFromDB are reports the
                // archives just created. Setting their overwriteByInit to true makes
                // BooleanUtils.isNotFalse in loadReportsFromDBByIds select them again on the next
                // run.
                tx = persistence.getTransaction();
                try {
                    EntityManager em = persistence.getEntityManager();

                    for (UUID reportId : idsToUpdate) {
                        // Example: archives hold A and C, and only A was stored before. Then C is
                        // in idsToUpdate but not in reportsFromDB, so only C is flagged here.
                        if (!findReportById(reportsFromDB, reportId)) {
                            TsReport report = em.find(TsReport.class, reportId);
                            if (report != null) {
                                report.setOverwriteByInit(true);
                                em.merge(report);
                            }
                        }
                    }
                    tx.commit();
                } finally {
                    tx.end();
                }
            }

            return sb.toString();
        } finally {
            authentication.end();
        }
    }

    /**
     * Imports one archive inside its own transaction. Only reports whose id is in idsToUpdate are
     * imported, and reports that already existed keep the roles loaded from the database.
     */
    protected void deployReportFromFile(File file, Set<UUID> idsToUpdate, List<Report> reportsFromDB, StringBuilder resultSb) throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            byte[] zipBytes = IOUtils.toByteArray(fis);

            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                // Keep only the reports of the archive whose ids are marked for update
                byte[] reportForUpdate = thesisReportWorker.filter(zipBytes, input -> input != null && idsToUpdate.contains(input.getId()));

                // Merge report by id from archive to report from DB
                if (reportForUpdate.length > 0) {
                    // Imported reports that had no stored counterpart are not touched by the loop
                    // below; they are kept as importReports returned them.
                    Collection<Report> reports = reportingApi.importReports(reportForUpdate);
                    for (Report reportFromDB : reportsFromDB) {
                        for (Report reportFromTemplate : reports) {
                            if (reportFromDB.getId().equals(reportFromTemplate.getId())) {
                                // Roles are copied from the stored version, and the XML is rebuilt
                                // afterwards so it carries the copied roles, because
                                // convertToReport reads roles back from that XML on the next load.
                                // Example: stored A has role R1 and archive A has none; after the
                                // merge, A has R1 in both its roles and its XML.
                                reportFromTemplate.setRoles(reportFromDB.getRoles());
                                reportFromTemplate.setXml(reportingApi.convertToString(reportFromTemplate));
                                em.merge(reportFromTemplate);
                                break;
                            }
                        }
                    }
                    // Written only when the filtered archive was non-empty, so archives whose
                    // reports were all kept as-is produce no line.
                    resultSb.append("Loaded: ").append(file.getName()).append("\n");
                }
                tx.commit();
            } finally {
                tx.end();
            }
        } finally {
            IOUtils.closeQuietly(fis);
        }
    }

    @Override
    public String deployAppFolders() {
        // Each *.xml file in the configured folder is handed whole to XmlFolderDeployer. The
        // result text has one "processed" line per file; a missing folder throws
        // IllegalArgumentException.
        StringBuilder resultMessage = new StringBuilder();
        String foldersDirPath = configuration.getConfig(DeploymentConfig.class).getAppFoldersDir();
        File foldersDir = new File(foldersDirPath);
        if (foldersDir.exists()) {
            // The filter is case-sensitive, so ".XML" files are ignored. Sorting by path sets the
            // deploy order, e.g. "01-docs.xml" before "02-tasks.xml". If the path exists but is a
            // plain file, listFiles returns null and requireNonNull throws.
            File[] folderDescriptors = foldersDir.listFiles((dir, name) -> name.endsWith(".xml"));
            Arrays.sort(Objects.requireNonNull(folderDescriptors));

            for (File folderDescriptor : folderDescriptors) {
                FileInputStream fis = null;
                try {
                    // Authentication is opened and closed around each file. The first failing file
                    // throws and stops the loop, while files before it stay deployed.
                    authentication.begin();

                    fis = new FileInputStream(folderDescriptor);
                    String xmlContent = IOUtils.toString(fis);
                    folderDeployer.deploy(xmlContent);
                    resultMessage.append("File ").append(folderDescriptor.getName()).append(" processed\n");
                } catch (IOException e) {
                    throw new RuntimeException("Error while deploying app folders from file " + folderDescriptor.getPath(), e);
                } finally {
                    IOUtils.closeQuietly(fis);
                    authentication.end();
                }
            }
        } else {
            throw new IllegalArgumentException("Folders dir " + foldersDirPath + " not found");
        }
        return resultMessage.toString();
    }

    @Override
    public String deployStandardImport() {
        // Templates are deployed before scripts, each in its own transaction; the two status
        // messages are joined with a newline.
        return deployImporterTemplates() + "\n" + deployImporterScripts();
    }

    @Override
    public String deployDocSearchFolders() {
        try {
            authentication.begin();

            // All seven search folders are created or updated in one transaction, so they commit
            // together. Each parent folder is stored before its children, which receive the parent
            // object as their last argument.
            Transaction tx = persistence.getTransaction();
            try {
                Folder allMyDocsFolder = createOrUpdateSearchFolder("SearchFolder_doc.docs",
                        "[df$SimpleDoc.browse].genericFilter", getCreatedMeFolderXML("doc"), "df$SimpleDoc", 2, null);

                // The "my documents" folder is the parent of the endorsement, approval and
                // acquaintance folders below; contracts get their own parent at the contract
                // block.
                storeEntity(allMyDocsFolder);

                storeEntity(createOrUpdateSearchFolder("SearchFolder_doc.endorsementMe",
                        "[df$SimpleDoc.browse].genericFilter", getEndorsementMeFolderXML("doc"), "df$SimpleDoc", 1, allMyDocsFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_doc.approvedMe",
                        "[df$SimpleDoc.browse].genericFilter", getApprovedMeFolderXML("doc"), "df$SimpleDoc", 2, allMyDocsFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_doc.afterAcquaintance",
                        "[df$SimpleDoc.browse].genericFilter", getAfterAcquaintanceFolderXML(), "df$SimpleDoc", 4, allMyDocsFolder));

                Folder allMyContractsFolder = createOrUpdateSearchFolder("SearchFolder_contract.contracts",
                        "[df$Contract.browse].genericFilter", getCreatedMeFolderXML("contract"), "df$Contract", 3, null);

                storeEntity(allMyContractsFolder);

                storeEntity(createOrUpdateSearchFolder("SearchFolder_contract.endorsementMe",
                        "[df$Contract.browse].genericFilter", getEndorsementMeFolderXML("contract"), "df$Contract", 1, allMyContractsFolder));

                storeEntity(createOrUpdateSearchFolder("SearchFolder_contract.approvedMe",
                        "[df$Contract.browse].genericFilter", getApprovedMeFolderXML("contract"), "df$Contract", 2, allMyContractsFolder));

                tx.commit();
            } finally {
                tx.end();
            }
            return "Search folders successfully created";
        } finally {
            authentication.end();
        }
    }

    /**
     * Any type other than "doc" selects the contract names. The left join keeps cards with no
     * assignments, so a card matches when the session user is its substituted creator or holds any
     * assignment on it.
     */
    protected String getCreatedMeFolderXML(String type) {
        String name = "doc".equals(type) ? "myCreatedDocs" : "myCreatedContracts";
        // String.format receives no arguments, so the text comes back unchanged as long as it
        // holds no percent sign; a literal % added here would have to be written as %%.
        return String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"" + name + "\" caption=\"msg://" + name + "\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" join=\"left join {E}.assignments a\">" +
                "{E}.substitutedCreator.id = :session$userId or a.user.id = :session$userId \n" +
                "      <param name=\"component$genericFilter.createdMeDocs43662\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>"
        );
    }

    /**
     * The inner join limits matches to cards where the session user has an assignment named
     * 'Endorsement' with outcome 'Ok'. The condition name and caption key differ between the doc
     * and contract variants.
     */
    protected String getEndorsementMeFolderXML(String type) {
        String name = "doc".equals(type) ? "myEndorsementDocs" : "myEndorsementContracts";
        return String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"" + name + "\" caption=\"msg://" + name + "\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" join=\"join {E}.assignments a\">" +
                "a.user.id = :session$userId and a.name = 'Endorsement' and a.outcome = 'Ok' \n" +
                "      <param name=\"component$genericFilter.endorsementMeDocs43661\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>"
        );
    }

    /**
     * Used only for simple documents; it matches cards where the session user finished an
     * 'Acquaintance' assignment with outcome 'Ok'.
     */
    protected String getAfterAcquaintanceFolderXML() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"myAcquaintanceDocs\" caption=\"msg://myAcquaintanceDocs\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" join=\"join {E}.assignments a\">" +
                "a.user.id = :session$userId and a.name = 'Acquaintance' and a.outcome = 'Ok' \n" +
                "      <param name=\"component$genericFilter.acquaintanceMeDocs53001\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>";
    }

    /**
     * Same shape as the endorsement filter, but it matches finished 'Approval' assignments with
     * outcome 'Ok'.
     */
    protected String getApprovedMeFolderXML(String type) {
        String name = "doc".equals(type) ? "myApprovedDocs" : "myApprovedContracts";
        return String.format(
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<filter>\n" +
                "  <and>\n" +
                "    <c name=\"" + name + "\" caption=\"msg://" + name + "\" unary=\"true\" hidden=\"true\" type=\"CUSTOM\" join=\"join {E}.assignments a\">" +
                "a.user.id = :session$userId and a.name = 'Approval' and a.outcome = 'Ok' \n" +
                "      <param name=\"component$genericFilter.approvedMeDocs70162\">true</param>\n" +
                "    </c>\n" +
                "  </and>\n" +
                "</filter>"
        );
    }

    protected String deployImporterTemplates() {
        // The transaction is opened before authentication begins, and the finally block ends both.
        // Any IOException or FileStorageException is rethrown unchecked before commit, so none of
        // the descriptors persisted in this call are committed.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            authentication.begin();

            try {
                // Holds space-separated resource directories. Each directory must contain
                // templateList.txt, which lists one template per line.
                String importerTemplateDirs = AppContext.getProperty("thesis.importerTemplateDirs");
                if (!StringUtils.isBlank(importerTemplateDirs)) {
                    // String.split on a single space yields empty tokens for repeated spaces, and
                    // the isEmpty check below skips them.
                    for (String importTemplateDir : importerTemplateDirs.split(" ")) {
                        if (!StringUtils.isEmpty(importTemplateDir)) {
                            InputStream is = AppBeans.get(Resources.class).getResourceAsStream(importTemplateDir + "/templateList.txt");
                            String templates = IOUtils.toString(is);
                            IOUtils.closeQuietly(is);
                            // StringUtils.split treats each of '\r' and '\n' as a separator and
                            // drops empty tokens, so LF and CRLF files both work and blank lines
                            // are skipped.
                            String[] templateList = StringUtils.split(templates, "\r\n");

                            for (String template : templateList) {
                                // The first field is the resource file name, and the third field
                                // names the ImportDataType that gets this file as its pattern.
                                // Example: "orgs.xls;x;Organizations" stores orgs.xls and links it
                                // to the type named Organizations; a line with only a file name
                                // stores the file without linking it.
                                String[] templateNameList = StringUtils.split(template, ";");
                                InputStream templateStream = AppBeans.get(Resources.class)
                                        .getResourceAsStream(importTemplateDir + "/" + templateNameList[0]);
                                // create and save FileDescriptor
                                FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
                                fileDescriptor.setCreateDate(timeSource.currentTimestamp());
                                String extension = getExtension(templateNameList[0]);
                                fileDescriptor.setExtension(extension);
                                fileDescriptor.setName(templateNameList[0]);
                                byte[] bytes = IOUtils.toByteArray(templateStream);
                                fileDescriptor.setSize((long) bytes.length);
                                em.persist(fileDescriptor);
                                IOUtils.closeQuietly(templateStream);
                                // if fileDescriptor refers to pattern file set patternFile field for corresponding ImportDataType
                                if (templateNameList.length > 1) {
                                    // The ImportDataType is looked up in the current transaction,
                                    // so setting its pattern file is saved when this transaction
                                    // commits.
                                    ImportDataType importDataType = getImportDataTypeByName(templateNameList[2]);
                                    importDataType.setPatternFile(fileDescriptor);
                                    em.persist(fileDescriptor);
                                }

                                // save file to FileStorage
                                FileStorageAPI fs = (FileStorageAPI) AppBeans.get("cuba_FileStorage");
                                // The file content is written to file storage under the descriptor
                                // just persisted. The descriptor's size was taken from the same
                                // byte array.
                                fs.saveFile(fileDescriptor, bytes);
                            }
                        }
                    }
                }
            } catch (IOException | FileStorageException e) {
                throw new RuntimeException("Error while deploying importer templates", e);
            }

            tx.commit();
            return "Import templates were successfully deployed.";
        } finally {
            tx.end();
            authentication.end();
        }
    }

    protected String deployImporterScripts() {
        // Mirrors deployImporterTemplates, but reads scriptList.txt from the directories in
        // thesis.importerScriptDirs and links each file to its ImportDataType as the script file.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            authentication.begin();

            try {
                String importerScriptDirs = AppContext.getProperty("thesis.importerScriptDirs");
                if (!StringUtils.isBlank(importerScriptDirs)) {
                    for (String importScriptDir : importerScriptDirs.split(" ")) {
                        if (!StringUtils.isEmpty(importScriptDir)) {
                            InputStream is = AppBeans.get(Resources.class).getResourceAsStream(importScriptDir + "/scriptList.txt");
                            String templates = IOUtils.toString(is);
                            IOUtils.closeQuietly(is);
                            String[] templateList = StringUtils.split(templates, "\r\n");

                            for (String template : templateList) {
                                String[] templateNameList = StringUtils.split(template, ";");
                                InputStream templateStream = AppBeans.get(Resources.class)
                                        .getResourceAsStream(importScriptDir + "/" + templateNameList[0]);
                                // create and save FileDescriptor
                                FileDescriptor fileDescriptor = metadata.create(FileDescriptor.class);
                                fileDescriptor.setCreateDate(timeSource.currentTimestamp());
                                String extension = getExtension(templateNameList[0]);
                                fileDescriptor.setExtension(extension);
                                fileDescriptor.setName(templateNameList[0]);
                                byte[] bytes = IOUtils.toByteArray(templateStream);
                                fileDescriptor.setSize((long) bytes.length);
                                em.persist(fileDescriptor);
                                IOUtils.closeQuietly(templateStream);
                                // if fileDescriptor refers to script file set scriptFile field for corresponding ImportDataType
                                if (templateNameList.length > 1) {
                                    // The third field of the line names the ImportDataType; the
                                    // second field is not used.
                                    ImportDataType importDataType = getImportDataTypeByName(templateNameList[2]);
                                    importDataType.setScriptFile(fileDescriptor);
                                }

                                // save file to FileStorage
                                FileStorageAPI fs = (FileStorageAPI) AppBeans.get("cuba_FileStorage");
                                fs.saveFile(fileDescriptor, bytes);
                            }
                        }
                    }
                }
            } catch (IOException | FileStorageException e) {
                throw new RuntimeException("Error while deploying importer templates", e);
            }

            tx.commit();
            return "Import scripts were successfully deployed.";
        } finally {
            tx.end();
            authentication.end();
        }
    }

    protected String getExtension(String fileName) {
        // Takes the text after the last dot, capped at 19 characters. Example: "report.tar.gz"
        // gives "gz", a name with no dot gives "", and "name." gives "" because the substring
        // starts past the end.
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex > -1) {
            return StringUtils.substring(fileName, dotIndex + 1, dotIndex + 20);
        }
        return "";
    }

    protected ImportDataType getImportDataTypeByName(String name) {
        EntityManager em = persistence.getEntityManager();
        // Needs an active transaction, because it uses the current entity manager; both callers
        // run it inside their own transaction.
        TypedQuery<ImportDataType> q = em.createQuery(
                "select i from df$ImportDataType i "
                        + "   where i.name = :name",
                ImportDataType.class);
        q.setParameter("name", name);
        q.setView(viewRepository.getView(ImportDataType.class, "edit"));
        // getFirstResult takes a single row, so if several ImportDataType rows share a name, which
        // one is linked depends on the order the query returns.
        return q.getFirstResult();
    }

    protected void createAppContextListener() {
        // The callbacks run after startup, when injected beans are available. Two workflow
        // listeners are registered first, and then the first-init check and department ACL
        // initialization run in that order. The first listener clears resolution-created card info
        // for the card it receives, in a fresh transaction that it commits itself.
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                // Adding "WfEngineAPI.Listener" for clearing information about resolution created cards
                wfEngineAPI.addListener(card -> {
                    Transaction tx = persistence.createTransaction();
                    try {
                        resolutionWorker.clearResolutionCreatedCardInfo(card);
                        tx.commit();
                    } finally {
                        tx.end();
                    }
                });
                // a card made from a resolution (its task) ends its process: the resolutions waiting for it go on
                wfEngineAPI.addListener(new WfEngineAPI.TaskFinishedListener() {
                    @Override
                    public void onTaskFinished(Card subCard) {
                        // This listener opens no transaction of its own; it works inside whatever
                        // transaction is active when the engine reports the finished task. Only
                        // active waiting records for this sub-card are selected.
                        for (ResolutionWaitingComplete waiting : persistence.getEntityManager().createQuery(
                                "select w from df$ResolutionWaitingComplete w where w.subCard.id = :card and w.active = true",
                                ResolutionWaitingComplete.class).setParameter("card", subCard.getId()).getResultList()) {
                            // Deactivating the waiting record keeps a second finish of the same
                            // sub-card from finishing the parent resolution again.
                            resolutionWorker.finishResolution(waiting.getParentCard());
                            waiting.setActive(false);
                        }
                    }
                });

                // Runs before the ACL initialization below. checkForFirstInit catches its own
                // exceptions, so a failed init does not stop the department ACL setup.
                checkForFirstInit();
                //Initialize departments ACL on application start
                cardAclManagerAPI.initAllUserDepartments();
            }

            @Override
            public void applicationStopped() {

            }

        });
    }

    protected void checkForFirstInit() {
        authentication.begin();
        Transaction tx = persistence.createTransaction();
        try {
            // The flag is read in a separate short transaction. A missing row gives null, which is
            // treated like "true", so a database without the flag is initialized on first start.
            String initDefaultInFirstStart =
                    persistence.createTransaction().execute((Transaction.Callable<String>) entityManager ->
                            entityManager.createQuery(
                                    "select c.value from sys$Config c " +
                                            "   where c.name = 'thesis.initDefaultInFirstStart'",
                                    String.class
                            ).getFirstResult()
                    );
            EntityManager em = persistence.getEntityManager();
            // Init runs only when the flag is absent or exactly "true" and the edition property
            // parses to a number above 1. Example: flag null and edition "2" runs init and then
            // inserts the flag as "false"; edition "1" or blank skips it, and a non-numeric
            // edition throws NumberFormatException, which is caught and logged below.
            if (initDefaultInFirstStart == null || Boolean.TRUE.toString().equals(initDefaultInFirstStart)) {
                String edition = AppContext.getProperty("thesis.initDefaultEdition");
                if (StringUtils.isNotBlank(edition) && Integer.parseInt(edition) > 1) {
                    // The flag is written only after doFirstInit returns normally. If the init
                    // throws, the flag keeps its old value and the next start tries again.
                    doFirstInit();
                    // A missing row is inserted and an existing row is updated with a bulk query.
                    // Either way the value becomes "false", so later starts skip the init.
                    if (initDefaultInFirstStart == null) {
                        Config config = metadata.create(Config.class);
                        config.setName("thesis.initDefaultInFirstStart");
                        config.setValue("false");
                        em.persist(config);
                        tx.commit();
                    } else {
                        // The bulk update writes straight to the table; the outer transaction is
                        // committed right after it.
                        em.createQuery("update sys$Config c set c.value='false' " +
                                "where c.name='thesis.initDefaultInFirstStart'", Config.class)
                                .executeUpdate();
                        tx.commit();
                    }
                    // Runs after the commit and opens its own transaction, so the doc kinds it
                    // reads include anything the init created.
                    initDefaultDocTypeReport();
                }
            }
            // Refreshed on every start, whether or not the init ran.
            cacheUpdater.refreshCaches();
        } catch (Exception e) {
            // Any exception, including one thrown by initDefault, is only logged, so application
            // startup continues.
            log.error("Exception during 'initDefault' execution", e);
        } finally {
            authentication.end();
            tx.end();
        }
    }

    protected void doFirstInit() {
        // The calendar exception-days script runs before initDefault, using the DBMS-specific
        // script folder.
        createWorkCalendarExceptionDays();

        // initDefault returns a status string instead of throwing when the password check fails,
        // and that string is ignored here. The full-text reindex runs either way.
        this.initDefault("init");
        ftsManager.reindexAll();
    }

    protected void createWorkCalendarExceptionDays() {
        // Resolved against the folder for the current cuba.dbmsType; see getInitGroovyScriptPath.
        executeGroovyScript(getInitGroovyScriptPath("01-10-createWorkCalendarExceptionDays.groovy"));
    }

    @Override
    public String deployEndorsementProcess() {
        // The engine bean is looked up by name on each call. The process is deployed by the key
        // "endorsement", while the state cleanup uses the process code "Endorsement".
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("endorsement");

        // After deployment, these states are removed from the Endorsement process through
        // procStateDeployTools. The two EDM states below are removed only when legal doc
        // integration is licensed.
        procStateDeployTools.deleteProcStates("Endorsement", Arrays.asList("Started",
                "SwitchToActivity",
                "SwitchToApproval",
                "CreateVersion",
                "ApprovalSwitchToRegistration",
                "EndorsementSwitchToRegistration",
                "SwitchToEdmOperatorConfirmationWaiting",
                "SwitchToRecipientReceiptWaiting",
                "ResponseSignatureOutcomeSwitch"));

        // legal doc setup for the endorsement process
        legalDocInitializer.initEndorsementLegalDoc();

        // remove old states
        if (licensingAPI.getLegalDocIntegrationEnabled()) {
            procStateDeployTools.deleteProcStates("Endorsement", Arrays.asList(
                    "SwitchToResponseSignatureWaiting",
                    "SwitchToEdmSending"));
        }

        return result;
    }

    @Override
    public String deployProtocolEndorsementProcess() {
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("protocolEndorsement");

        // The same four states are removed as for AgendaEndorsement, but here from the
        // ProtocolEndorsement process.
        procStateDeployTools.deleteProcStates("ProtocolEndorsement", Arrays.asList("Started",
                "SwitchToActivity",
                "SwitchToApproval",
                "CreateVersion"));

        return result;
    }

    @Override
    public String deployAgendaEndorsementProcess() {
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("agendaEndorsement");

        procStateDeployTools.deleteProcStates("AgendaEndorsement", Arrays.asList("Started",
                "SwitchToActivity",
                "SwitchToApproval",
                "CreateVersion"));

        return result;
    }

    @Override
    public String deployResoltionProcess() {
        // Unlike the other process deployers, this one calls the wfEngineMBean field directly
        // instead of looking up the bean by name.
        String result = wfEngineMBean.deployProcess("resolution");

        procStateDeployTools.deleteProcStates("Resolution", Arrays.asList("ResolutionProcessingDecision",
                "Started",
                "ClearCreatedCardInfo",
                "ClearCreatedCardInfoProcessing"));

        return result;
    }

    @Override
    public String deployRegistrationProcess() {
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("registration");

        // Only the "Started" state is removed for the Registration, Acquaintance and
        // DocumentPreparation processes.
        procStateDeployTools.deleteProcStates("Registration", Collections.singletonList("Started"));

        return result;
    }

    @Override
    public String deployAcquaintanceProcess() {
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("acquaintance");

        procStateDeployTools.deleteProcStates("Acquaintance", Collections.singletonList("Started"));

        return result;
    }

    @Override
    public String deployDocumentPreparationProcess() {
        WfEngineMBean wfe = (WfEngineMBean) AppBeans.get("workflow_WfEngineMBean");
        String result = wfe.deployProcess("documentPreparation");

        procStateDeployTools.deleteProcStates("DocumentPreparation", Collections.singletonList("Started"));

        return result;
    }

    @Override
    public String initLogging() {
        StringBuilder resultMessage = new StringBuilder();
        try {
            authentication.begin();

            resultMessage.append(loggedEntitiesDeployer.initLogging());
        } finally {
            authentication.end();
        }
        // The success text is returned even when the deployer adds nothing; the logged entity list
        // follows the colon.
        return "Records to sec_logged_entity and sec_logged_attr successfully added.\nLogged entities:" + resultMessage;
    }

    @Override
    public String createSysFilters() {
        // Needs no authentication block here; the work and its result text come from
        // FilterDeploymentTools.
        return filterDeploymentTools.deployFilters();
    }

    @Override
    public String initDefault(String password) {
        // The password is hashed as an MD5 hex string and compared with initDefaultPassword. A
        // null or wrong password returns "Error password" without running any step.
        if (password == null || !initDefaultPassword.equals(DigestUtils.md5Hex(password))) {
            return "Error password";
        }

        try {
            log.info("initDefault");
            // Groovy scripts from the beforeProcess folder run first, ahead of any process
            // deployment. The matching after-process scripts run only after the SQL init script
            // below.
            executeBeforeProcessGroovyInitScripts();

            // Legal doc card types, references and attachment types are set up before the legal
            // doc processes and the endorsement process are deployed.
            legalDocInitializer.initLegalDocCardType();
            legalDocInitializer.initLegalDocReferences();
            legalDocInitializer.initLegalDocAttachmentTypes();
            // deploy legal doc processes
            legalDocInitializer.deployEdmReceivingProcess();
            legalDocInitializer.deployEdmPackageReceivingProcess();

            voiceControlInitializer.initStandardComplexCommands();
            // The processes are deployed before the search folders, statistics, filters and
            // logging, and before the migrations near the end that use the latest process
            // versions.
            deployEndorsementProcess();
            deployProtocolEndorsementProcess();
            deployAgendaEndorsementProcess();
            deployResoltionProcess();
            deployRegistrationProcess();
            deployAcquaintanceProcess();
            deployDocumentPreparationProcess();
            deployDocSearchFolders();
            deployEntityStatistics();
            createSysFilters();
            initLogging();
            //region taskman
            if (taskmanDeployerMBean != null) {
                // The same password is passed on. Any taskman reply other than its exact success
                // string is returned as is, which skips every later step; steps already run stay
                // applied.
                String message = taskmanDeployerMBean.initDefault(password);
                if (!"Init default successfully created".equals(message)) {
                    return message;
                }
            }
            //endregion
            deployAppFolders();
            // App folders, reports and the docflow SQL script all run after the processes and
            // taskman setup. Each opens its own authentication block.
            deployReports();
            executeSqlScript(getInitDbFile("01-10-initDefaultDocflow.sql"));

            // Runs after the SQL init script, so these scripts see the data that script created.
            executeAfterProcessGroovyInitScripts();
            updateOfficeFilesDisplayedNames();
            deployStandardImport();
            reindexEntities();
            // Each process is migrated separately, after its latest definition has been deployed
            // above.
            migrateToLastProcessVersion("TaskManagement");
            migrateToLastProcessVersion("Endorsement");
            migrateToLastProcessVersion("AgendaEndorsement");
            migrateToLastProcessVersion("ProtocolEndorsement");
            migrateToLastProcessVersion("Registration");
            migrateToLastProcessVersion("Acquaintance");
            migrateToLastProcessVersion("Resolution");

            // The last three steps add missing mail activity infos, create the scheduled tasks
            // without resetting them, and initialize mobile settings. An exception at any step is
            // logged and rethrown, so later steps are skipped.
            initDefaultMailActivityInfos();
            initScheduledTasks();
            initMobileRestSettings();
        } catch (Exception e) {
            log.error("Excepton during 'initDefault' execution", e);
            throw e;
        }
        return "Init default successfully created";
    }

    protected void initDefaultMailActivityInfos() {
        authentication.begin();
        try {
            // Runs in one transaction over every process loaded with the "proc-edit" view.
            persistence.createTransaction().execute((Transaction.Runnable) em -> {
                List<TsProc> procs = em
                        .createQuery("select p from ts$Proc p", TsProc.class)
                        .setViewName("proc-edit")
                        .getResultList();

                if (procs != null) {
                    for (TsProc proc : procs) {
                        // The activity names a process already has are collected first, so that
                        // reruns do not duplicate infos.
                        List<String> existingInfoActivityNames = Lists.newArrayList();
                        List<MailActivityInfo> mailActivityInfos = proc.getMailActivityInfos();
                        if (CollectionUtils.isNotEmpty(mailActivityInfos)) {
                            for (MailActivityInfo info : mailActivityInfos) {
                                existingInfoActivityNames.add(info.getActivityName());
                            }
                        }

                        // Only defaults whose activity name is not yet present are persisted.
                        // Example: a process with an info for "Start", and defaults for "Start"
                        // and "Finish", gets only the "Finish" info.
                        List<MailActivityInfo> defaultMailActivityInfos = mailActivityWorker.initDefaultMailActivityInfos(proc);
                        for (MailActivityInfo defaultMailActivityInfo : defaultMailActivityInfos) {
                            if (!existingInfoActivityNames.contains(defaultMailActivityInfo.getActivityName())) {
                                em.persist(defaultMailActivityInfo);
                            }
                        }
                    }
                }
            });
        } finally {
            authentication.end();
        }
    }

    protected void reindexEntities() {
        try {
            authentication.begin();
            // Uses the effective meta class names, so if OfficeFile or Organization is replaced by
            // an extended entity, the extended entity is reindexed.
            ftsManager.reindexEntity(metadata.getExtendedEntities().getEffectiveMetaClass(OfficeFile.class).getName());
            ftsManager.reindexEntity(metadata.getExtendedEntities().getEffectiveMetaClass(Organization.class).getName());
        } finally {
            authentication.end();
        }
    }

    /**
     * Imports the standard designs listed in designList.txt.
     */
    @Override
    public String loadDesigns() {
        try {
            // There is one package path. Each path must contain designList.txt, a comma-separated
            // list of design file names in the same package.
            String[] designsPaths = new String[]{"com/telsaria/thesis/core/design"};
            for (String path : designsPaths) {
                try (InputStream is = AppBeans.get(Resources.class).getResourceAsStream(path + "/designList.txt")) {
                    // Names are not trimmed, so the list must have no spaces around commas, or the
                    // resource lookup fails. Any failure, including a missing list, is caught
                    // below.
                    String[] designs = StringUtils.split(IOUtils.toString(is), ",");
                    if (designs != null) {
                        for (String name : designs) {
                            try (InputStream reportStream = AppBeans.get(Resources.class).getResourceAsStream(path + "/" + name)) {
                                byte[] array = IOUtils.toByteArray(reportStream);
                                // Each design is imported as raw bytes through designerWorkerAPI
                                // in list order.
                                if (array != null) {
                                    designerWorkerAPI.importDesign(array);
                                }
                            }
                        }
                    }
                }
            }
            return "Init default successfully created";
        } catch (Exception e) {
            // Errors are returned as a stack trace string instead of being thrown, so callers must
            // check the returned text.
            return ExceptionUtils.getStackTrace(e);
        }
    }

    @Override
    public String generateSamples(String pathFile, boolean isTask, String maxCard) {
        try {
            // The inner finally ends authentication even when generation fails, and the outer
            // catch then turns the failure into a stack trace string.
            authentication.begin();
            try {
                generateSamplesTools.generateSamples(pathFile, isTask, maxCard);
            } finally {
                authentication.end();
            }
            return "Generate Samples successfully";
        } catch (Exception ex) {
            // This method never throws; both success and failure are reported only through the
            // returned string.
            return ExceptionUtils.getStackTrace(ex);
        }
    }

    @Override
    @Authenticated
    public String reassignAssignment(String cardId, String procRoleCode, String srcUserLogin, String dstUserLogin) {
        // Every early return below leaves the transaction uncommitted, so nothing changes. The
        // finally block still ends the transaction and refreshes the caches.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            User srcUser = getUserByLogin(srcUserLogin);
            if (srcUser == null) {
                return "User with login " + srcUserLogin + " not found";
            }

            User dstUser = getUserByLogin(dstUserLogin);
            if (dstUser == null) {
                return "User with login " + dstUserLogin + " not found";
            }

            // Only unfinished assignments of the source user on this card are considered, and the
            // first one is used. cardId must be a valid UUID string, or fromString throws.
            Assignment assignment = em.createQuery(
                    "select a from wf$Assignment a join fetch a.proc " +
                            "   where a.card.id = :cardId " +
                            "   and a.user.id = :user " +
                            "   and a.finished is null",
                    Assignment.class)
                    .setParameter("cardId", UuidProvider.fromString(cardId))
                    .setParameter("user", srcUser)
                    .getFirstResult();
            if (assignment == null) {
                return "Active assignments not found";
            }

            // The card role must belong to the same process as the assignment found above, have
            // the given role code, and belong to the source user.
            CardRole cardRole = em.createQuery(
                    "select cr from wf$CardRole cr join cr.procRole pr " +
                            "   where cr.card.id = :cardId " +
                            "   and pr.proc.id = :proc " +
                            "   and pr.code = :procRoleCode " +
                            "   and cr.user.id = :user",
                    CardRole.class)
                    .setParameter("cardId", UuidProvider.fromString(cardId))
                    .setParameter("proc", assignment.getProc())
                    .setParameter("procRoleCode", procRoleCode)
                    .setParameter("user", srcUser)
                    .getFirstResult();
            if (cardRole == null) {
                return "CardRole " + procRoleCode + " not found";
            }

            // The assignment and the card role are both moved to the target user in the same
            // commit, so they stay consistent.
            assignment.setUser(dstUser);
            cardRole.setUser(dstUser);
            tx.commit();
        } finally {
            tx.end();
            cacheUpdater.refreshCaches();
        }
        return "Assignment successfully reassigned from user " + srcUserLogin + " to user " + dstUserLogin;
    }

    @Override
    public String initScheduledTasks() {
        // Passes reset=false into initScheduledTask for every task; resetScheduledTasks passes
        // true.
        return createScheduledTasks(false);
    }

    @Override
    public String resetScheduledTasks() {
        return createScheduledTasks(true);
    }

    protected String createScheduledTasks(boolean reset) {
        try {
            // Each initScheduledTask call names a bean and method. The string after the method
            // name is usually a property read from AppContext. Where null fills the third
            // position, that property moves to the fourth.
            authentication.begin();

            //user substitutions
            initScheduledTask("thesis_userSubstitutionManager", "notifyAboutExpiredSubstitutions",
                    AppContext.getProperty("scheduling.thesis_userSubstitutionManager.cron"), true, reset);
            //full-text search
            initScheduledTask("cuba_FtsManager", "reindexNextBatch",
                    AppContext.getProperty("scheduling.cuba_FtsManager.reindexNextBatch.cron"), true, reset);
            //emailer
            initScheduledTask("cuba_Emailer", "processQueuedEmails",
                    AppContext.getProperty("cuba.email.async.schedulerCron"), true, reset);
            //push notifications
            initScheduledTask("ts_PushNotificationManagerAPI", "processQueuedNotifications",
                    AppContext.getProperty("thesis.push.async.schedulerCron"), true, reset);
            //sms
            initScheduledTask("workflow_SmsManager", "queueSmsToSend",
                    AppContext.getProperty("workflow.sms.async.schedulerCron"), true, reset);
            //wf timers
            initScheduledTask("workflow_TimerManager", "processTimers",
                    AppContext.getProperty("scheduling.workflow_TimerManager.processTimers"), true, reset);
            //taskman reminders
            initScheduledTask("tm_TaskScheduler", "notifyByReminders",
                    AppContext.getProperty("scheduling.tm_TaskScheduler.notifyByReminders"), true, reset);
            //taskman schedule
            initScheduledTask("tm_ScheduleTaskManager", "processTriggersByScheduler",
                    AppContext.getProperty("scheduling.tm_ScheduleTaskManager.processTriggersByScheduler"), true, reset);
            //doc notifications
            initScheduledTask("df_DocScheduler", "checkOverdueDocsByScheduler",
                    AppContext.getProperty("scheduling.df_DocScheduler.checkOverdueDocsByScheduler"), true, reset);
            //contract liability notifications
            initScheduledTask("df_DocScheduler", "notifyUsersAboutContractLiability",
                    AppContext.getProperty("scheduling.df_DocScheduler.notifyUsersAboutContractLiability"), true, reset);
            //clear card of created resolutions
            initScheduledTask("df_DocScheduler", "clearResolutionCreatedCardInfo",
                    AppContext.getProperty("scheduling.df_DocScheduler.clearResolutionCreatedCardInfo"), true, reset);
            //lazy attachment
            initScheduledTask("df_LazyAttachmentScheduler", "checkLazyAttachment",
                    AppContext.getProperty("scheduling.df_LazyAttachmentScheduler.checkLazyAttachment"), true, reset);
            //full-text search
            initScheduledTask("cuba_FtsManager", "processQueue",
                    AppContext.getProperty("scheduling.cuba_FtsManager.processQueue"), true, reset);
            //full-text search
            initScheduledTask("cuba_FtsManager", "optimize",
                    AppContext.getProperty("scheduling.cuba_FtsManager.optimize"), true, reset);
            //service desk mail poller; despite its name the property holds a period in seconds
            initScheduledTask("thesis_ServiceDeskController", "scheduledMailCheck",
                    null,
                    AppContext.getProperty("scheduling.serviceDeskController.mailCheckCron"), true, reset);

            //archive
            initScheduledTask("thesis_OfficeFileTransferLogScheduler", "scheduledCheckTransferLogs",
                    AppContext.getProperty("scheduling.archive.officeFileTransferLogOverdueCron"), true, reset);

            // Preview cache
            initScheduledTask("df_PreviewCache", "eviction",
                    AppContext.getProperty("scheduling.preview.cache.evictionCron"), true, reset);

            // Card comments
            initScheduledTask("thesis_CardCommentWorker", "sendNotifications",
                    null,
                    AppContext.getProperty("scheduling.thesis_CardCommentWorker.period"), true, reset);

            // Overdue cards
            initScheduledTask("ts_OverdueCardsScheduler", "notifyOverdueCardsByScheduler",
                    AppContext.getProperty("scheduling.ts_OverdueCardsScheduler.notifyOverdueCardsByScheduler"),
                    null, true, reset);
            //Delete expired tokens (mobile-services)
            initScheduledTask("thesis_serverTokenStore", "deleteExpiredTokens",
                    AppContext.getProperty("scheduling.thesis.mobile-rest.storage.deleteExpiredTokensCron"),
                    null, true, reset);

            // Update log for mobile client
            initScheduledTask("ts_cardRefPropertyMobileClientUpdateLogManager", "processUpdateTasks",
                    AppContext.getProperty("scheduling.thesis.mobile-rest.processMobileClientCardUpdateLogUpdateTaskCron"),
                    null, true, reset);
            // Job for delete from db filter query results for sessions which is wonnot be active
            initScheduledTask("cuba_QueryResultsManager", "deleteForInactiveSessions",
                    AppContext.getProperty("scheduling.ts_FilterResultsManager.deleteForInactiveSessions"),
                    null, true, reset);
            // Job for delete "out of date" card info
            initScheduledTask("thesis_CardInfoRemove", "removeOldCardInfo",
                    "0 0 23 * * *",
                    null, true, reset);
            //Delete execution history of scheduled tasks
            List<MethodParameterInfo> params = Lists.newArrayList();
            // Method parameters passed to removeExecutionHistory by name and type: "age" with the
            // value 168, and "maxPeriod" with no value.
            params.add(new MethodParameterInfo(String.class.getName(), "age", 168));
            params.add(new MethodParameterInfo(String.class.getName(), "maxPeriod", null));
            initScheduledTask("cuba_SchedulingMBean", "removeExecutionHistory", params,
                    AppContext.getProperty("scheduling.cuba_SchedulingMBean.removeExecutionHistory"),
                    null, true, reset);
            //Actualize entity statistics table by timer
            initScheduledTask("cuba_PersistenceManager", "refreshEntityStatisticsForExistingEntity",
                    AppContext.getProperty("scheduling.thesis.refreshEntityStatistics.cron"), true, reset);

            // These six EDM tasks are created or reset only when legal doc integration is
            // licensed. When it is not, no task for them is touched in either mode.
            if (licensingAPI.getLegalDocIntegrationEnabled()) {
                //EDM
                initScheduledTask("ts_LegalDocIntegrationApi", "processEdmSendingDocs",
                        AppContext.getProperty("scheduling.thesis.legaldoc.processEdmSendingDocsCron"),
                        null, true, reset);

                //EDM
                initScheduledTask("ts_LegalDocIntegrationApi", "processEdmSendingRetryDocs",
                        AppContext.getProperty("scheduling.thesis.legaldoc.processEdmSendingRetryDocsCron"),
                        null, true, reset);

                //EDM
                initScheduledTask("ts_LegalDocIntegrationApi", "processDocsStates",
                        AppContext.getProperty("scheduling.thesis.legaldoc.processDocsStatesCron"),
                        null, true, reset);

                initScheduledTask("ts_LegalDocIntegrationApi", "processIncomeDocsWithResponseSignatures",
                        AppContext.getProperty("scheduling.thesis.legaldoc.processIncomeDocsWithResponseSignaturesCron"),
                        null, true, reset);

                initScheduledTask("ts_LegalDocIntegrationApi", "processDocsPreparation",
                        AppContext.getProperty("scheduling.thesis.legaldoc.processDocsPreparationCron"),
                        null, true, reset);

                initScheduledTask("ts_LegalDocIntegrationApi", "cleanEdmDocumentEvents",
                        AppContext.getProperty("scheduling.thesis.legaldoc.cleanEdmDocumentEventsCron"),
                        null, true, reset);
            }

        } catch (Throwable e) {
            // There is no finally block, so authentication is ended both here on failure and after
            // building the result on success.
            authentication.end();
            throw e;
        }
        String s = reset ? "Scheduled tasks reset" : "Scheduled tasks created";
        authentication.end();
        return s;
    }

    protected User getUserByLogin(String login) {
        // Matches the login exactly. The first row is taken, and callers treat a null result as
        // "not found".
        return persistence.getEntityManager()
                .createQuery("select u from sec$User u " +
                        "   where u.login = :login", User.class)
                .setParameter("login", login)
                .getFirstResult();
    }

    protected void updateOfficeFilesDisplayedNames() {
        try {
            authentication.begin();

            // All office files are loaded with the "edit" view and their displayed names are
            // recomputed from each file's nomenclature. Everything commits in one transaction.
            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                List<OfficeFile> officeFileList = em.createQuery(
                        "select o from df$OfficeFile o",
                        OfficeFile.class)
                        .setView(OfficeFile.class, "edit")
                        .getResultList();
                for (OfficeFile officeFile : officeFileList) {

                    // The worker bean is looked up again for each file; the lookup could be moved
                    // outside the loop without changing the result.
                    OfficeFileWorker officeFileWorker = AppBeans.get(OfficeFileWorker.class);
                    officeFileWorker.updateDisplayedName(officeFile, officeFile.getNomenclature());
                    em.merge(officeFile);
                }
                tx.commit();
            } finally {
                tx.end();
            }
        } finally {
            authentication.end();
        }
    }

    protected List<Report> loadReportsFromDBByIds(List<UUID> idList, Set<UUID> needUpdateSet) {
        // When null is passed, a local set is used, so the caller gets no update ids back.
        if (needUpdateSet == null) {
            needUpdateSet = new HashSet<>();
        }

        List<Report> result = new ArrayList<>();
        if (!idList.isEmpty()) {
            // Example: archive ids are A, B and C, and the database holds A with overwriteByInit
            // null and B with false. A joins the update set because null is not false, B is
            // skipped, and C joins in the loop below because it is missing from the database. The
            // result holds A and B.
            List<TsReport> reports = persistence.getEntityManager().
                    createQuery("select r from ts$Report r " +
                            "   where r.id in :id", TsReport.class).setParameter("id", idList).getResultList();
            for (TsReport report : reports) {
                // Report with field = NULL will be replaced by report template from sorce
                if (BooleanUtils.isNotFalse(report.getOverwriteByInit())) {
                    needUpdateSet.add(report.getId());
                }
                // The returned Report is rebuilt from the stored XML rather than taken from the
                // TsReport entity; deployReportFromFile only reads its id and roles.
                Report reportWithRoles = reportingApi.convertToReport(report.getXml());

                //advanced roles reload
                if (CollectionUtils.isNotEmpty(reportWithRoles.getRoles())) {
                    // Roles parsed from the XML are replaced by sec$Role rows loaded by id with
                    // the "_minimal" view. Roles whose ids no longer exist drop out of the set.
                    List<UUID> ids = new ArrayList<>();
                    for (Role role : reportWithRoles.getRoles()) {
                        ids.add(role.getId());
                    }
                    List<Role> roles = persistence.getEntityManager().createQuery("select r from sec$Role r " +
                            "   where r.id in :ids", Role.class).setParameter("ids", ids).setViewName("_minimal").getResultList();
                    reportWithRoles.setRoles(new HashSet<>(roles));
                }

                result.add(reportWithRoles);
            }

            // Ids present in an archive but not yet stored are always added, so new reports are
            // imported.
            for (UUID id : idList) {
                if (!findReportById(reports, id)) {
                    needUpdateSet.add(id);
                }
            }

        }
        return result;
    }

    /**
     * Linear scan by id. It accepts stored TsReport lists as well as converted Report lists.
     */
    private <T extends Report> boolean findReportById(List<T> reports, UUID id) {
        for (T report : reports) {
            if (report.getId().equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String initDefaultDocTypeReport() {
        // Loads every DocKind and lets DefaultReportsWorker assign default reports in one
        // committed transaction.
        Transaction tx = persistence.createTransaction();

        try {
            authentication.begin();
            EntityManager em = persistence.getEntityManager();
            List<DocKind> docKinds = persistence.getEntityManager().
                    createQuery("select o from df$DocKind o", DocKind.class).getResultList();
            defaultReportsWorker.setDefaultReportsToDocKind(docKinds);

            tx.commit();
        } finally {
            tx.end();
            authentication.end();
        }

        return "Add reports successfully";
    }

    @Override
    public String updateEntitiesToLocale(String locale) {
        try {
            DeploymentConfig deploymentConfig = configuration.getConfig(DeploymentConfig.class);

            String availableLocales = AppContext.getProperty("cuba.availableLocales");
            String reportsDir = deploymentConfig.getReportsDir();

            // The locale must appear in cuba.availableLocales. The check is a substring test, so
            // any property text containing the locale string passes.
            if (StringUtils.isBlank(availableLocales) || !availableLocales.contains(locale)) {
                return messages.formatMessage(getClass(), "invalidLocaleMsg", locale);
            }

            // Runs the SQL script named for the locale, e.g. "01-30-updateRecordsFor_en.sql" for
            // "en".
            executeSqlScript(getInitDbFile(String.format("01-30-updateRecordsFor_%s.sql", locale)));

            // "ru" uses the base reports directory, and other locales add a suffix. Example:
            // "/reports" becomes "/reports_en" for "en".
            if (!"ru".equals(locale)) {
                reportsDir = reportsDir + "_" + locale;
            }

            // Deletes the reports found in the base directory's archives, then deploys from the
            // locale directory and resets the doc-kind default reports. Any exception is logged
            // and returned as a stack trace.
            deleteReports();
            deployReports(reportsDir);
            initDefaultDocTypeReport();

            return "Done";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ExceptionUtils.getStackTrace(e);
        }
    }


    protected void deleteReports() {
        authentication.begin();
        Transaction tx = persistence.createTransaction();

        try {
            // Ids always come from the base reports directory, even when the caller will redeploy
            // from a locale directory.
            List<File> filesList = thesisReportWorker.getReportsArchives(configuration.getConfig(DeploymentConfig.class).getReportsDir());
            List<UUID> reportIdsFromZip = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(filesList)) {
                FileInputStream fis = null;
                for (File file : filesList) {
                    try {
                        fis = new FileInputStream(file);
                        byte[] zipBytes = IOUtils.toByteArray(fis);

                        //Collect ids of the reports contained in the archive
                        reportIdsFromZip.addAll(thesisReportWorker.getReportIdsFromZip(zipBytes));
                    } catch (Exception e) {
                        // A broken archive is logged and skipped, so the ids from the remaining
                        // archives are still deleted.
                        log.error(ExceptionUtils.getStackTrace(e));
                    } finally {
                        IOUtils.closeQuietly(fis);
                    }
                }
            }

            EntityManager em = persistence.getEntityManager();
            // Soft deletion is turned off, so the bulk statements below remove rows physically.
            em.setSoftDeletion(false);
            em.createQuery("delete from df$DocKindReportReport dr where dr.report.id in :reports")
                    .setParameter("reports", reportIdsFromZip).executeUpdate();

            // The order clears references before the rows they point to are removed. Doc-kind
            // links go first, then report default templates are set to NULL, then templates are
            // deleted, and finally the reports themselves.
            em.createQuery("update report$Report r set r.defaultTemplate = NULL where r.id in :reports")
                    .setParameter("reports", reportIdsFromZip).executeUpdate();

            em.createQuery("delete from report$ReportTemplate t where t.report.id in :reports")
                    .setParameter("reports", reportIdsFromZip).executeUpdate();


            // All four statements commit together at the commit below.
            em.createQuery("delete from report$Report r where r.id in :reports")
                    .setParameter("reports", reportIdsFromZip).executeUpdate();
            tx.commit();
        } finally {
            authentication.end();
            tx.end();
        }
    }

    protected void initMobileRestSettings() {
        authentication.begin();
        try {
            // Runs under authentication, with false passed to the initializer.
            mobileRestSettingsInitializer.initializeMobileClientSettings(false);
        } finally {
            authentication.end();
        }
    }

    @Override
    @Authenticated
    public String reinitJodPreviewIntegration() {
        String result = "Ok";
        try {
            // Calls the Spring initialization callback again to rebuild the preview integration.
            // On failure, the exception message is returned instead of "Ok".
            jodOpenOfficeIntegration.afterPropertiesSet();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            result = e.getMessage();
        }
        return result;
    }

    protected String getInitGroovyScriptPath(String fileName) {
        String dbmsType = AppContext.getProperty("cuba.dbmsType");
        // Example: a dbmsType of "postgres" gives "/30-thesis/init/postgres/" followed by the file
        // name. If the property is unset, the folder segment becomes "null".
        return "/30-thesis/init/" + dbmsType + "/" + fileName;
    }

    protected void executeGroovyScript(String scriptPath) {
        // Each script runs with an empty binding, so it receives no variables from this class.
        scripting.runGroovyScript(scriptPath, new Binding());
    }

    @Override
    public String deployEntityStatistics() {
        authentication.begin();
        StringBuilder resultMessage = new StringBuilder();
        try {
            String[] entityStatisticsConfigDescriptors = getEntityStatisticsConfigDescriptors();
            // Descriptor paths come from DeploymentConfig, split on whitespace; an empty list is
            // an error. A listed resource that cannot be found is skipped without any message.
            if (entityStatisticsConfigDescriptors.length == 0) {
                throw new IllegalArgumentException("EntityStatisticsConfigs not found");
            }

            Map<String, EntityStatisticsConfig> configMap = Maps.newHashMap();
            for (String entityStatisticsConfigDescriptor : entityStatisticsConfigDescriptors) {
                // The stream is closed by try-with-resources. The XML is read as UTF-8, and the
                // <entity> children of the root are merged into one shared map.
                try (InputStream is = resources.getResourceAsStream(entityStatisticsConfigDescriptor)) {
                    if (is != null) {
                        String xmlContent = IOUtils.toString(is, StandardCharsets.UTF_8);

                        Document document = Dom4j.readDocument(xmlContent);
                        Element rootElement = document.getRootElement();

                        List<Element> entityList = rootElement.elements("entity");

                        // Entries are keyed by meta class name. When several files list the same
                        // entity, the file read last wins.
                        fillEntityStatisticsConfigMap(entityList, configMap);
                        resultMessage.append("Read file ").append(entityStatisticsConfigDescriptor).append(" successfully\n");
                        log.debug("Read file " + entityStatisticsConfigDescriptor + " successfully");
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Error while deploying entity statistics from file " + entityStatisticsConfigDescriptor, e);
                }
            }

            // The merged map is applied in one call, and statistics are then refreshed for
            // existing entities, so the new settings take effect right away.
            resultMessage.append(persistenceManager.updateEntityStatisticsInstances(configMap));

            persistenceManager.refreshEntityStatisticsForExistingEntity();

            log.debug("Deploy entity statistics successfully");
            resultMessage.append("Deploy entity statistics successfully\n");
        } finally {
            authentication.end();
        }
        return resultMessage.toString();
    }

    protected void fillEntityStatisticsConfigMap(List<Element> entityList, Map<String, EntityStatisticsConfig> configMap) {
        for (Element entity : entityList) {
            // metaClass is required on each entity element. The two other attributes are optional
            // and become null when absent.
            Attribute metaClassName = entity.attribute("metaClass");
            Attribute searchPickerFieldThreshold = entity.attribute("searchPickerFieldThreshold");
            Attribute disableLookupFieldOverride = entity.attribute("disableLookupFieldOverride");

            EntityStatisticsConfig entityStatisticsConfig = new EntityStatisticsConfig();
            entityStatisticsConfig.setMetaClassName(metaClassName.getValue());
            // Example: searchPickerFieldThreshold="100" gives 100; a non-numeric value throws
            // NumberFormatException and stops the deployment.
            entityStatisticsConfig.setSearchPickerFieldThreshold(
                    searchPickerFieldThreshold != null ?
                            Integer.valueOf(searchPickerFieldThreshold.getValue()) : null
            );
            // Boolean.valueOf gives true only for "true", in any letter case; every other value
            // gives false.
            entityStatisticsConfig.setDisableLookupFieldOverride(
                    disableLookupFieldOverride != null ?
                            Boolean.valueOf(disableLookupFieldOverride.getValue()) : null
            );
            // A later element with the same metaClass replaces an earlier one, even within a
            // single file.
            configMap.put(entityStatisticsConfig.getMetaClassName(), entityStatisticsConfig);
        }
    }

    protected String[] getEntityStatisticsConfigDescriptors() {
        String entityStatisticsConfig = configuration.getConfig(DeploymentConfig.class).getEntityStatisticsConfig();

        // StringUtils.split with no separator splits on whitespace and drops empty tokens.
        // Example: "a.xml  b.xml" gives two paths.
        return StringUtils.split(entityStatisticsConfig);
    }

    /**
     * Creates a new GroovyDbInitializer prototype for this call and passes it one path predicate.
     * The predicate is true for any path outside the beforeProcess folder; backslashes are turned
     * into slashes first so Windows paths compare correctly.
     */
    @Override
    public void executeBeforeProcessGroovyInitScripts() {
        ((GroovyDbInitializer) AppBeans.getPrototype("ts_GroovyDbInitializer", Arrays.asList(
                (Predicate<Path>) path -> !path.toString().replace('\\', '/').contains(BEFORE_PROC_INIT_SCRIPTS_FOLDER_NAME)
                )
        )).initialize();
    }

    /**
     * Also uses a fresh prototype, this time with two predicates. One is true for paths inside the
     * proc init folder and the other for paths inside the beforeProcess folder, after the same
     * slash normalization.
     */
    @Override
    public void executeAfterProcessGroovyInitScripts() {
        ((GroovyDbInitializer) AppBeans.getPrototype("ts_GroovyDbInitializer", Arrays.asList(
                (Predicate<Path>) path -> path.toString().replace('\\', '/').contains(PROC_INIT_SCRIPTS_FOLDER_NAME),
                (Predicate<Path>) path -> path.toString().replace('\\', '/').contains(BEFORE_PROC_INIT_SCRIPTS_FOLDER_NAME)
                )
        )).initialize();
    }


}

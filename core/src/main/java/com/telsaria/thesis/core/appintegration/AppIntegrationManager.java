package com.telsaria.thesis.core.appintegration;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component(AppIntegrationManagerMBean.NAME)
public class AppIntegrationManager implements AppIntegrationManagerMBean {

    protected Log log = LogFactory.getLog(getClass());

    protected AppIntegrationConfig config;

    @Inject
    protected ClusterManagerAPI clusterManagerAPI;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected AppIntegrationWorker worker;

    @Inject
    protected EmailerAPI emailer;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Authentication authentication;

    @Inject
    public void setConfigProvider(Configuration configuration) {
        this.config = configuration.getConfig(AppIntegrationConfig.class);
    }

    @Override
    public boolean isEnabled() {
        return config.getEnabled();
    }

    /**
     * Setters open an Authentication session first because persisting a config value needs a user
     * context when called from JMX.
     */
    @Override
    public void setEnabled(boolean value) {
        authentication.begin();
        try {
            config.setEnabled(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getIntegrationAppName() {
        return config.getIntegrationAppName();
    }

    @Override
    public void setIntegrationAppName(String value) {
        authentication.begin();
        try {
            config.setIntegrationAppName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getEmailOnError() {
        return config.getEmailOnError();
    }

    @Override
    public void setEmailOnError(String value) {
        authentication.begin();
        try {
            config.setEmailOnError(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public void setEmailOnErrorEnabled(boolean value) {
        authentication.begin();
        try {
            config.setEmailOnErrorEnabled(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public boolean isEmailOnErrorEnabled() {
        return config.getEmailOnErrorEnabled();
    }

    @Override
    public boolean isFileAppIntegrationEnabled() {
        return config.getFileAppIntegrationEnabled();
    }

    @Override
    public void setFileAppIntegrationEnabled(boolean value) {
        authentication.begin();
        try {
            config.setFileAppIntegrationEnabled(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getExportFolder() {
        return config.getExportFolder();
    }

    @Override
    public void setExportFolder(String value) {
        authentication.begin();
        try {
            config.setExportFolder(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getExportFileName() {
        return config.getExportFileName();
    }

    @Override
    public void setExportFileName(String value) {
        authentication.begin();
        try {
            config.setExportFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getExportResponseFileName() {
        return config.getExportResponseFileName();
    }

    @Override
    public void setExportResponseFileName(String value) {
        authentication.begin();
        try {
            config.setExportResponseFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getImportFolder() {
        return config.getImportFolder();
    }

    @Override
    public void setImportFolder(String value) {
        authentication.begin();
        try {
            config.setImportFolder(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getInitImportFileName() {
        return config.getInitImportFileName();
    }

    @Override
    public void setInitImportFileName(String value) {
        authentication.begin();
        try {
            config.setInitImportFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getImportFileName() {
        return config.getImportFileName();
    }

    @Override
    public void setImportFileName(String value) {
        authentication.begin();
        try {
            config.setImportFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getInitResponseImportFileName() {
        return config.getInitResponseImportFileName();
    }

    @Override
    public void setInitResponseImportFileName(String value) {
        authentication.begin();
        try {
            config.setInitResponseImportFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getImportResponseFileName() {
        return config.getImportResponseFileName();
    }

    @Override
    public void setImportResponseFileName(String value) {
        authentication.begin();
        try {
            config.setImportResponseFileName(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String getFullNameParseRegex() {
        return config.getFullNameParseRegex();
    }

    @Override
    public void setFullNameParseRegex(String value) {
        authentication.begin();
        try {
            config.setFullNameParseRegex(value);
        } finally {
            authentication.end();
        }
    }

    @Override
    public String initImportChangesSetFromFile() {
        // Checked before authentication and the common preconditions, so a disabled worker returns
        // without opening a session.
        if (!worker.getAppIntegrationEnabled())
            return "Integration disabled";

        authentication.begin();
        try {
            String result = checkBeforeExecution();
            if (StringUtils.isNotEmpty(result))
                return result;

            File importDir = new File(config.getImportFolder());
            // Backup and response folders are siblings derived by suffix, e.g. import folder "in"
            // gives "in_backup", "in_response" and "in_response_backup".
            File backupImportDir = new File(config.getImportFolder() + "_backup");
            File importResponseDir = new File(config.getImportFolder() + "_response");
            File backupResponseDir = new File(config.getImportFolder() + "_response_backup");
            makeDirectories(importDir, backupImportDir, importResponseDir, backupResponseDir);

            File initImportResponseFile = new File(importResponseDir + File.separator + config.getInitResponseImportFileName());
            // An existing response file means the previous run's output was not yet collected;
            // refusing here keeps it from being overwritten.
            if (initImportResponseFile.exists())
                return initImportResponseFile.getAbsolutePath() + " exists!";

            File importFile = new File(importDir + File.separator + config.getInitImportFileName());
            if (!importFile.exists())
                return importFile.getAbsolutePath() + " does not exist!";

            try {
                writeDocumentToFile(worker.processInitImportChangesSet(Dom4j.readDocument(importFile).getRootElement()), initImportResponseFile);
                // The message key is chosen from the import-error flag as left by processing, and the
                // flag is cleared only afterwards.
                String resultMessage = messages.getMessage(AppIntegrationManager.class, worker.isImportError() ? "importError" : "initComplete");
                worker.setImportError(false);
                return resultMessage;
            } catch (Throwable e) {
                // The current flag tells sendEmail whether an error notification was already sent, so
                // the flag is set only after the call.
                worker.sendEmail(worker.isImportError(), ExceptionUtils.getStackTrace(e), true);
                worker.setImportError(true);
                log.error(ExceptionUtils.getStackTrace(e));
                return messages.formatMessage(AppIntegrationManager.class, "error", e.getMessage());
            }
        } finally {
            authentication.end();
        }
    }

    @Override
    public String exportChangesSetToFile() {
        authentication.begin();
        try {
            String result = checkBeforeExecution();
            if (StringUtils.isNotEmpty(result))
                return result;

            // Any pending export response is consumed first so the previous export file is moved to
            // backup and no longer blocks the new one.
            processExportResponseFile();

            File file = getExportFile();
            // Only one export file may be pending; a new one is written only after the old one was
            // acknowledged and moved away.
            if (file.exists())
                return file.getName() + " already exists!";

            Element exportChangesSet = worker.getExportChangesSet();

            // A changes set counts as non-empty only if some child element itself has children; an
            // empty file is never written.
            boolean existsChanges = false;
            List<Element> elements = exportChangesSet.elements();
            for (Element element : elements) {
                if (!element.elements().isEmpty()) {
                    existsChanges = true;
                    break;
                }
            }

            try {
                if (existsChanges) {
                    writeDocumentToFile(exportChangesSet, file);
                    worker.setExportError(false);
                    return "Executing exportChangesSetToFile is success!";
                } else {
                    return "Nothing to export!";
                }
            } catch (AppIntegrationException e) {
                worker.sendEmail(worker.isExportError(), e.getMessage(), false);
                worker.setExportError(true);
                throw e;
            }
        } finally {
            authentication.end();
        }
    }

    /**
     * Writes the element as the root of a new document; any failure is logged and rethrown as
     * AppIntegrationException.
     */
    protected void writeDocumentToFile(Element root, File file) {
        Document doc = DocumentHelper.createDocument(root);
        try (FileWriter fileWriter = new FileWriter(file)) {
            Dom4j.writeDocument(doc, true, fileWriter);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new AppIntegrationException(e);
        }
    }

    protected File getExportFile() {
        File exportDir = new File(config.getExportFolder());
        // Creates the export folder on demand so callers can test existence of the file directly.
        makeDirectories(exportDir);
        String filePath = exportDir + File.separator;
        return new File(filePath + config.getExportFileName());
    }

    /**
     * Matches the export response to the pending export file by the root "id" attribute, then
     * moves both into dated backup folders.
     */
    public String processExportResponseFile() {

        String result = checkBeforeExecution();
        if (StringUtils.isNotEmpty(result))
            return result;

        String responseFolder = config.getExportFolder() + "_response";
        File responseDir = new File(responseFolder);
        File responseBackupDir = new File(responseFolder + "_backup");
        File exportBackupDir = new File(config.getExportFolder() + "_backup");
        makeDirectories(responseDir, responseBackupDir, exportBackupDir);

        File responseFile = new File(responseDir + File.separator + config.getExportResponseFileName());
        if (!responseFile.exists())
            return responseFile.getName() + " does not exist!";

        try {
            Element responseRootEl = Dom4j.readDocument(responseFile).getRootElement();
            // A response root without an "id" attribute raises an exception here, which ends in
            // the catch below.
            String responseId = responseRootEl.attribute("id").getValue();

            File exportFile = getExportFile();
            if (!exportFile.exists())
                throw new RuntimeException(String.format("Response file exists with id %s, but export file not exists!", responseId));

            String exportId = Dom4j.readDocument(exportFile).getRootElement().attribute("id").getValue();
            if (!responseId.equals(exportId)) {
                // On id mismatch the logs for the export id are marked as export errors before
                // failing, and neither file is moved.
                worker.updateLogs(exportId, timeSource.currentTimestamp(), IntegrationState.ERROR_ON_EXPORT);
                throw new RuntimeException(String.format("Export id %s no equals export response id %s!", exportId, responseId));
            }

            worker.processResponseToExportChangesSet(responseRootEl);

            // The export file is moved before the response; if the response move fails the export
            // file is already in backup.
            moveFile(exportFile, getNextBackupFileName(exportBackupDir, config.getExportFileName()));
            moveFile(responseFile, getNextBackupFileName(responseBackupDir, config.getExportResponseFileName()));

            worker.setExportError(false);
            return "Executing processExportResponseFile is success!";
        } catch (Throwable e) {
            worker.sendEmail(worker.isExportError(), ExceptionUtils.getStackTrace(e), false);
            worker.setExportError(true);
            log.error(ExceptionUtils.getStackTrace(e));
            throw new AppIntegrationException(e);
        }
    }

    /**
     * Returns an empty string when all preconditions hold, otherwise a reason; callers test only
     * for non-empty.
     */
    protected String checkBeforeExecution() {
        if (!AppContext.isStarted())
            return "App not started!";

        // Only the cluster master runs file exchange, so two nodes never process the same folder.
        if (!clusterManagerAPI.isMaster())
            return "App is not master!";

        if (!config.getEnabled())
            return messages.formatMessage(AppIntegrationManager.class, "appIntegrationIsDisabled", config.getIntegrationAppName());

        if (!config.getFileAppIntegrationEnabled())
            return messages.formatMessage(AppIntegrationManager.class, "fileAppIntegrationIsDisabled", config.getIntegrationAppName());

        return "";
    }

    @Override
    public String importChangesSetFromFile() {
        authentication.begin();
        try {
            String result = checkBeforeExecution();
            if (StringUtils.isNotEmpty(result))
                return result;

            File importDir = new File(config.getImportFolder());
            File importResponseDir = new File(config.getImportFolder() + "_response");
            File importResponseFile = new File(importResponseDir + File.separator + config.getImportResponseFileName());
            // As with initial import, a leftover response file blocks processing until it has been
            // taken away.
            if (importResponseFile.exists())
                return importResponseFile.getAbsolutePath() + " exists!";

            File importFile = new File(importDir + File.separator + config.getImportFileName());
            if (!importFile.exists())
                return importFile.getAbsolutePath() + " does not exist!";

            try {
                writeDocumentToFile(worker.processImportChangesSet(Dom4j.readDocument(importFile).getRootElement()), importResponseFile);
                worker.setImportError(false);
            } catch (RuntimeException e) {
                worker.sendEmail(worker.isImportError(), ExceptionUtils.getStackTrace(e), true);
                worker.setImportError(true);
                log.error(ExceptionUtils.getStackTrace(e));
                throw new AppIntegrationException(e);
            }

            try {
                // The response is written before being read back, so a read failure still leaves the
                // import done and returns an empty string.
                return FileUtils.readFileToString(importResponseFile);
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                return "";
            }
        } finally {
            authentication.end();
        }
    }

    @Override
    public Integer getInitTaskTimeout() {
        return config.getInitTaskTimeout();
    }

    @Override
    public void setInitTaskTimeout(Integer timeout) {
        authentication.begin();
        try {
            config.setInitTaskTimeout(timeout);
        } finally {
            authentication.end();
        }
    }

    /**
     * Copy then delete; if the delete fails the copy already exists in backup and the exception
     * asks for manual removal.
     */
    protected void moveFile(File file, String destination) {
        try {
            FileUtils.copyFile(file, new File(destination));
            FileUtils.forceDelete(file);
        } catch (IOException e) {
            throw new AppIntegrationException("changes set was imported successfully but you need manually delete file " + file.getName());
        }
    }

    protected void makeDirectories(File... dirs) {
        for (File file : dirs) {
            // mkdirs failure is only logged, not thrown; later file access in that folder will
            // fail instead.
            if (!file.exists() || !file.isDirectory()) {
                boolean success = file.mkdirs();
                log.info(String.format("Creating directory '%s' : '%s'", file.getPath(), success ? "success" : "failed"));
            }
        }
    }

    // Builds <directory>/<yyyyMMdd>/<name>_<n>.xml, where n follows the highest number already in that folder
    protected String getNextBackupFileName(File directory, String fileName) {
        Date currentDate = timeSource.currentTimestamp();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String folderName = sdf.format(currentDate);
        String backupFolderName = directory.getAbsolutePath() + File.separator + folderName;
        File backupDirectory = new File(backupFolderName);
        if (!backupDirectory.exists())
            backupDirectory.mkdirs();
        // The configured file name must contain a dot, otherwise lastIndexOf returns -1 and
        // substring throws.
        String fileNameWoExt = fileName.substring(0, fileName.lastIndexOf("."));
        // The name filter skips the plain file name so only numbered copies like "export_3.xml"
        // are counted.
        List<File> files = (List<File>) FileUtils.listFiles(backupDirectory, FileFilterUtils.asFileFilter(
                (dir, name) -> name.startsWith(fileNameWoExt) && name.endsWith(".xml") && !name.equals(fileName)
        ), null);
        // Sorted descending by the numeric suffix, so with export_2.xml and export_10.xml the next
        // name is export_11.xml; a non-numeric suffix raises NumberFormatException.
        files.sort((o1, o2) -> {
            String name1 = o1.getName().substring(fileNameWoExt.length() + 1, o1.getName().lastIndexOf("."));
            String name2 = o2.getName().substring(fileNameWoExt.length() + 1, o2.getName().lastIndexOf("."));
            return Integer.valueOf(name2).compareTo(Integer.valueOf(name1));
        });
        if (files.isEmpty())
            return backupDirectory.getAbsolutePath() + File.separator + fileNameWoExt + "_" + 1 + ".xml";
        String substring = files.get(0).getName().substring(fileNameWoExt.length() + 1, files.get(0).getName().lastIndexOf("."));
        return backupDirectory.getAbsolutePath() + File.separator + fileNameWoExt + "_" + (Integer.parseInt(substring) + 1) + ".xml";
    }
}

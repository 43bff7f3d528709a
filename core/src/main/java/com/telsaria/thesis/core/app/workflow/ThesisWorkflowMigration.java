/*
 * Rewrites stored workflow data after classes move to new packages by applying each (old, new)
 * string pair as a plain substring replacement. The pairs are applied to the text cells of the
 * Actions sheet in notification spreadsheets, both the per-process files under the config
 * directory and the matrices stored in designs. They are also applied to the jPDL files of each
 * process's chosen deployment, which is then redeployed and handed to migrateToLastProcessVersion.
 * getNotificationMigratePairs3_6 supplies one such list, isNeededMigration3_6 tells whether a
 * design's matrix still holds old names, and recompileAllDesigns recompiles every design. All
 * spreadsheet paths share one reader, bypassNotificationMatrixActions, which hands qualifying
 * cells to a callback.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.workflow.core.app.CompilationMessage;
import com.telsaria.workflow.core.app.design.DesignerWorkerAPI;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.DesignFile;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.error.DesignCompilationError;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jbpm.api.NewDeployment;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.ProcessDefinitionQuery;
import org.jbpm.api.RepositoryService;

@ManagedBean(ThesisWorkflowMigrationAPI.NAME)
public class ThesisWorkflowMigration implements ThesisWorkflowMigrationAPI {
    @Inject
    protected Resources resources;
    @Inject
    protected Configuration configuration;
    @Inject
    protected Persistence persistence;
    /**
     * Gives access to the jBPM process engine and chooses the definition per key that
     * renameActivityName redeploys.
     */
    @Inject
    protected ThesisWfEngineAPI thesisWfEngineAPI;
    @Inject
    protected DesignerWorkerAPI designerWorkerAPI;

    private Log log = LogFactory.getLog(getClass());

    @Override
    public void renameInProcessNotifications(List<Pair<String, String>> classPathChangingList) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query q = em.createQuery("select p from wf$Proc p");
            List<Proc> procs = q.getResultList();
            for (Proc proc : procs) {
                if (proc.getDesign() != null) {
                    // The spreadsheet path is <conf dir>/process/<jbpm key>/notification.xlsx, so
                    // key k gives .../process/k/notification.xlsx; processes without a design are
                    // skipped before any path is built.
                    String path = configuration.getConfig(GlobalConfig.class).getConfDir() + "/process/"
                            + proc.getJbpmProcessKey() + "/notification.xlsx";
                    try {
                        if (Files.exists(FileSystems.getDefault().getPath(path))) {
                            File file = new File(path);
                            if (file != null) {
                                FileInputStream stream = FileUtils.openInputStream(file);

                                XSSFWorkbook xssfWorkbook;
                                try {
                                    // The whole workbook is read into memory and the input closed
                                    // before the same file is opened for writing, because opening
                                    // the output stream truncates the file it would otherwise
                                    // still be reading.
                                    xssfWorkbook = getReplacedNotificationMatrix(classPathChangingList, stream);
                                } finally {
                                    IOUtils.closeQuietly(stream);
                                }

                                FileOutputStream outputStream = FileUtils.openOutputStream(file);
                                try {
                                    xssfWorkbook.write(outputStream);
                                    outputStream.flush();
                                    outputStream.close();
                                } finally {
                                    IOUtils.closeQuietly(outputStream);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one file is only logged, the loop goes on with the next
                        // process, and the transaction still commits.
                        log.error("Migration notifications error for file: " + path, e);
                    }

                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }


    protected XSSFWorkbook getReplacedNotificationMatrix(List<Pair<String, String>> classPathChangingList,
                                                       InputStream stream) throws IOException {
        // Pairs are applied in list order to each text cell, each working on the output of the
        // previous one, so an earlier pair can change what a later one matches. Non-text cells are
        // left as they are, and every text cell is written back even when no pair matched.
        XSSFWorkbook xssfWorkbook = bypassNotificationMatrixActions(cell -> {
            if (CellType.STRING == cell.getCellType()) {
                for (Pair<String, String> changing : classPathChangingList) {
                    cell.setCellValue(
                            cell.getStringCellValue().replace(changing.getFirst(), changing.getSecond()));
                }
            }
        }, stream);
        return xssfWorkbook;
    }

    /**
     * Callback that receives one Actions-sheet text cell; the lambdas here either rewrite the cell
     * in place or only inspect it.
     */
    public interface XSSFCellCallable {

        void call(XSSFCell cell);
    }

    /**
     * Loads the whole workbook, then walks every row of the Actions sheet and passes the third
     * cell (column 2) to the callback, but only for rows where cells 0, 1 and 2 all exist. The
     * stream is closed here, and the in-memory workbook, with whatever the callback changed, is
     * returned for the caller to write out.
     */
    protected XSSFWorkbook bypassNotificationMatrixActions(XSSFCellCallable callable, InputStream stream) throws IOException {
            XSSFWorkbook xssfWorkbook = new XSSFWorkbook(stream);
            // If no sheet has this name, getSheet gives null and the next line throws; each caller
            // here catches Exception, so such a file is logged or treated as needing no migration.
            XSSFSheet sheet = xssfWorkbook.getSheet("Actions");

            Iterator it = sheet.rowIterator();
            while (it.hasNext()) {
                XSSFRow row = (XSSFRow) it.next();
                XSSFCell cellNotifType = row.getCell(0);
                XSSFCell cellTemplateType = row.getCell(1);
                XSSFCell cellText = row.getCell(2);
                if (cellNotifType != null && cellTemplateType != null && cellText != null) {
                    callable.call(cellText);
                }
            }
            stream.close();
        return xssfWorkbook;
    }

    @Override
    public void renameInDesignNotificationMatrix(List<Pair<String, String>> classPathChangingList, Design renamedDesign) {

        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The design is looked up again by id so that changes land on the instance managed by
            // this transaction's entity manager; the passed object is used only for its id.
            Design design = em.find(Design.class, renamedDesign.getId());
            // Only an uploaded, non-null matrix is rewritten; otherwise the transaction commits
            // with nothing changed.
            if (BooleanUtils.isTrue(design.getNotificationMatrixUploaded()) && design.getNotificationMatrix() != null) {
                try {

                    ByteArrayInputStream stream = new ByteArrayInputStream(design.getNotificationMatrix());
                    XSSFWorkbook xssfWorkbook = getReplacedNotificationMatrix(classPathChangingList, stream);

                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    xssfWorkbook.write(outputStream);

                    outputStream.flush();

                    // The new bytes are set on the design first because saveNotificationMatrixFile
                    // copies them from the design into the DesignFile row.
                    design.setNotificationMatrix(outputStream.toByteArray());

                    saveNotificationMatrixFile(design);
                    em.persist(design);
                } catch (Exception e) {
                    // A matrix that cannot be read or written is logged by design id and left
                    // unchanged, and the commit below still runs.
                    log.error("Migration notifications error for design : " + design.getId(), e);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void renameInAllDesignsNotificationMatrix(List<Pair<String, String>> classPathChangingList) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query q = em.createQuery("select p from wf$Design p");
            List<Design> designs = q.getResultList();

            for (Design design : designs) {
                // Each design is passed as loaded; renameInDesignNotificationMatrix reloads it by
                // id and applies the same pairs.
                renameInDesignNotificationMatrix(classPathChangingList, design);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected void saveNotificationMatrixFile(Design design) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            Query query = em.createQuery();
            // Every existing notification file of the design is deleted before one new row is
            // inserted, so afterwards the design has exactly one DesignFile of type notification,
            // holding the rewritten matrix as binary content.
            query.setQueryString("delete from wf$DesignFile df where df.type='notification' and df.design.id=:design");
            query.setParameter("design", design);
            query.executeUpdate();

            DesignFile df = new DesignFile();
            df.setDesign(design);
            df.setContent(null);
            df.setBinaryContent(design.getNotificationMatrix());
            df.setName("");
            df.setType("notification");
            em.persist(df);
            tx.commit();
        } finally {
            tx.end();
        }
    }


    @Override
    public void renameActivityName(List<Pair<String, String>> classPathChangingList) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            RepositoryService rs = thesisWfEngineAPI.getProcessEngine().getRepositoryService();
            Query q = em.createQuery("select p from wf$Proc p");
            List<Proc> procs = q.getResultList();

            for (Proc proc : procs) {
                if (proc.getJbpmProcessKey() != null) {
                    // Lists every deployed definition for this key; a null choice from
                    // getLastProcessDefinition means nothing is redeployed for this process.
                    List<ProcessDefinition> definitions = rs.createProcessDefinitionQuery()
                            .processDefinitionKey(proc.getJbpmProcessKey()).list();
                    ProcessDefinition foundedDefinition = thesisWfEngineAPI.getLastProcessDefinition(definitions,
                            proc.getJbpmProcessKey());

                    if (foundedDefinition != null) {
                        String deploymentId = foundedDefinition.getDeploymentId();

                        // All resources of the last deployment are redeployed together, with the
                        // class names replaced in the definitions, as a new deployment.
                        NewDeployment newDeployment = rs.createDeployment();
                        for (String resourceName : rs.getResourceNames(deploymentId)) {
                            InputStream inputStream = rs.getResourceAsStream(deploymentId, resourceName);
                            // Only resources ending in .jpdl.xml are read as text and rewritten,
                            // with the pairs chained in order as in the spreadsheets, so a pair
                            // (a.b.Doc, c.d.Doc) turns every a.b.Doc in the text into c.d.Doc. Any
                            // other resource is copied under its old name without change.
                            if (resourceName.endsWith(".jpdl.xml")) {
                                String jpdl
                                        = IOUtils.toString(inputStream);

                                for (Pair<String, String> classPathChanging : classPathChangingList) {
                                    jpdl = jpdl.replace(classPathChanging.getFirst(), classPathChanging.getSecond());
                                }

                                newDeployment.addResourceFromString(resourceName, jpdl);
                            } else {
                                newDeployment.addResourceFromInputStream(resourceName, inputStream);
                            }
                        }
                        // A new deployment is made for every process with a chosen definition,
                        // whether or not any text matched.
                        newDeployment.deploy();

                        // The definition is found through the new deployment's id, and its key is
                        // what migrateToLastProcessVersion receives.
                        ProcessDefinitionQuery pdq = rs.createProcessDefinitionQuery().deploymentId(newDeployment.getId());
                        ProcessDefinition pd = pdq.uniqueResult();
                        thesisWfEngineAPI.migrateToLastProcessVersion(pd.getKey());
                    }
                }
            }
            tx.commit();
        } catch (Exception e) {
            // Unlike the notification methods, any failure here is rethrown unchecked, so
            // processing stops at the first failing process and the commit is skipped.
            throw new RuntimeException(e);
        } finally {
            tx.end();
        }

    }

    @Override
    public List<Pair<String, String>> getNotificationMigratePairs3_6() {
        // Returns a new list on each call, and order matters because the pairs are applied one
        // after another. Both import pairs delete the matched text, leaving any trailing semicolon
        // in place.
        List<Pair<String, String>> changing = new ArrayList<>();
        changing.add(new Pair<>("com.telsaria.docflow.core.entity.Doc", "com.telsaria.thesis.core.entity.Doc"));
        changing.add(new Pair<>("com.telsaria.taskman.core.entity.Task", "com.telsaria.thesis.core.entity.Task"));
        changing.add(new Pair<>("com.telsaria.docflow.core.entity.Contract", "com.telsaria.thesis.core.entity.Contract"));
        changing.add(new Pair<>("com.telsaria.taskman.core.notification.NotificationUtils",
                "com.telsaria.thesis.core.notification.NotificationUtils"));
        changing.add(new Pair<>("taskman.notification.NotificationUtils",
                "com.telsaria.thesis.core.notification.NotificationUtils"));
        changing.add(new Pair<>("com.telsaria.docflow.core.entity.Employee",
                "com.telsaria.thesis.core.entity.Employee"));
        changing.add(new Pair<>("SecurityProvider.currentUserSession()",
                "com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.UserSessionSource.class).getUserSession()"));
        changing.add(new Pair<>("import com.telsaria.cuba.core.SecurityProvider",
                ""));
        changing.add(new Pair<>("import com.telsaria.cuba.core.global.GlobalUtils",
                ""));
        changing.add(new Pair<>("ShortUrlWorker ",
                "com.telsaria.thesis.core.app.UrlWorker "));

        // The pair above already handles 'ShortUrlWorker ' followed by a space; this one catches
        // uses with no space after, such as '(ShortUrlWorker)', which becomes
        // '(com.telsaria.thesis.core.app.UrlWorker)'.
        changing.add(new Pair<>("(ShortUrlWorker",
                "(com.telsaria.thesis.core.app.UrlWorker"));

        changing.add(new Pair<>("Locator.lookup",
                "com.telsaria.cuba.core.global.AppBeans.get"));

        // The replacement text contains a line break and a tab, which are written into the script
        // text as they are.
        changing.add(new Pair<>("MessageUtils.getDateFormat()",
                "com.telsaria.chile.core.datatypes.Datatypes.getFormatStrings(com.telsaria.cuba.core.global.AppBeans\n" +
                        "\t\t.get(com.telsaria.cuba.core.global.UserSessionSource.class).getLocale()).getDateFormat()"
        ));
        return changing;
    }

    @Override
    public boolean isNeededMigration3_6(Design design) {
        // A design whose uploaded flag is false or null, or that has no matrix bytes, never needs
        // migration.
        if (BooleanUtils.isNotTrue(design.getNotificationMatrixUploaded()) || design.getNotificationMatrix() == null) {
            return false;
        } else {
            try {

                ByteArrayInputStream stream = new ByteArrayInputStream(design.getNotificationMatrix());
                // A one-element array lets the lambda record a hit, since it cannot assign a local
                // of this method. Only two of the old names are looked for, by substring, in the
                // text cells of qualifying Actions rows.
                final boolean[] needMigrationArray = {false};
                bypassNotificationMatrixActions(cell -> {
                    if (CellType.STRING == cell.getCellType() &&
                            (cell.getStringCellValue().contains("com.telsaria.docflow.core.entity.Doc")
                                    || cell.getStringCellValue().contains("taskman.notification.NotificationUtils"))) {
                        needMigrationArray[0] = true;
                    }
                }, stream);
                return needMigrationArray[0];
            } catch (Exception e) {
                // an unreadable matrix is treated as not needing migration
            }
            return false;
        }
    }

    @Override
    public void recompileAllDesigns() {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Query q = em.createQuery("select p from wf$Design p");
            List<Design> designs = q.getResultList();
            for (Design design : designs) {
                try {
                    // A design with reported errors or a DesignCompilationException is handled and
                    // the loop continues; any other exception ends the loop and skips the commit.
                    CompilationMessage compilationMessage = designerWorkerAPI.compileDesign(design.getId());
                    if(compilationMessage.getErrors().size() > 0){
                        handleRecompileError(design, compilationMessage.getErrors());
                    }
                } catch (DesignCompilationException e) {
                    // No error list is available here, so the logged message ends right after 'due
                    // to errors '.
                    handleRecompileError(design, null);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected void handleRecompileError(Design design, List<DesignCompilationError> errors) {
        // Uses the entity manager of the caller's open transaction, in which the design was loaded
        // by recompileAllDesigns.
        EntityManager em = persistence.getEntityManager();

        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Design (");
        stringBuilder.append(design.getId());
        stringBuilder.append(") hasn't been recompiled due to errors ");

        // For example, errors x and y give 'Design (<id>) hasn't been recompiled due to errors x y
        // '.
        if(errors != null){
            for(DesignCompilationError designCompilationError : errors){
                stringBuilder.append(designCompilationError.getMessage());
                stringBuilder.append(" ");
            }
        }

        log.info(stringBuilder.toString());
        // The compile timestamp is cleared and the design persisted; the failure is only logged at
        // info level and never thrown.
        design.setCompileTs(null);
        em.persist(design);
    }
}

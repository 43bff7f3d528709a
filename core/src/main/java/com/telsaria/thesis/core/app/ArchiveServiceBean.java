/*
 * Archives the documents of an office file, lists what still blocks archiving, and builds Excel
 * transfer reports. archiveOfficeFile first cancels the active processes through cancelProcesses,
 * then counts the file's non-template documents; below 1000 it flags them archived itself,
 * otherwise it hands the flagging to a scheduled task created by ArchiveWorkerBean.
 * checkOfficeFile and checkOfficeFileEdeSessions return ids of documents that still have an active
 * process or an active EDE session. The two build methods turn similar queries into a one-sheet
 * HSSF workbook with a bold header row and return its bytes. Every public method runs its queries
 * through a transaction obtained from the injected Persistence.
 */
package com.telsaria.thesis.core.app;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.app.workflow.ThesisWfEngineAPI;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.EdeSessionState;
import com.telsaria.thesis.core.enums.OfficeFileState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.springframework.stereotype.Service;

@Service("thesis_ArchiveService")
public class ArchiveServiceBean implements ArchiveService {
    /**
     * The logger is keyed on the ArchiveService interface rather than on this bean class.
     */
    protected Log log = LogFactory.getLog(ArchiveService.class);

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected Messages messages;
    @Inject
    protected MessageTools messageTools;
    @Inject
    protected ThesisWfEngineAPI wfEngineAPI;
    @Inject
    protected ArchiveWorkerBean archiveWorkerBean;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected ArchiveConstraints archiveConstraints;

    @Override
    public boolean archiveOfficeFile(UUID officeFileId) {
        return persistence.createTransaction().execute(new Transaction.Callable<Boolean>() {
            @Override
            public Boolean call(EntityManager em) {
                OfficeFile officeFile = em.find(OfficeFile.class, officeFileId);
                // Fails with IllegalArgumentException before anything is changed when the id
                // matches no office file or the file is not in IN_ARCHIVE_REQUEST state.
                Preconditions.checkArgument(officeFile != null && officeFile.getState() == OfficeFileState.IN_ARCHIVE_REQUEST,
                        "Only office files in archive request state can be archived");

                // Active processes are cancelled before any document is flagged, using a localized
                // comment taken from this class's message pack.
                cancelProcesses(officeFileId,
                        messages.getMessage(getClass(), "archive.cancelProcessMessage"));

                // The count decides the path without loading the documents: 999 documents are
                // loaded and flagged here, while 1000 or more are left to the batched task.
                Long cnt = (Long) em
                        .createQuery("select count(d) from df$Doc d " +
                                "   where d.docOfficeData.officeFile.id = ?1 " +
                                "   and d.template = false")
                        .setParameter(1, officeFileId)
                        .getSingleResult();

                if (cnt < 1000L) {
                    List<Doc> docs = em
                            .createQuery("select d from df$Doc d " +
                                    "   where d.docOfficeData.officeFile.id = ?1 " +
                                    "   and d.template = false")
                            .setParameter(1, officeFileId)
                            .getResultList();

                    for (Doc doc : docs) {
                        doc.setIsArchivedDoc(true);
                    }

                    officeFile.setState(OfficeFileState.ARCHIVED);

                    return true;
                }

                // Large office files are archived in batches by a scheduled task
                archiveWorkerBean.createArchiveOfficeFileTask(officeFileId);
                // The state is set at once even though the documents are still unflagged; the
                // worker selects by isArchivedDoc, not by the file's state.
                // createArchiveOfficeFileTask throws IllegalStateException if an active task for
                // this file already exists, and that exception propagates out of this method.
                officeFile.setState(OfficeFileState.ARCHIVED);
                return false;
            }
        });
    }

    @Override
    public List<UUID> checkOfficeFile(UUID officeFileId) {
        // The join with procs yields one row per active process, so a document with two active
        // processes can appear twice in the result.
        return persistence.createTransaction().execute((Transaction.Callable<List<UUID>>)
                em -> em.createQuery(
                        "select d.id from df$Doc d join d.procs p" +
                                "   where p.active = true " +
                                "   and d.docOfficeData.officeFile.id = ?1 " +
                                "   and d.template = false")
                        .setParameter(1, officeFileId)
                        .getResultList());
    }

    @Override
    public List<UUID> checkOfficeFileEdeSessions(UUID officeFileId) {
        // The converter turns the UUID and the enum id into SQL-ready objects, because the native
        // query below bypasses JPA type mapping.
        DbTypeConverter dbTypeConverter = persistence.getDbTypeConverter();
        return persistence.createTransaction().execute(em -> {
            // Soft-deleted office data, cards, attachments and sessions are excluded through their
            // delete_ts checks, and the group by returns each card once however many active
            // sessions it has.
            Query nativeIdsQuery = em.createNativeQuery("select " +
                    "  cc.id " +
                    "from " +
                    "  DF_OFFICE_FILE f " +
                    "  join DF_DOC_OFFICE_DATA o on f.id = o.office_file_id" +
                    "  join DF_DOC dd on o.doc_id = dd.card_id " +
                    "  join WF_CARD cc on dd.card_id = cc.id " +
                    "  join WF_ATTACHMENT att on att.card_id = cc.id " +
                    "  join TS_EDE_SESSION ss on ss.attachment_id = att.id and ss.delete_ts is null " +
                    "where " +
                    "  f.id = ?1 " +
                    "  and o.delete_ts is null and cc.delete_ts is null and att.delete_ts is null " +
                    "  and ss.ede_session_state = ?2 " +
                    "group by " +
                    "  cc.id ")
                    .setParameter(1, dbTypeConverter.getSqlObject(officeFileId))
                    .setParameter(2, dbTypeConverter.getSqlObject(EdeSessionState.ACTIVE.getId()));
            return ThesisDbmsHelper.getEntityIdsByNativeQuery(nativeIdsQuery);
        });
    }

    @Override
    public byte[] buildTransferInfo(UUID officeFileId) {

        return persistence.createTransaction().execute(em -> {
            List<Object[]> infos = em
                    .createQuery("select d.number, d.regNo, p.proc.name, d.state, p.proc.messagesPack " +
                            "from df$Doc d join d.procs p " +
                            "   where p.active = true " +
                            "   and d.docOfficeData.officeFile.id = ?1 " +
                            "   and d.template = false")
                    .setParameter(1, officeFileId)
                    .getResultList();

            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet("Documents");

            HSSFFont font = workbook.createFont();
            font.setBold(true);

            HSSFCellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(font);

            // Header row
            HSSFRow headerRow = sheet.createRow(0);

            HSSFCell cell0 = headerRow.createCell(0);
            cell0.setCellValue(messages.getMessage("com.telsaria.thesis.core.entity", "Doc.number"));
            cell0.setCellStyle(cellStyle);

            HSSFCell cell1 = headerRow.createCell(1);
            cell1.setCellValue(messages.getMessage("com.telsaria.thesis.core.entity", "Doc.regNo"));
            cell1.setCellStyle(cellStyle);

            HSSFCell cell2 = headerRow.createCell(2);
            cell2.setCellValue(messages.getMessage("com.telsaria.workflow.core.entity", "Proc"));
            cell2.setCellStyle(cellStyle);

            HSSFCell cell3 = headerRow.createCell(3);
            cell3.setCellValue(messages.getMessage("com.telsaria.workflow.core.entity", "Card.state"));
            cell3.setCellStyle(cellStyle);

            // Data rows
            int rowNo = 1;
            for (Object[] info : infos) {
                HSSFRow row = sheet.createRow(rowNo++);
                row.createCell(0).setCellValue(toStr(info[0]));
                row.createCell(1).setCellValue(toStr(info[1]));
                row.createCell(2).setCellValue(toStr(info[2]));
                // info[4] is the process messages pack and info[3] the raw state, which
                // getLocState turns into localized names.
                row.createCell(3).setCellValue(getLocState(toStr(info[4]), toStr(info[3])));
            }

            // Columns are auto-sized only after all rows exist, so their widths fit the data as
            // well as the header.
            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);
            sheet.autoSizeColumn(2);
            sheet.autoSizeColumn(3);

            // On IOException the stack trace is logged and null is returned, so callers must
            // handle a null report.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                workbook.write(baos);
                return baos.toByteArray();
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                return null;
            }
        });
    }

    @Override
    public byte[] buildTransferEdeSessionsInfo(UUID officeFileId) {

        return persistence.createTransaction().execute(em -> {

            List<UUID> ids = checkOfficeFileEdeSessions(officeFileId);

            // The ids are passed to the helper under the parameter name "ids" and the in-list is
            // filled from them; the view limits the loaded attributes to the two columns written
            // below.
            List<Doc> docs = ThesisDbmsHelper.getEntityIdsQueryBatchedResultList(
                    em,
                    s -> s
                            .createQuery("select d from df$Doc d where d.id in :ids", Doc.class)
                            .setView(new View(Doc.class)
                                    .addProperty("number")
                                    .addProperty("regNo")
                            ),
                    "ids",
                    ids);

            HSSFWorkbook workbook = new HSSFWorkbook();
            HSSFSheet sheet = workbook.createSheet("Documents");

            HSSFFont font = workbook.createFont();
            font.setBold(true);

            HSSFCellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setFont(font);

            // Header row
            HSSFRow headerRow = sheet.createRow(0);

            HSSFCell cell0 = headerRow.createCell(0);
            cell0.setCellValue(messages.getMessage("com.telsaria.thesis.core.entity", "Doc.number"));
            cell0.setCellStyle(cellStyle);

            HSSFCell cell1 = headerRow.createCell(1);
            cell1.setCellValue(messages.getMessage("com.telsaria.thesis.core.entity", "Doc.regNo"));
            cell1.setCellStyle(cellStyle);

            // Data rows
            int rowNo = 1;
            for (Doc doc : docs) {
                HSSFRow row = sheet.createRow(rowNo++);
                row.createCell(0).setCellValue(toStr(doc.getNumber()));
                row.createCell(1).setCellValue(toStr(doc.getRegNo()));
            }

            sheet.autoSizeColumn(0);
            sheet.autoSizeColumn(1);

            // As in buildTransferInfo, a write failure is logged and yields null instead of an
            // exception.
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                workbook.write(baos);
                return baos.toByteArray();
            } catch (IOException e) {
                log.error(ExceptionUtils.getStackTrace(e));
                return null;
            }
        });
    }

    @Override
    public AccessToken checkArchiveConstraints(UUID docId) {
        // Delegates directly to the injected ArchiveConstraints.
        return archiveConstraints.checkArchiveConstraints(docId);
    }

    @Override
    public void cancelProcesses(UUID officeFileId, String comment) {
        persistence.getTransaction().execute(em -> {
            List<Doc> docs = em
                    .createQuery("select d from df$Doc d join d.procs p" +
                            "   where p.active = true " +
                            "   and d.docOfficeData.officeFile.id = ?1 " +
                            "   and d.template = false")
                    .setParameter(1, officeFileId)
                    .getResultList();

            for (Doc doc : docs) {
                wfEngineAPI.cancelProcessInCard(doc, comment);
            }
        });
    }

    protected String getLocState(String messagesPack, String key) {
        Pattern pattern = Pattern.compile("[^ ,]+");
        Matcher matcher = pattern.matcher(key);

        Set<String> states = new HashSet<>();
        while (matcher.find()) {
            states.add(messageTools.loadString(messagesPack, "msg://" + matcher.group()));
        }

        return Joiner.on(", ").join(states);
    }

    protected String toStr(Object value) {
        // Null becomes an empty string so that cells never show the text "null".
        return value != null ? String.valueOf(value): "";
    }
}

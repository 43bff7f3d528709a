/*
 * Extends the standard full-text indexer so that a file with no text parser, or a PDF that yields
 * only line breaks, first goes through image recognition, and the recognized file is indexed
 * instead. Text extraction runs through Apache Tika parsers into a StringWriter and is appended to
 * the index text builder. Recognition is tied to the workflow attachment that owns the file. An
 * already recognized file on the attachment is reused, a new one is created through the
 * recognition worker, and a file with no attachment gets a lazy-load record and is skipped for
 * now.
 */
package com.telsaria.thesis.core.fts;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.app.filestorage.FileStorage;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.fts.core.sys.LuceneIndexerBean;
import com.telsaria.thesis.core.app.workflow.ImageRecognitionWorker;
import com.telsaria.thesis.core.entity.LazyLoadAttachment;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.parser.microsoft.OfficeParser;
import org.apache.tika.parser.microsoft.ooxml.OOXMLParser;
import org.apache.tika.parser.pdf.PDFParser;
import org.apache.tika.sax.BodyContentHandler;

public class RecognitionLuceneIndexer extends LuceneIndexerBean {
    private static final String ERROR_INDEXING_FILE = "Error indexing file ";
    private static final String SUCCESS_RECOGNIZING = "Success recognizing: ";
    private static final String TO = " to ";
    private static final String EDIT_VIEW = "edit";

    private static Log log = LogFactory.getLog(RecognitionLuceneIndexer.class);

    @Inject
    protected ImageRecognitionWorker imageRecognitionWorker;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected Metadata cubaMetadata;

    /**
     * Entry point from the base indexer. It starts the normal pass, where recognition is tried
     * only if no parser matches the file.
     */
    @Override
    protected void appendFileContent(StringBuilder sb, FileDescriptor fileDescriptor) {
        appendFileContent(sb, fileDescriptor, false);
    }

    /**
     * The flag marks the second pass for a scanned PDF. It forces recognition even though a PDF
     * parser exists, and it stops further recursion because isPdfForRecognize returns false when
     * it is set.
     */
    private void appendFileContent(StringBuilder sb, FileDescriptor fileDescriptor, boolean isPdfForRecognize){
        Parser parser = getParser(fileDescriptor);
        if (parser == null || isPdfForRecognize) {
            // From here on, fileDescriptor may point to the recognized file, so the parser is
            // looked up again for its extension. A null from recognition or from that lookup means
            // nothing is appended.
            fileDescriptor = recognizeFile(fileDescriptor);
            if (fileDescriptor == null) {
                return;
            }
            parser = getParser(fileDescriptor);
            if (parser == null) {
                return;
            }
        }

        FileStorageAPI fs = AppBeans.get(FileStorageAPI.NAME);
        byte[] data;
        try {
            // The whole file is held in memory because the Office fallback below parses the same
            // bytes a second time.
            data = fs.loadFile(fileDescriptor);
        } catch (FileStorageException e) {
            log.error(ERROR_INDEXING_FILE + FileStorage.getFileName(fileDescriptor) + ": " + e.getMessage());
            return;
        }
        InputStream stream = new ByteArrayInputStream(data);
        StringWriter stringWriter = new StringWriter();
        try {
            parser.parse(stream, new BodyContentHandler(stringWriter), new org.apache.tika.metadata.Metadata(), new ParseContext());
        } catch (OfficeXmlFileException e) {
            if (!(parser instanceof OfficeParser)) {
                log.error("Error indexing file " + FileStorage.getFileName(fileDescriptor), e);
                return;
            }
            parser = new OOXMLParser();
            try {
                stream = new ByteArrayInputStream(data);
                stringWriter = new StringWriter();
                parser.parse(stream, new BodyContentHandler(stringWriter), new org.apache.tika.metadata.Metadata(), new ParseContext());
            } catch (Exception e1) {
                log.error("Error indexing file " + FileStorage.getFileName(fileDescriptor), e1);
                return;
            }

        } catch (Exception e) {
            log.error("Error indexing file " + FileStorage.getFileName(fileDescriptor), e);
            return;
        }

        // Example: a scanned PDF parses to "\n\n\n", so the normal pass recurses with the flag
        // set. That pass runs recognition on the same descriptor and appends the recognized text
        // first.
        if (isPdfForRecognize(parser, isPdfForRecognize, stringWriter.toString())) {
            appendFileContent(sb, fileDescriptor, true);
        }

        // The text of this pass is appended after any text added by the recursive call, including
        // the line breaks from a scanned PDF.
        appendString(sb, stringWriter.toString());
    }

    // a PDF without a text layer yields only line breaks and has to be recognized
    private boolean isPdfForRecognize(Parser parser, boolean isPdfNotRecognized, String  strValue){
        return (parser instanceof PDFParser) &&
                (StringUtils.containsOnly(strValue, "\n")) &&
                (!isPdfNotRecognized);
    }

    /**
     * Returns the descriptor to index in place of the given one. It returns null for an
     * unsupported extension, when recognition is not possible yet, or when recognition fails.
     */
    private FileDescriptor recognizeFile(FileDescriptor currentFileDescriptor){
        FileDescriptor recognitionFileDescriptor = null;
        String ext = currentFileDescriptor.getExtension();
        if (enableRecognitionAndCheckExtension(ext)) {
            Attachment currentAttachment = getAttachmentByCurrentFileDescriptor(currentFileDescriptor);
            // A file not linked to any attachment gets a LazyLoadAttachment record instead of
            // being recognized now.
            if (currentAttachment == null) {
                createLazyLoadAttachment(currentFileDescriptor);
                return null;
            }
            // Reusing the stored recognized file avoids running recognition again each time the
            // file is reindexed.
            if (isRecognizedFileDescriptorExists(currentAttachment)) {
                return currentAttachment.getRecognizedFile();
            }
            byte[] bytes = getBytesFromFileDescriptor(currentFileDescriptor);
            if (bytes == null) {
                return null;
            }
            byte[] recognitionBytes = initRecognition(bytes);
            // When recognition fails, the attachment is merged in a new transaction and null is
            // returned, so the file contributes no text.
            if (recognitionBytesIsNull(recognitionBytes)) {
                commitFileDescriptor(currentAttachment);
                return null;
            }
            // The worker builds the recognized file descriptor from the result bytes, the source
            // file and its attachment.
            recognitionFileDescriptor = createFileDescriptor(recognitionBytes, currentFileDescriptor, currentAttachment);
            log.info(SUCCESS_RECOGNIZING + currentAttachment.getName() + TO + recognitionFileDescriptor.getName());
        }
        return recognitionFileDescriptor;
    }

    /**
     * Stamps the record with the current time and the name of the current or substituted user. It
     * then persists the record through the current entity manager without opening a transaction of
     * its own.
     */
    private void createLazyLoadAttachment(FileDescriptor currentFileDescriptor) {
        LazyLoadAttachment lazyLoadAttachment = cubaMetadata.create(LazyLoadAttachment.class);
        lazyLoadAttachment.setCreateTs(timeSource.currentTimestamp());
        lazyLoadAttachment.setCreatedBy(userSessionSource.getUserSession().getCurrentOrSubstitutedUser().getName());
        lazyLoadAttachment.setFile(currentFileDescriptor);
        EntityManager em = persistence.getEntityManager();
        em.persist(lazyLoadAttachment);
        log.debug("Create LazyLoadAttachment");
    }

    private boolean isRecognizedFileDescriptorExists(Attachment currentAttachment){
        return currentAttachment.getRecognizedFile() != null;
    }

    private boolean recognitionBytesIsNull(byte[] recognitionBytes){
        return recognitionBytes == null;
    }

    /**
     * Looks up attachments whose file is the given descriptor, in a transaction of its own,
     * loading the edit view with partial entities allowed. If several match, the first in the
     * result is used; if none match, the result is null.
     */
    @Nullable
    private Attachment getAttachmentByCurrentFileDescriptor(FileDescriptor currentFileDescriptor){
        Transaction tx = persistence.createTransaction();
        List<Attachment> resultAttachments;
        try {
            EntityManager em = persistence.getEntityManager();
            Query query = em.createQuery("select a from wf$Attachment a where a.file.id = :currentFileDescriptor");
            query.setParameter("currentFileDescriptor", currentFileDescriptor);
            query.setView(cubaMetadata.getViewRepository().getView(Attachment.class, EDIT_VIEW)
                    .setLoadPartialEntities(true));
            resultAttachments = query.getResultList();
            tx.commit();
        } finally {
            tx.end();
        }
        if (!CollectionUtils.isEmpty(resultAttachments)) {
            return resultAttachments.get(0);
        }
        return null;
    }

    /**
     * Subclasses can override this check; by default the worker alone decides from the extension.
     */
    protected boolean enableRecognitionAndCheckExtension(String ext){
        return (imageRecognitionWorker.isSupportedSourceFormatsFTS(ext));
    }

    private byte[] getBytesFromFileDescriptor(FileDescriptor fileDescriptor) {
        FileStorageAPI fileStorageAPI = AppBeans.get(FileStorageAPI.NAME);
        // If loading fails, null is returned and recognition is skipped.
        byte[] bytes = null;
        try {
            bytes =  fileStorageAPI.loadFile(fileDescriptor);
        } catch (FileStorageException e) {
            log.error(ERROR_INDEXING_FILE + FileStorage.getFileName(fileDescriptor), e);
        }
        return bytes;
    }

    /**
     * Any exception from the recognition worker becomes null, which recognizeFile treats as failed
     * recognition.
     */
    protected byte[] initRecognition(byte[] bytes) {
        try{
            return imageRecognitionWorker.recognizeImage(bytes);
        } catch (Exception e){
            return null;
        }
    }

    private FileDescriptor createFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment) {
        return imageRecognitionWorker.createRecognizedFileDescriptor(recognitionBytes, currentFileDescriptor, currentAttachment);
    }

    /**
     * Merges the attachment in a transaction of its own and commits whatever state it carries
     * after a failed recognition.
     */
    private void commitFileDescriptor(Attachment attachment) {
        Transaction tx = persistence.createTransaction();
        try {
            persistence.getEntityManager().merge(attachment);
            tx.commit();
        } finally {
            tx.end();
        }
    }
}

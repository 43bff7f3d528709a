/*
 * Performs text recognition by sending image bytes to a SOAP recognition server and storing the
 * results as files. The main batch method builds a fresh client from configuration, creates a
 * ticket for the configured workflow, attaches each image as an input file and returns one byte
 * array per job document. The other entry points feed it. File-based methods load bytes from file
 * storage first. The PDF path extracts embedded page images, merges them into one result and saves
 * it under a name derived from the source. createRecognizedFileDescriptor additionally links the
 * saved file to an attachment and commits both in one transaction.
 */
package com.telsaria.thesis.core.abbyy.rs;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;
import com.telsaria.thesis.core.abbyy.rs.ws4x.ArrayOfInputFile;
import com.telsaria.thesis.core.abbyy.rs.ws4x.DocumentSeparationMethodEnum;
import com.telsaria.thesis.core.abbyy.rs.ws4x.FileContainer;
import com.telsaria.thesis.core.abbyy.rs.ws4x.InputFile;
import com.telsaria.thesis.core.abbyy.rs.ws4x.JobDocument;
import com.telsaria.thesis.core.abbyy.rs.ws4x.OutputDocument;
import com.telsaria.thesis.core.abbyy.rs.ws4x.RSSoapService;
import com.telsaria.thesis.core.abbyy.rs.ws4x.RSSoapServiceSoap;
import com.telsaria.thesis.core.abbyy.rs.ws4x.XmlResult;
import com.telsaria.thesis.core.abbyy.rs.ws4x.XmlTicket;
import com.telsaria.thesis.core.app.ImageRecognitionAPIProvided;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.fts.RecognitionLuceneIndexer;
import com.telsaria.workflow.core.entity.Attachment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Component;

/**
 * The bean is only registered when thesis.scan.recognitionProvider equals PROVIDER_NAME.
 */
@ConditionalOnAppProperty(property = "thesis.scan.recognitionProvider", value = AbbyyRSImageRecognitionWorker.PROVIDER_NAME)
@Component("thesis_ImageRecognitionAbbyyRS")
public class AbbyyRSImageRecognitionWorker implements ImageRecognitionAPIProvided {

    public static final String PROVIDER_NAME = "AbbyyRS";
    private static final String POINT_STR = ".";
    private static final String RECOGNITION_MSG = "recognition";
    private static final String DD_MM_YYYY = "dd.MM.yyyy";

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected Configuration configuration;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    @Inject
    protected LicensingAPI licensingAPI;

    @Inject
    protected Metadata metadata;

    @Override
    public byte[] recognizeImage(byte[] imageData) {
        // Uses merged mode, so the server should produce a single document, which is read as
        // element 0; an empty result list makes get(0) throw.
        return recognizeImages(Collections.singletonList(imageData), false).get(0);
    }

    @Override
    public byte[] recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean isForcedRecognition) {
        // Loads the one descriptor's bytes and recognizes them in merged mode, returning the first
        // output.
        return recognizeImageFiles(Collections.singletonList(fileDescriptor), false, isForcedRecognition).get(0);
    }

    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately) {
        return recognizeImages(imagesData, separately, false);
    }

    @Override
    public List<byte[]> recognizeImageFiles(List<FileDescriptor> fileDescriptors, boolean separately, boolean isForcedRecognition) {
        // Files are loaded in order; the first storage failure reaches the caller as an unchecked
        // exception.
        List<byte[]> imageData = new ArrayList<>();
        // The loaded byte arrays keep the order of the descriptors, which is the order the input
        // files are sent in.
        for (FileDescriptor fileDescriptor : fileDescriptors) {
            try {
                imageData.add(fileStorageAPI.loadFile(fileDescriptor));
            } catch (FileStorageException e) {
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return recognizeImages(imageData, separately, isForcedRecognition);
    }

    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately, boolean isForcedRecognition) {
        try {
            // Configuration is read on every call rather than cached in a field.
            final AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);

            // A new SOAP client is built for each call from webServiceEndpoint. The QName
            // namespace and local name must match the service definition, or client creation
            // fails.
            RSSoapService service = new RSSoapService(
                    new URL(config.getWebServiceEndpoint()),
                    new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapService")
            );
            RSSoapServiceSoap soap = service.getRSSoapServiceSoap();
            // The ticket is created for the server endpoint and workflow name, and the same pair
            // is passed again to processTicket below.
            XmlTicket ticket = soap.createTicket(config.getServerEndpoint(), config.getWorkflowName());

            ArrayOfInputFile inputFiles = new ArrayOfInputFile();

            // Each image becomes one InputFile in list order; an empty imagesData list sends a
            // ticket with no input files.
            for (byte[] bytes : imagesData) {
                FileContainer file = new FileContainer();
                file.setFileContents(bytes);

                InputFile inputFile = new InputFile();
                inputFile.setFileData(file);
                inputFiles.getInputFile().add(inputFile);
            }

            //separately = false - документ на выходе будет сформирован в единый файл
            //separately = true - документ на выходе будет сформирован в разные файлы
            ticket.getExportParams().setSeparationMethod(
                    separately ?
                            DocumentSeparationMethodEnum.DSM_ONE_FILE_PER_IMAGE :
                            DocumentSeparationMethodEnum.DSM_MERGE_INTO_SINGLE_FILE);
            // The input files are attached only after the separation method is set; both are
            // carried in the same ticket object.
            ticket.setInputFiles(inputFiles);
            // processTicket blocks until the server returns the job result for the whole ticket.
            XmlResult xmlResult = soap.processTicket(config.getServerEndpoint(), config.getWorkflowName(), ticket);
            List<byte[]> result = new ArrayList<>();
            // Produces one entry per job document. In per-image mode that allows one result per
            // input, and in merged mode callers read only element 0.
            for (JobDocument jobDocument : xmlResult.getJobDocuments().getJobDocument()) {
                // Only the first output document of each job and the first file container within
                // it are used; any further documents or files are ignored.
                OutputDocument outputDocument = jobDocument.getOutputDocuments().getOutputDocument().get(0);
                result.add(outputDocument.getFiles().getFileContainer().get(0).getFileContents());
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public FileDescriptor recognizeImage(FileDescriptor fileDescriptor) {
        // Stays null for a null descriptor or a non-PDF file, and in that case the method returns
        // null without saving anything.
        byte[] recognitionBytes = null;
        List<byte[]> byteImages = new ArrayList<>();
        // The extension check is case-insensitive; a null extension counts as non-PDF.
        if (fileDescriptor != null && "pdf".equalsIgnoreCase(fileDescriptor.getExtension())) {
            // Try-with-resources closes the PDF document and then the storage stream, even when
            // extraction fails.
            try (InputStream iStream = fileStorageAPI.openStream(fileDescriptor);
                 PDDocument pdDoc = PDDocument.load(iStream)) {

                for (PDPage page : pdDoc.getDocumentCatalog().getPages()) {
                    PDResources resources = page.getResources();
                    // Only XObjects listed in each page's own resources are inspected; images
                    // nested inside form XObjects are not reached, because non-image XObjects are
                    // skipped.
                    Iterable<COSName> imageNames = resources.getXObjectNames();
                    if (imageNames != null) {
                        for (COSName imageName : imageNames) {
                            PDXObject xObject = resources.getXObject(imageName);
                            if (!(xObject instanceof PDImageXObject)) continue;
                            PDImageXObject image = (PDImageXObject) xObject;
                            // getOpaqueImage yields the image without its transparency mask; a
                            // null result skips that image.
                            BufferedImage bufImage = image.getOpaqueImage();
                            if (bufImage == null) continue;
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // ImageIO.write returns false when no writer exists for the image's
                            // suffix, and such images are silently skipped.
                            if (!ImageIO.write(bufImage, image.getSuffix(), baos)) continue;
                            baos.flush();
                            byte[] imageInByte = baos.toByteArray();
                            baos.close();
                            if (imageInByte != null) byteImages.add(imageInByte);
                        }
                    }
                }
            } catch (IOException | FileStorageException e) {
                // If reading the PDF fails, the failure reaches the caller as an unchecked
                // exception.
                throw new RuntimeException(e.getMessage(), e);
            }

            // Images from all pages are sent together in merged mode, so the first returned entry
            // holds the text for the whole PDF.
            List<byte[]> bytes = recognizeImages(byteImages, false);
            if (bytes != null && bytes.size() != 0)
                recognitionBytes = bytes.get(0);
        }

        // If saving below fails, the failure reaches the caller as an unchecked exception.
        if (recognitionBytes == null) return null;

        // A new descriptor is created through metadata, and its bytes are written to file storage
        // here but not persisted to the database on this path.
        FileDescriptor recognitionFileDescriptor = metadata.create(FileDescriptor.class);
        String ext = getOutputFormat();
        recognitionFileDescriptor.setExtension(ext);
        // The stored name comes from the source descriptor, so the recognized file reads as a
        // variant of the original.
        String name = buildRecognizeFileNameByFileDescriptor(fileDescriptor);
        recognitionFileDescriptor.setName(name);
        recognitionFileDescriptor.setCreateDate(timeSource.currentTimestamp());
        recognitionFileDescriptor.setSize((long) recognitionBytes.length);
        try {
            fileStorageAPI.saveFile(recognitionFileDescriptor, recognitionBytes);
        } catch (FileStorageException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        return recognitionFileDescriptor;
    }

    @Override
    public List<String> getSupportedFormats() {
        final AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
        // The property is split on semicolons with no trimming or case change. For example,
        // "PDF;TIFF" gives [PDF, TIFF], while "PDF; TIFF" keeps the leading space in " TIFF".
        return Arrays.asList(config.getSupportedFormats().split(";"));
    }

    @Override
    public String getOutputFormat() {
        final AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
        return config.getOutputFormat();
    }

    @Override
    public boolean isSupportedSourceFormats(String extension) {
        List<String> supportedSourceFormats = getSupportedFormats();
        // A "*" entry accepts any extension, including null. Otherwise the extension is
        // upper-cased before lookup, so "pdf" matches a "PDF" entry, but a lower-case "pdf" entry
        // in configuration never matches.
        return supportedSourceFormats.contains("*") ||
                extension != null && supportedSourceFormats.contains(extension.toUpperCase());
    }

    @Override
    public boolean isSupportedSourceFormatsFTS(String extension) {
        List<String> supportedSourceFormats = getSupportedFormatsFTS();
        // Same rule as isSupportedSourceFormats, applied to the FTS list.
        return supportedSourceFormats.contains("*") ||
                extension != null && supportedSourceFormats.contains(extension.toUpperCase());
    }

    @Override
    public List<String> getSupportedFormatsFTS() {
        final AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
        return Arrays.asList(config.getSupportedFormatsFTS().split(";"));
    }

    @Override
    public FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor,
                                                         Attachment currentAttachment) {

        // Builds and saves the descriptor the same way as the PDF path. The file reaches storage
        // before the database commit below.
        FileDescriptor recognitionFileDescriptor = metadata.create(FileDescriptor.class);
        String ext = getOutputFormat();
        recognitionFileDescriptor.setExtension(ext);
        String name = buildRecognizeFileNameByFileDescriptor(currentFileDescriptor);
        recognitionFileDescriptor.setName(name);
        recognitionFileDescriptor.setCreateDate(timeSource.currentTimestamp());
        recognitionFileDescriptor.setSize((long) recognitionBytes.length);
        try {
            fileStorageAPI.saveFile(recognitionFileDescriptor, recognitionBytes);
        } catch (FileStorageException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // The attachment must reference the new descriptor before the commit, so that the merge
        // stores the link.
        currentAttachment.setRecognizedFile(recognitionFileDescriptor);
        // Persists the descriptor and merges the attachment in one transaction.
        commitFileDescriptor(recognitionFileDescriptor, currentAttachment);
        return recognitionFileDescriptor;
    }

    @Override
    public String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor) {
        final String ext = getOutputFormat();
        String name = currentFileDescriptor.getName();
        // Only the last dot separates the extension. For example, "scan.v2.pdf" keeps "scan.v2", a
        // name without a dot is kept whole, and ".pdf" leaves an empty base.
        int lastIndex = name.lastIndexOf(POINT_STR);
        StringBuilder nameBuilder = lastIndex == -1 ?
                new StringBuilder(name) :
                new StringBuilder(name.substring(0, lastIndex));
        // The result reads "<base> <recognition message> <date as dd.MM.yyyy>.<output format>".
        // The message comes from RecognitionLuceneIndexer's message pack under the key
        // "recognition", and a new SimpleDateFormat is created on each call.
        nameBuilder.append(" ").append(messages.getMessage(RecognitionLuceneIndexer.class, RECOGNITION_MSG))
                .append(" ").append(new SimpleDateFormat(DD_MM_YYYY).format(timeSource.currentTimestamp()))
                .append(POINT_STR).append(ext);

        return nameBuilder.toString();
    }

    @Override
    public boolean getRecognitionInFtsEnabled() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        // Full-text search recognition requires the general recognition switch as well as the
        // FTS-specific flag.
        return getRecognitionEnabled() && thesisConfig.getUseRecognitionServiceInFts();
    }

    @Override
    public boolean getRecognitionEnabled() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        //Для редакции 1 распознавание отключено
        return thesisConfig.getUseRecognition() && licensingAPI.getEdition() != 1;
    }

    private void commitFileDescriptor(FileDescriptor fileDescriptor, Attachment attachment) {
        // end() runs in finally, so the transaction is closed even when persist, merge or commit
        // throws.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The new descriptor is persisted when present, then the attachment is merged so that
            // its recognizedFile reference is written in the same commit.
            if (fileDescriptor != null)
                em.persist(fileDescriptor);
            em.merge(attachment);
            tx.commit();
        } finally {
            tx.end();
        }
    }
}

/*
 * Turns images into recognized documents by sending them to a SOAP recognition service, and stores
 * the results as new files. The list method creates a ticket for the configured server and
 * workflow, attaches each image, and chooses between one output file per image or one merged file.
 * It then keeps the first file of each returned job document. For a stored PDF, the embedded page
 * images are extracted with PDFBox, recognized as one merged document, and saved under a name
 * built from the source name, a localized word and today's date. Configuration is read again on
 * each call.
 */
package com.telsaria.thesis.core.abbyyrs;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.abbyyrs.ws4x.ArrayOfInputFile;
import com.telsaria.thesis.core.abbyyrs.ws4x.DocumentSeparationMethodEnum;
import com.telsaria.thesis.core.abbyyrs.ws4x.FileContainer;
import com.telsaria.thesis.core.abbyyrs.ws4x.InputFile;
import com.telsaria.thesis.core.abbyyrs.ws4x.JobDocument;
import com.telsaria.thesis.core.abbyyrs.ws4x.OutputDocument;
import com.telsaria.thesis.core.abbyyrs.ws4x.RSSoapService;
import com.telsaria.thesis.core.abbyyrs.ws4x.RSSoapServiceSoap;
import com.telsaria.thesis.core.abbyyrs.ws4x.XmlResult;
import com.telsaria.thesis.core.abbyyrs.ws4x.XmlTicket;
import com.telsaria.thesis.core.app.ImageRecognitionAPI;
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
import java.util.Map;

import javax.imageio.ImageIO;
import javax.inject.Inject;
import javax.xml.namespace.QName;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;

public class AbbyyRSImageRecognitionWorker implements ImageRecognitionAPI {

    /**
     * Used both to cut the source extension off and to join the new one on.
     */
    private static final String POINT_STR = ".";
    private static final String RECOGNITION_MSG = "recognition";
    private static final String DD_MM_YYYY = "dd.MM.yyyy";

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

    /** @return Recognized one byteImage */
    @Override
    public byte[] recognizeImage(byte[] imageData) {
        // The single image is sent with merging, so the one returned document is read from index
        // 0.
        return recognizeImages(Collections.singletonList(imageData), false).get(0);
    }

    /** @return Recognized documents, one per image if separately is set, otherwise merged into one */
    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately) {
        // Any failure here, such as a malformed endpoint URL or a SOAP fault, is rethrown by the
        // catch below wrapped in a RuntimeException.
        try {
            AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
            // The client is rebuilt from the configured endpoint on every call, and the service
            // namespace and name are given explicitly as a QName.
            RSSoapService service = new RSSoapService(
                    new URL(config.getWebServiceEndpoint()),
                    new QName("http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", "RSSoapService")
            );
            RSSoapServiceSoap soap =
                    service.getRSSoapServiceSoap();
            // The server creates the ticket for the configured location and workflow, and its
            // export parameters are changed locally before it is submitted.
            XmlTicket ticket = soap.createTicket(config.getServerEndpoint(), config.getWorkflowName());
            ArrayOfInputFile inputFiles = new ArrayOfInputFile();
            // Each image becomes one InputFile, kept in the order of the given list.
            for (byte[] bytes : imagesData) {
                FileContainer file = new FileContainer();
                file.setFileContents(bytes);
                InputFile inputFile = new InputFile();
                inputFile.setFileData(file);
                inputFiles.getInputFile().add(inputFile);
            }

            // When separately is true, the request asks for one output file per image. When it is
            // false, all images are merged into a single file, so the result normally holds one
            // entry.
            ticket.getExportParams().setSeparationMethod(
                    separately ?
                            DocumentSeparationMethodEnum.DSM_ONE_FILE_PER_IMAGE :
                            DocumentSeparationMethodEnum.DSM_MERGE_INTO_SINGLE_FILE);

            ticket.setInputFiles(inputFiles);
            // The filled ticket is sent with the same location and workflow, and the call waits
            // until the server returns its result.
            XmlResult xmlResult = soap.processTicket(config.getServerEndpoint(), config.getWorkflowName(), ticket);

            List<byte[]> result = new ArrayList<>();
            // Only the first output document of each job document is kept, and only that
            // document's first file. Any further formats or files returned are ignored.
            for (JobDocument jobDocument : xmlResult.getJobDocuments().getJobDocument()) {
                OutputDocument outputDocument = jobDocument.getOutputDocuments().getOutputDocument().get(0);
                result.add(outputDocument.getFiles().getFileContainer().get(0).getFileContents());
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public FileDescriptor recognizeImage(FileDescriptor fileDescriptor) {
        // This stays null unless a PDF gives a non-empty recognition result, and a null value here
        // makes the method return null.
        byte[] recognitionBytes = null;
        InputStream iStream = null;
        PDDocument pdDoc = null;

        List<byte[]> byteImages = new ArrayList<>();

        // Only descriptors with the extension pdf, in any letter case, are processed. A null
        // descriptor or any other file type returns null.
        if (fileDescriptor != null && fileDescriptor.getExtension().toLowerCase().equals("pdf")) {
            try {
                iStream = fileStorageAPI.openStream(fileDescriptor);
                pdDoc = PDDocument.load(iStream);
                List pages = pdDoc.getDocumentCatalog().getAllPages();
                for (Object p : pages) {
                    PDPage page = (PDPage) p;

                    PDResources resources = page.getResources();
                    // Images come from each page's resource map, keyed by resource name, and a
                    // page whose map is null is skipped.
                    Map images = resources.getImages();
                    if (images != null) {
                        for (Object key : images.keySet()) {
                            PDXObjectImage image = (PDXObjectImage) images.get(key);

                            BufferedImage bufImage = image.getRGBImage();
                            // An image that cannot be turned into RGB is skipped, so it does not
                            // fail the whole document.
                            if (bufImage == null) continue;

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // ImageIO.write returns false when no writer exists for the image's
                            // suffix, and that image is then skipped.
                            if (!ImageIO.write(bufImage, image.getSuffix(), baos)) continue;
                            baos.flush();

                            byte[] imageInByte = baos.toByteArray();
                            baos.close();

                            if (imageInByte != null) {
                                byteImages.add(imageInByte);
                            }
                        }
                    }

                }
            } catch (IOException e) {
                // A read or storage failure is rethrown unchecked, so a partial image list is not
                // sent for recognition.
                throw new RuntimeException(e);
            } catch (FileStorageException e) {
                throw new RuntimeException(e);
            } finally {
                // The document and the stream are closed in finally, and errors from closing are
                // swallowed so they cannot replace an exception already being thrown.
                if(pdDoc != null){
                    try {
                        pdDoc.close();
                    } catch(Exception exc){}
                }
                if(iStream != null) {
                    try {
                        iStream.close();
                    } catch (Exception exc){}
                }
            }

            // All extracted images go out in one merged request, so at most the first returned
            // document is used. The call is made even when no image was extracted.
            List<byte[]> bytes = recognizeImages(byteImages, false);
            if (bytes != null && bytes.size() != 0) {
                recognitionBytes = bytes.get(0);
            }
        }

        if (recognitionBytes == null) {
            return null;
        }

        // The descriptor takes the configured output format as its extension. It is saved to file
        // storage but not persisted as an entity, unlike in createRecognizedFileDescriptor.
        FileDescriptor recognitionFileDescriptor = new FileDescriptor();

        String ext = getOutputFormat();
        recognitionFileDescriptor.setExtension(ext);

        String name = buildRecognizeFileNameByFileDescriptor(fileDescriptor);

        recognitionFileDescriptor.setName(name);
        recognitionFileDescriptor.setCreateDate(timeSource.currentTimestamp());

        recognitionFileDescriptor.setSize((long) recognitionBytes.length);

        try {
            // A save failure is rethrown unchecked, so no descriptor without stored content is
            // returned.
            fileStorageAPI.saveFile(recognitionFileDescriptor, recognitionBytes);
        } catch (FileStorageException e) {
            throw new RuntimeException(e);
        }

        return recognitionFileDescriptor;
    }

    @Override
    public List<String> getSupportedFormats() {
        AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
        // The value is split on semicolons without trimming, so PDF;TIFF gives [PDF, TIFF].
        return Arrays.asList(config.getSupportedFormats().split(";"));
    }

    @Override
    public String getOutputFormat(){
        AbbyyRSConfig config = configuration.getConfig(AbbyyRSConfig.class);
        return config.getOutputFormat();
    }

    @Override
    public boolean isSupportedSourceFormats(String extension){
        List<String> supportedSourceFormats = getSupportedFormats();
        // An entry of * accepts any extension, even null. Otherwise the extension is upper-cased
        // before matching, so a configured pdf entry never matches while PDF does.
        return (supportedSourceFormats.contains("*")
                || extension != null && supportedSourceFormats.contains(extension.toUpperCase()));
    }

    @Override
    public FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment) {
        FileDescriptor recognitionFileDescriptor = new FileDescriptor();

        String ext = getOutputFormat();
        recognitionFileDescriptor.setExtension(ext);

        String name = buildRecognizeFileNameByFileDescriptor(currentFileDescriptor);

        recognitionFileDescriptor.setName(name);
        recognitionFileDescriptor.setCreateDate(timeSource.currentTimestamp());

        recognitionFileDescriptor.setSize((long) recognitionBytes.length);

        try {
            fileStorageAPI.saveFile(recognitionFileDescriptor, recognitionBytes);
        } catch (FileStorageException e) {
            throw new RuntimeException(e);
        }

        // The attachment is linked to the new file before the commit, so the merge stores the
        // link.
        currentAttachment.setRecognizedFile(recognitionFileDescriptor);
        commitFileDescriptor(recognitionFileDescriptor, currentAttachment);
        return recognitionFileDescriptor;
    }

    @Override
    public String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor) {
        String ext = getOutputFormat();

        // removes file extension from file name
        String name = currentFileDescriptor.getName();
        // Only the last dot and what follows it are removed, so report.v2.pdf keeps report.v2, and
        // a name without a dot is kept whole.
        int lastIndex = name.lastIndexOf(POINT_STR);
        StringBuilder nameBuilder = lastIndex == -1 ? new StringBuilder(name) : new StringBuilder(name.substring(0, lastIndex));

        // The name is the base name, a space, the localized recognition message, a space, today's
        // date, a dot and the output format. For example, scan.tif with output pdf gives "scan
        // <message> <dd.MM.yyyy>.pdf".
        nameBuilder.append(" ")
                .append(messages.getMessage(RecognitionLuceneIndexer.class, RECOGNITION_MSG))
                .append(" ")
                .append(new SimpleDateFormat(DD_MM_YYYY).format(timeSource.currentTimestamp()))
                .append(POINT_STR)
                .append(ext)
        ;
        return nameBuilder.toString();
    }

    @Override
    public boolean getRecognitionInFtsEnabled() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        // Both the full-text-search flag and an edition other than 1 are required, and either
        // condition alone gives false.
        return thesisConfig.getUseRecognitionServiceInFts() && licensingAPI.getEdition() != 1;
    }

    private void commitFileDescriptor(FileDescriptor fileDescriptor, Attachment attachment){
        // The descriptor is persisted and the attachment merged in one transaction, so they are
        // committed together.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            if (fileDescriptor != null) {
                em.persist((Entity) fileDescriptor);
            }
            em.merge((Entity) attachment);
            tx.commit();
        } finally {
            // end() runs whether or not commit was reached, closing the transaction on every path.
            tx.end();
        }
    }
}

/*
 * Sends images to a remote OCR service over HTTP and stores what comes back as new files. File
 * descriptors and PDFs are first turned into byte arrays in memory. All byte-array paths then end
 * in the three-argument recognizeImages. That method probes the service with a HEAD request, posts
 * every image in one multipart request, and splits the multipart reply on a fixed boundary into
 * result byte arrays. Results become new FileDescriptors, written to file storage and, when called
 * through createRecognizedFileDescriptor, linked to an attachment inside transactions. The
 * recognition config supplies the URL, timeouts, profile and format lists, while config flags and
 * the license decide whether recognition is enabled.
 */
package com.telsaria.thesis.core.abbyy.recognition;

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
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewBuilder;
import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;
import com.telsaria.thesis.core.abbyy.auth.AbbyyCredentials;
import com.telsaria.thesis.core.app.ImageRecognitionAPIProvided;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.exception.TezisOCRException;
import com.telsaria.thesis.core.fts.RecognitionLuceneIndexer;
import com.telsaria.workflow.core.entity.Attachment;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.springframework.stereotype.Component;

/**
 * Class TezisOCRWorker is intended to recognize images or image pdf files by THESIS OCR Service.
 * On application start an instance of TezisOCRWorker is registered in Spring context under
 * 'thesis_ImageRecognitionTezisOCR' alias. To make the system use it add <strong>thesis.scan.recognitionProvider=TezisOCR</strong> in app.properties
 */
@Component("thesis_ImageRecognitionTezisOCR")
@ConditionalOnAppProperty(property = "thesis.scan.recognitionProvider", value = "TezisOCR")
public class TezisOCRWorker implements ImageRecognitionAPIProvided {

    /**
     * Holds the same value that the conditional annotation requires for
     * thesis.scan.recognitionProvider.
     */
    public static final String PROVIDER_NAME = "TezisOCR";

    /**
     * Used twice when building a result name: to find where the source extension starts, and to
     * join the output extension to the new name.
     */
    protected final static String POINT_STR = ".";

    /**
     * Message key looked up in the message pack of RecognitionLuceneIndexer to get the localized
     * word placed inside result file names.
     */
    protected final static String RECOGNITION_MSG = "recognition";
    /**
     * Date pattern for result file names; a new SimpleDateFormat is built on each call, so no
     * formatter instance is shared between threads.
     */
    protected final static String DD_MM_YYYY = "dd.MM.yyyy";

    /**
     * The worker parses the service's multipart response with this fixed boundary instead of
     * reading it from the Content-Type header.
     */
    public static final String BOUNDARY = "-----------------------------28947758029299";

    protected Log log = LogFactory.getLog(getClass());

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Configuration configuration;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Messages messages;

    @Inject
    protected Persistence persistence;

    /**
     * Supplies the recognition URL, connect and socket timeouts, optional recognition profile,
     * output format and the semicolon-separated format lists.
     */
    @Inject
    protected TezisOCRRecognitionConfig tezisOCRRecognitionConfig;

    @Inject
    protected LicensingAPI licensingAPI;

    /**
     * Injected by bean name; getCredentialsProvider returns null when it is absent, and requests
     * then go out without authentication.
     */
    @Resource(name = "ts_AbbyyCredentials")
    private AbbyyCredentials credentials;

    @PostConstruct
    public void init() {
        // Only logs; the bean stays registered, and getRecognitionEnabled checks the license again
        // on each call.
        if (!licensingAPI.getComparisonAndRecognitionEnabled()) {
            log.error("TezisOCR not supported by current license [Comparison and Recognition: Disabled]");
        }
    }

    /**
     * Used only for the HEAD probe. BasicResponseHandler throws HttpResponseException for a status
     * of 300 or above, which stops the call before any images are sent; subclasses may override
     * it.
     */
    protected ResponseHandler getResponseHandler() {
        return new BasicResponseHandler();
    }

    /**
     * Builds the provider from the recognition config, so credentials come from the same settings
     * object as the URL and timeouts.
     */
    protected CredentialsProvider getCredentialsProvider() {
        return credentials == null ? null : credentials.getCredentialsProvider(tezisOCRRecognitionConfig);
    }

    /**
     * Sends one image with separately set to false and forced recognition off, and keeps only the
     * first result part.
     */
    @Override
    public byte[] recognizeImage(byte[] imageData) {
        // Throws IndexOutOfBoundsException if the service returns no result parts.
        return recognizeImages(Collections.singletonList(imageData), false).get(0);
    }

    /**
     * Loads the descriptor's bytes through recognizeImageFiles as a one-element list with
     * separately false, passing the forced flag through.
     */
    @Override
    public byte[] recognizeImage(Attachment attachment, FileDescriptor fileDescriptor, boolean isForcedRecognition) {
        // Throws IndexOutOfBoundsException if the service returns no result parts.
        return recognizeImageFiles(Collections.singletonList(fileDescriptor), false, isForcedRecognition).get(0);
    }

    /**
     * Delegates with forced recognition turned off.
     */
    @Override
    public List<byte[]> recognizeImages(List<byte[]> imagesData, boolean separately) {
        return recognizeImages(imagesData, separately, false);
    }

    @Override
    public List<byte[]> recognizeImageFiles(List<FileDescriptor> fileDescriptors, boolean separately, boolean isForcedRecognition) {
        // On the first storage failure, throws without sending anything to the service.
        List<byte[]> imageData = new ArrayList<>();
        // Every file is read fully into memory before any request is made, so memory use grows
        // with the total size of all files.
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
        // Sends all images in one multipart POST and returns the body of every non-status part of
        // the multipart reply. A status part other than "success" raises TezisOCRException. An I/O
        // error while reading the reply is logged and rethrown as a RuntimeException.
        Map<String, InputStream> filesMap = new LinkedHashMap<>();
        // Declared outside the try so the finally block can shut down its connection manager; it
        // stays null if anything fails before the client is built.
        HttpClient client = null;
        try {
            CredentialsProvider credentialsProvider = getCredentialsProvider();

            // Apache HttpClient reads both timeouts in milliseconds.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(tezisOCRRecognitionConfig.getConnectionTimeout())
                    .setSocketTimeout(tezisOCRRecognitionConfig.getSocketTimeout())
                    .build();

            HttpClientBuilder builder = HttpClientBuilder.create()
                    .setDefaultRequestConfig(requestConfig);

            if (credentialsProvider != null) {
                builder.setDefaultCredentialsProvider(credentialsProvider);
            }

            // A new client is built on every call, so no connections are pooled between calls.
            client = builder.build();

            //light head request
            HttpHead lightRequest = new HttpHead(tezisOCRRecognitionConfig.getRecognitionUrl());
            // Throws on a 3xx or higher status before the images are sent.
            client.execute(lightRequest, getResponseHandler());

            for (byte[] bytes : imagesData) {
                // Keys are "1", "2", ... in input order. A LinkedHashMap keeps that order, so the
                // parts go out in sequence.
                filesMap.put(filesMap.keySet().size() + 1 + "", new ByteArrayInputStream(bytes));
            }

            // Posts to the same URL that the HEAD probe just checked.
            HttpPost request = new HttpPost(tezisOCRRecognitionConfig.getRecognitionUrl());

            MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

            for (Map.Entry<String, InputStream> entry : filesMap.entrySet()) {
                // The part key also serves as the file name, so the service sees names such as "1"
                // and "2".
                multipartEntityBuilder.addPart(entry.getKey(), new InputStreamBody(entry.getValue(), URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8.name())));
            }
            // The service receives the flag as the literal text "True" or "False"; the same form
            // is used for FORCED_RECOGNITION.
            multipartEntityBuilder.addPart("SEPARATE", new StringBody(separately ? "True" : "False"));
            // The profile part is added only when the configured value is neither null nor empty.
            if (StringUtils.isNotEmpty(tezisOCRRecognitionConfig.getRecognitionProfile())) {
                multipartEntityBuilder.addPart("RECOGNITION_PROFILE", new StringBody(tezisOCRRecognitionConfig.getRecognitionProfile()));
            }
            multipartEntityBuilder.addPart("FORCED_RECOGNITION", new StringBody(isForcedRecognition ? "True" : "False"));

            HttpEntity entity = multipartEntityBuilder.build();

            request.setEntity(entity);

            // Executed without a response handler, so the status code is checked by hand below.
            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            // HttpResponseException is an IOException, so it reaches the outer catch and leaves
            // the method wrapped in a RuntimeException.
            if (statusCode >= 300) {
                throw new HttpResponseException(statusCode, response.getStatusLine().getReasonPhrase());
            }

            // Results keep the order in which non-status parts appear in the reply, not any order
            // tied to the request keys.
            List<byte[]> result = new ArrayList<>();
            try (BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent())) {
                MultipartStream multipartStream = new MultipartStream(bis, BOUNDARY.getBytes());
                // Returns false when the reply contains no first boundary; the loop then never
                // runs and an empty list is returned.
                boolean nextPart = multipartStream.skipPreamble();
                while (nextPart) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try {
                        // Trimming removes surrounding whitespace and line breaks, so a status
                        // header read below starts at its first visible character.
                        String header = multipartStream.readHeaders().trim();
                        multipartStream.readBodyData(output);
                        if (header.contains("STATUS:")) {
                            // Header is trimmed, and the status is taken from after the first
                            // seven characters, assuming it begins with "STATUS:". For example
                            // "STATUS:Success" yields "Success".
                            String status = header.substring(7);
                            log.debug("THESIS OCR status result: " + status);
                            // Status is compared case-insensitively. Throwing here leaves the
                            // loop, but the finally block still reads the next boundary first.
                            if (!status.toLowerCase().equals("success")) {
                                throw new TezisOCRException(status);
                            }
                        } else {
                            // Each part whose headers lack "STATUS:" is kept whole as one
                            // recognized result.
                            result.add(output.toByteArray());
                        }
                    } finally {
                        // Advances to the next part even when the current one threw, so the stream
                        // stays positioned at a boundary.
                        nextPart = multipartStream.readBoundary();
                        output.close();
                    }
                }
            } catch (IOException e) {
                // Logged here and rethrown; the outer catch then wraps it in a RuntimeException.
                log.error(e.getMessage(), e);
                throw e;
            }
            return result;
        } catch (IOException e) {
            // Covers failures of the HEAD probe, of the POST and its status check, and of reading
            // the reply.
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Guards against a builder failure that happens before the client is assigned.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
            // Closes the in-memory image streams; closeQuietly swallows any close error so the
            // cleanup cannot replace the exception being thrown.
            for (InputStream stream : filesMap.values()) {
                IOUtils.closeQuietly(stream);
            }
        }
    }

    /**
     * Extracts the image objects embedded in a PDF's pages rather than rendering the pages. A null
     * descriptor or an extension other than pdf returns null without contacting the service.
     */
    @Override
    public FileDescriptor recognizeImage(FileDescriptor fileDescriptor) {
        byte[] recognitionBytes = null;
        InputStream iStream = null;
        PDDocument pdDoc = null;
        List<byte []> byteImages = new ArrayList<>();
        // The extension check ignores case, so "PDF" and "pdf" both pass.
        if (fileDescriptor != null && "pdf".equalsIgnoreCase(fileDescriptor.getExtension())) {
            try {
                iStream = fileStorageAPI.openStream(fileDescriptor);
                // Parses the whole document from the stored stream before any page is visited.
                pdDoc = PDDocument.load(iStream);
                for (PDPage page : pdDoc.getDocumentCatalog().getPages()) {
                    PDResources resources = page.getResources();
                    Iterable<COSName> imageNames = resources.getXObjectNames();
                    if (imageNames != null) {
                        for (COSName imageName : imageNames) {
                            // Only image XObjects are recognized; form XObjects are skipped.
                            PDXObject xObject = resources.getXObject(imageName);
                            if (!(xObject instanceof PDImageXObject)) {
                                continue;
                            }
                            PDImageXObject image = (PDImageXObject) xObject;
                            // Takes the image without its transparency or mask, so formats that
                            // lack an alpha channel can still be written.
                            BufferedImage bufImage = image.getOpaqueImage();
                            if (bufImage == null) {
                                //no renderable image, skip it
                                continue;
                            }
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // ImageIO.write returns false when it has no writer for the image's
                            // suffix; such an image is skipped, not treated as an error.
                            if (!ImageIO.write(bufImage, image.getSuffix(), baos)) {
                                continue;
                            }
                            baos.flush();
                            byte[] imageInByte = baos.toByteArray();
                            baos.close();
                            if (imageInByte != null) {
                                byteImages.add(imageInByte);
                            }
                        }
                    }
                }

            } catch (IOException | FileStorageException e) {
                // On an extraction failure, nothing is sent for recognition.
                log.error(e.getMessage(), e);
                throw new RuntimeException(e.getMessage(), e);
            }
            finally {
                // Close errors are ignored so that they cannot hide an extraction exception
                // already in flight.
                if (pdDoc != null) {
                    try {
                        pdDoc.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                if (iStream != null) {
                    try {
                        iStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
            // If no images were found, an empty request is still sent to the service.
            List<byte[]> bytes = recognizeImages(byteImages, false);
            // Only the first result part is used; any further parts returned by the service are
            // dropped.
            if (bytes != null && bytes.size() != 0) {
                recognitionBytes = bytes.get(0);
            }
        }
        // Reached with null for a non-PDF or null descriptor, or when the service returned no
        // result parts.
        if (recognitionBytes == null) {
             return null;
        }
        // This path only writes the bytes to file storage. Unlike createRecognizedFileDescriptor,
        // it neither persists the descriptor nor links it to an attachment.
        FileDescriptor recognitionFileDescriptor = metadata.create(FileDescriptor.class);
        String ext = getOutputFormat();
        recognitionFileDescriptor.setExtension(ext);
        String name = buildRecognizeFileNameByFileDescriptor(fileDescriptor);
        recognitionFileDescriptor.setName(name);
        recognitionFileDescriptor.setCreateDate(timeSource.currentTimestamp());
        // The size is the byte count of the recognized output, not of the source PDF.
        recognitionFileDescriptor.setSize((long) recognitionBytes.length);

        try {
            // A storage failure is logged and rethrown.
            fileStorageAPI.saveFile(recognitionFileDescriptor, recognitionBytes);
        } catch (FileStorageException e) {
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return recognitionFileDescriptor;
    }

    @Override
    public List<String> getSupportedFormats() {
        // Splits on ";" without trimming, so "PDF;TIF" yields ["PDF", "TIF"], but "PDF; TIF"
        // yields " TIF", which never matches.
        return Arrays.asList(tezisOCRRecognitionConfig.getSupportedFormats().split(";"));
    }

    @Override
    public List<String> getSupportedFormatsFTS() {
        return Arrays.asList(tezisOCRRecognitionConfig.getSupportedFormatsFTS().split(";"));
    }

    @Override
    public String getOutputFormat() {
        return tezisOCRRecognitionConfig.getOutputFormat();
    }

    @Override
    public boolean isSupportedSourceFormats(String extension) {
        List<String> supportedSourceFormats = getSupportedFormats();
        // A "*" entry accepts any extension, including null. Otherwise the extension is
        // upper-cased before lookup, so "jpg" matches only a configured "JPG".
        return supportedSourceFormats.contains("*") || extension != null && supportedSourceFormats.contains(extension.toUpperCase());
    }

    @Override
    public boolean isSupportedSourceFormatsFTS(String extension) {
        List<String> supportedSourceFormats = getSupportedFormatsFTS();
        // Same rule as isSupportedSourceFormats, but checked against the full-text search format
        // list.
        return supportedSourceFormats.contains("*") || extension != null && supportedSourceFormats.contains(extension.toUpperCase());
    }

    @Override
    public FileDescriptor createRecognizedFileDescriptor(byte[] recognitionBytes, FileDescriptor currentFileDescriptor, Attachment currentAttachment) {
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
            log.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }

        // Reloads the attachment in a separate transaction to get its current state; if the entity
        // is not found, the passed-in instance is used instead.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The view fetches the recognizedFile attribute, which is the one replaced just below.
            Attachment reloadedAttachment = em.find(currentAttachment.getClass(), currentAttachment.getId(),
                    new View[]{ViewBuilder.of(currentAttachment.getClass()).add("recognizedFile").build()});
            if (reloadedAttachment != null) {
                currentAttachment = reloadedAttachment;
            }
        } finally {
            // Ends the read-only transaction without committing; the actual writes happen later in
            // commitFileDescriptor.
            tx.end();
        }
        // Set on the loaded instance outside any transaction; the change reaches the database only
        // through the merge that follows.
        currentAttachment.setRecognizedFile(recognitionFileDescriptor);
        commitFileDescriptor(recognitionFileDescriptor, currentAttachment);

        return recognitionFileDescriptor;
    }

    @Override
    public String buildRecognizeFileNameByFileDescriptor(FileDescriptor currentFileDescriptor) {
        String ext = getOutputFormat();
        // The source name must not be null, because lastIndexOf is called on it directly.
        String name = currentFileDescriptor.getName();
        int lastIndex = name.lastIndexOf(POINT_STR);
        // Drops only the last extension. For example, "scan.v2.pdf" on 05.03.2024 with output
        // "pdf" becomes "scan.v2 <recognition> 05.03.2024.pdf", where <recognition> is the
        // localized message.
        StringBuilder nameBuilder = lastIndex == -1 ? new StringBuilder(name) : new StringBuilder(name.substring(0, lastIndex));
        nameBuilder.append(" ")
                .append(messages.getMessage(RecognitionLuceneIndexer.class, RECOGNITION_MSG)).append(" ")
                .append(new SimpleDateFormat(DD_MM_YYYY).format(timeSource.currentTimestamp()))
                .append(POINT_STR)
                .append(ext);
        return nameBuilder.toString();
    }

    @Override
    public boolean getRecognitionInFtsEnabled() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        // Full-text search recognition also requires recognition to be enabled overall.
        return getRecognitionEnabled() && thesisConfig.getUseRecognitionServiceInFts();
    }

    @Override
    public boolean getRecognitionEnabled() {
        ThesisConfig thesisConfig = configuration.getConfig(ThesisConfig.class);
        // Disabled for edition 1 even when the license flag allows comparison and recognition.
        return thesisConfig.getUseRecognition() && licensingAPI.getEdition() != 1 && licensingAPI.getComparisonAndRecognitionEnabled();
    }

    /**
     * Persists the new descriptor and merges the attachment in one transaction, so both are
     * committed together or not at all.
     */
    private void commitFileDescriptor(FileDescriptor fileDescriptor, Attachment attachment) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // With a null descriptor, only the attachment is merged.
            if (fileDescriptor != null) {
                em.persist((Entity) fileDescriptor);
            }
            em.merge((Entity) attachment);
            tx.commit();
        } finally {
            // Runs whether or not commit was reached, so the transaction is always closed.
            tx.end();
        }
    }
}

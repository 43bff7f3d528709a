/*
 * Reserves registration numbers ahead of time, each with a short URL, and later splits an uploaded
 * scanned PDF into stored attachments, one per reserved number, by reading the QR code that
 * carries that URL. recognitionQR walks the pages and their images. decodeQrImage tries the whole
 * grayscale image, then optional quadrants, then small rotations, and findReservationNumber maps
 * the decoded text back to a number. The inner ResultBuilder collects the pages: a page with a
 * recognized code starts a new output document, later pages without a code are appended to it, and
 * failures go into an error report PDF. The remaining methods change number states, audit
 * comments, short URLs and stored files, each within its own transaction.
 */
package com.telsaria.thesis.core.app;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.detector.Detector;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.entity.ShortUrl;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.thesis.core.global.RecognitionReservationNumberResult;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfwriter.COSWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.springframework.stereotype.Service;

/**
 * Service that reserves registration numbers in advance and later matches scanned PDF pages back
 * to them through the QR code printed on each page. Beware that recognitionQR stores its numerator
 * argument in the field attachNumerator, and ResultBuilder reads prevReserNumberId and
 * attachNumerator, so recognition calls on this singleton are serialised to keep that state apart.
 */
@Service("thesis_ReservationNumberService")
public class ReservationNumberServiceBean implements ReservationNumberService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UrlWorker urlWorker;

    @Inject
    protected NumerationWorker numerationWorker;

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected StreamRegistrationConfig streamRegistrationConfig;

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Numerator passed to the latest recognitionQR call; when it is null or yields no number,
     * attachments are named after the registration number instead.
     */
    protected Numerator attachNumerator;

    /**
     * Id of the last reservation number whose scanned document was saved; recognitionQR does not
     * reset it between calls.
     */
    protected UUID prevReserNumberId;

    /**
     * TrueType file looked up in the thesis.fontsDir directory and used to print error messages in
     * the error report.
     */
    protected static final String FONT_NAME = "CharisSIL-R.ttf";

    /**
     * Counts non-deleted reservation numbers in one state; the query binds the state id, not the
     * enum.
     */
    protected static final String SCRIPT_COUNT_RESERV = "select count(rn) from df$ReservationNumber rn where rn.state = :state and rn.deleteTs is null";
    /**
     * Ordering by creation time gives each SCAN number a stable position, which getScanNumber
     * relies on for its index.
     */
    protected static final String SCRIPT_SELECT_RESERV_BY_STATE = "select rn from df$ReservationNumber rn where rn.state = :state and rn.deleteTs is null order by rn.createTs";
    /**
     * Matches only incoming documents (kind 'I') by income number; the year is checked afterwards
     * in Java.
     */
    protected static final String SCRIPT_SELECT_DOC_BY_NUMBER = "select d from df$Doc d where d.incomeNo = :docNum and d.docOfficeDocKind = 'I'";
    /**
     * Matches non-deleted reservations of one numerator by registration number; the year is again
     * checked in Java.
     */
    protected static final String SCRIPT_SELECT_RESERV_BY_NUMBER = "select rn from df$ReservationNumber rn where rn.regNumber = :docNum and rn.numerator.id = :numerator and rn.deleteTs is null";

    @Override
    public ReservationNumber createReservationNumber(ReservationNumber resNumber) {
        // A missing numerator, registration number or either date makes the method return null
        // without creating anything.
        if (resNumber.getNumerator()==null ||
                resNumber.getRegNumber() == null ||
                resNumber.getDateRegistr() == null ||
                resNumber.getDateReserv() == null)
            return null;

        // The web app URL serves both as the base of the short link and as the prefix of the long
        // URL it resolves to.
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);

        // Формируем сокращенный URL
        ShortUrl shortUrl = urlWorker.createShortUrlByNumerator(
                config.getWebAppUrl(),
                new StringBuilder()
                .append(config.getWebAppUrl())
                .append("/open?screen=infoReservationNumber&openType=DIALOG&params=item:df$ReservationNumber-")
                .append(resNumber.getId().toString()).toString());
        // The long URL opens the reservation info dialog by entity id, so resNumber must already
        // carry its id; cleanNumbers rebuilds this same URL.
        resNumber.setShortUrl(shortUrl);

        Transaction tx = persistence.createTransaction();
        try {
            // The duplicate check runs inside this transaction; returning null there ends it
            // without commit, so the number is not persisted.
            EntityManager em = persistence.getEntityManager();
            // Проверяем наличие номера документа среди уже созданных документов Thesis
            if (isDocNumExists(resNumber.getRegNumber(), resNumber.getDateRegistr(),resNumber.getNumerator()))
                return null;

            em.persist(resNumber);
            tx.commit();
            return resNumber;
        } finally {
            tx.end();
        }
    }

    /**
     * Deletes a stored file, such as the error report returned by recognitionQR; storage failures
     * are logged and not rethrown.
     */
    public void removeErrorReport(FileDescriptor fd) {
        try {
            fileStorageAPI.removeFile(fd);
        } catch (FileStorageException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * A number counts as taken if an incoming document, or a reservation of the same numerator,
     * already uses it in the same calendar year.
     */
    protected boolean isDocNumExists(String docNum, Date regDate, Numerator numerator){
        return isDocNumExistsAmongOtherDocs(docNum, regDate, numerator) || isDocNumExistsAmongReservationNumbers(docNum, regDate, numerator);
    }

    /**
     * Проверяет наличие номера документа среди созданных документов Thesis
     * в том же году, что и дата регистрации.
     * @param docNum Номер документа
     * @param regDate Дата регистрации документа
     * @param numerator
     * @return Возвращает true если найден хотя бы один созданный документ с номером docNum.
     * false - если не найден ни один созданный документ с номером docNum.
     */
    protected boolean isDocNumExistsAmongOtherDocs(String docNum, Date regDate, Numerator numerator) {
        boolean result = false;
        // Only docNum is bound on this query; the year filter follows in the loop.
        List<Doc> resultDoc = new ArrayList<>(createQueryToCheckIsDocNumExistsAmongOtherDocs(docNum, numerator).getResultList());
        for (Doc d:resultDoc) {
            // Years are compared through Calendar in the server's default time zone; for example,
            // number 15 used by a document of an earlier year does not block a reservation in the
            // current year.
            Calendar calendar = Calendar.getInstance();
            Calendar docCalendar = Calendar.getInstance();
            calendar.setTime(getRegDate(d));
            docCalendar.setTime(regDate);
            if (calendar.get(Calendar.YEAR) == docCalendar.get(Calendar.YEAR)){
                result = true;
                break;
            }
        }
        return result;
    }
    /**
     * Hook returning the document date whose year is compared; subclasses can pick another date
     * field.
     */
    protected Date getRegDate(Doc doc){
        return doc.getIncomeDate();
    }

    /**
     * Hook that builds the duplicate query, so subclasses can bind further parameters.
     */
    protected TypedQuery<Doc> createQueryToCheckIsDocNumExistsAmongOtherDocs(String docNum, Numerator numerator){
        TypedQuery<Doc> query = persistence.getEntityManager()
                .createQuery(getQueryStringToCheckIsDocNumExistsAmongOtherDocs(), Doc.class);
        query.setParameter("docNum", docNum);
        return query;
    }

    /**
     * Hook supplying the JPQL for the duplicate check among documents.
     */
    protected String getQueryStringToCheckIsDocNumExistsAmongOtherDocs(){
        return SCRIPT_SELECT_DOC_BY_NUMBER;
    }

    /**
     * Compares the year of each matching reservation's reservation date, not its registration
     * date, with regDate; the first match ends the loop.
     */
    protected boolean isDocNumExistsAmongReservationNumbers(String docNum, Date regDate, Numerator numerator){
        boolean result = false;
        TypedQuery<ReservationNumber> queryRN = persistence.getEntityManager().createQuery(SCRIPT_SELECT_RESERV_BY_NUMBER, ReservationNumber.class);
        queryRN.setParameter("docNum", docNum);
        // numerator must be non-null here; createReservationNumber checks this before calling.
        queryRN.setParameter("numerator", numerator.getId());
        List<ReservationNumber> resultReserv = new ArrayList<>(queryRN.getResultList());
        for (ReservationNumber rn:resultReserv) {
            Calendar calendar = Calendar.getInstance();
            Calendar docCalendar = Calendar.getInstance();
            calendar.setTime(rn.getDateReserv());
            docCalendar.setTime(regDate);
            if (calendar.get(Calendar.YEAR)==docCalendar.get(Calendar.YEAR)){
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public Integer getCountNumberByState(ReservNumberState state) {
        Transaction tx = persistence.createTransaction();

        try {
            EntityManager em = persistence.getEntityManager();
            Integer result = em.createQuery(SCRIPT_COUNT_RESERV, Long.class).
                    setParameter("state", (state.getId())).getSingleResult().intValue();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public ReservationNumber getScanNumber(Integer index) {
        // index is 1-based over SCAN-state numbers ordered by creation time: 0 gives null and 1
        // gives the oldest; an index above the count makes List.get throw.
        if (index == 0)
            return null;

        Transaction tx = persistence.createTransaction();

        List<ReservationNumber> resultList;
        try {
            EntityManager em = persistence.getEntityManager();
            // The named view with partial loading fetches the attachment graph, so callers can
            // still read it after the transaction ends.
            View view = metadata.getViewRepository().getView(ReservationNumber.class, "reservationNumberWithAttachment");
            view.setLoadPartialEntities(true);
            resultList=em.createQuery(SCRIPT_SELECT_RESERV_BY_STATE, ReservationNumber.class)
                    .setParameter("state", ReservNumberState.SCAN.getId())
                    .setView(view)
                    .getResultList();
            tx.commit();
        } finally {
            tx.end();
        }

        // An empty result gives null even for a positive index.
        if (resultList == null || resultList.size() == 0)
            return null;

        return resultList.get(index - 1);
    }

    @Override
    public void cleanNumbers(List<ReservationNumber> numbers, UUID userId) {
        // Each number is reset to PRINT in its own transaction, so numbers handled before a
        // failure stay reset.
        for (ReservationNumber resNumber : numbers) {
            // The attachment is captured before it is detached from the number, because it is
            // removed below and its files are deleted after the commit.
            Attachment attach = resNumber.getAttachment();

            resNumber.setAttachment(null);
            resNumber.setState(ReservNumberState.PRINT);
            // Убираем URL ссылку на файл сканирования
            ShortUrl shortUrl = resNumber.getShortUrl();
            // Points the short URL back at the info dialog, using the same long URL that
            // createReservationNumber builds.
            GlobalConfig config = configuration.getConfig(GlobalConfig.class);
            shortUrl.setLongUrl(
                    new StringBuilder()
                    .append(config.getWebAppUrl())
                    .append("/open?screen=infoReservationNumber&openType=DIALOG&params=item:df$ReservationNumber-")
                    .append(resNumber.getId().toString()).toString());
            // Пишем в комментарий к номеру сведения о том кто, когда и почему сбросил номер распознавания
            String comment = String.format("OT=S;U=%s;OD=%s", userId.toString(), timeSource.currentTimeMillis());
            // Appends an audit record such as OT=S;U=<user id>;OD=<epoch millis>; records are
            // joined with '|', so after two resets the comment holds two such records.
            String oldComment = resNumber.getComment();
            if (oldComment == null)
                resNumber.setComment(comment);
            else
                resNumber.setComment(oldComment + "|" + comment);

            Transaction tx = persistence.createTransaction();
            try {
                EntityManager em = persistence.getEntityManager();
                // The short URL is merged separately because it is its own entity and was changed
                // above.
                em.merge(shortUrl);
                em.merge(resNumber);
                // Removing the attachment entity in the same transaction keeps the number and its
                // attachment consistent.
                if (attach != null)
                    em.remove(attach);
                tx.commit();
            } finally {
                tx.end();
            }
            // Удаляем файл сканирования
            if (attach != null) {
                // Files are removed only after the commit, so a failed transaction leaves them in
                // storage; storage errors are swallowed so the remaining numbers are still
                // processed.
                if (attach.getFile() != null) {
                    try {
                        fileStorageAPI.removeFile(attach.getFile());
                    } catch (FileStorageException e) {
                    }
                }
                if (attach.getRecognizedFile() != null) {
                    try {
                        fileStorageAPI.removeFile(attach.getRecognizedFile());
                    } catch (FileStorageException e) {
                    }
                }
            }
        }
    }

    @Override
    public void cleanAllNumbers(UUID userId) {
        List<ReservationNumber> resultList = null;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            View view = metadata.getViewRepository().getView(ReservationNumber.class, "reservationNumberWithAttachment");
            view.setLoadPartialEntities(true);
            resultList=em.createQuery(SCRIPT_SELECT_RESERV_BY_STATE, ReservationNumber.class)
                    .setParameter("state", ReservNumberState.SCAN.getId())
                    .setView(view)
                    .getResultList();
            tx.commit();
        } finally {
            tx.end();
        }

        cleanNumbers(resultList, userId);
    }

    @Override
    public ReservationNumber save(ReservationNumber rn) {
        Transaction tx = persistence.createTransaction();
        ReservationNumber newRn = null;
        try {
            EntityManager em = persistence.getEntityManager();
            em.merge(rn);
            View view = metadata.getViewRepository().getView(ReservationNumber.class, "reservationNumberWithAttachment");
            newRn = em.find(ReservationNumber.class, rn.getId(), view);
            tx.commit();
        } finally {
           tx.end();
        }
        return newRn;
    }

    @Override
    public void removeNumbers(Collection<ReservationNumber> numbers) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            for (ReservationNumber rn : numbers) {
                em.remove(rn);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void removeUsedNumbers() {
        List<ReservationNumber> numbers = getUsedNumbers();
        if (numbers != null)
            removeNumbers(numbers);
    }

    @Override
    public void setState(UUID id, ReservNumberState state) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            ReservationNumber rn = em.find(ReservationNumber.class, id);
            if (rn!=null) {
                rn.setState(state);
                em.merge(rn);
                tx.commit();
            }
        } finally {
            tx.end();
        }
    }

    @Override
    public void transferRegDate(Collection<ReservationNumber> numbers, Date newRegDate, UUID userId) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            for (ReservationNumber rn : numbers) {
                // Пишем в комментарий к номеру сведения о переносе даты регистрации
                String comment = String.format("OT=T;U=%s;OD=%s;OR=%s;NR=%s", userId.toString(), timeSource.currentTimeMillis(),
                        String.valueOf(rn.getDateRegistr().getTime()), String.valueOf(newRegDate.getTime()));
                rn.setDateRegistr(newRegDate);
                String oldComment = rn.getComment();
                if (oldComment == null)
                    rn.setComment(comment);
                else
                    rn.setComment(oldComment + "|" + comment);
                // Перенос даты регистрации
                em.merge(rn);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Factory hook so subclasses can supply their own ResultBuilder.
     */
    protected ResultBuilder createResultBuilder(PDDocument originalDocument){
        return new ResultBuilder(originalDocument);
    }

    @Override
    public synchronized RecognitionReservationNumberResult recognitionQR(FileDescriptor fileDescriptor, Numerator attachNumerator) {
        this.attachNumerator = attachNumerator;
        InputStream inputStream = null;
        PDDocument inDoc = null;
        try {
            inputStream = fileStorageAPI.openStream(fileDescriptor);
            // The whole PDF is loaded; pages imported into output documents still share resources
            // with it, so it is closed only after the results are built.
            inDoc = PDDocument.load(inputStream);

            ResultBuilder resultBuilder = createResultBuilder(inDoc);

            // Set when any page lists XObject names, including non-image ones; if no page has any,
            // a single ImagesNotFoundException entry goes to the error report.
            boolean haveImages = false;
            // for all pages
            for (PDPage page : inDoc.getDocumentCatalog().getPages()) {
                PDResources resources = page.getResources();
                boolean isFindQr = false;

                Iterable<COSName> imgNames = resources.getXObjectNames();
                if (imgNames != null) {
                    // for all images
                    for (COSName imgName : imgNames) {
                        haveImages = true;

                        // Only image XObjects are examined; form XObjects and any images nested
                        // inside them are skipped.
                        PDXObject xObject = resources.getXObject( imgName );
                        if( xObject instanceof PDImageXObject) {

                            PDImageXObject image = (PDImageXObject)xObject;

                            // getOpaqueImage drops transparency; a null result is reported as an
                            // unsupported image format, without an image entry.
                            BufferedImage bufImage = image.getOpaqueImage();
                            if (bufImage != null) {
                                isFindQr = recognizeQR(page, bufImage, resultBuilder);
                                // The first image carrying a matching code wins, and the remaining
                                // images of that page are not examined.
                                if (isFindQr)
                                    break;
                            } else {
                                resultBuilder.addPage(null, new NotSupportedImageFormatException());
                            }

                        }
                    }
                }
                // A page whose images held no detectable code continues the document of the last
                // recognized page, or goes to the report in error mode; a page whose images failed
                // only for other reasons is not appended.
                if (!isFindQr && resultBuilder.notFoundImage != null)
                    resultBuilder.addPage(page, resultBuilder.notFoundImage);
                // Cleared per page so an undetected image never carries over to the next page.
                resultBuilder.notFoundImage = null;
            }

            if (!haveImages)
                resultBuilder.addPage(null, new ImagesNotFoundException());

            // getResult writes the last output document and the error report before finally closes
            // inDoc.
            return resultBuilder.getResult();

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (inDoc != null) {
                try {
                    inDoc.close();
                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }

            // closeQuietly also copes with a stream that was never opened.
            IOUtils.closeQuietly(inputStream);

            try {
                fileStorageAPI.removeFile(fileDescriptor);
            } catch (FileStorageException e) {
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Returns true only when the image decodes and its text names a reservation number that may
     * still be scanned; lookup failures, such as an already scanned number, reach the general
     * catch as error entries with this image.
     */
    protected boolean recognizeQR(PDPage page, BufferedImage bufImage, ResultBuilder resultBuilder) throws Exception {
        try {
            Result result = decodeQrImage(bufImage);

            ReservationNumber resNum = findReservationNumber(result.getText());

            resultBuilder.addPage(page, bufImage, resNum);

            // QRCode found
            return true;

        } catch (NotFoundException exc) {
            // The page is added once by the caller after all its images have been tried.
            if (resultBuilder.notFoundImage == null)
                resultBuilder.notFoundImage = bufImage;

            // Marks the whole result, so the caller learns that at least one image held no
            // readable code.
            resultBuilder.qrNotFound = true;
        } catch (Exception e) {
            // Decode errors and lookup exceptions become an error entry with this image and switch
            // the builder into error mode, so following code-less pages also go to the report
            // until another page is recognized.
            resultBuilder.addPage(bufImage, e);
        }

        // QRCode not found
        return false;
    }

    @Nonnull
    protected com.google.zxing.Result decodeQrImage(BufferedImage bufImage) throws Exception {
        return decodeQrImage(bufImage, false);
    }

    @Nonnull
    protected com.google.zxing.Result decodeQrImage(BufferedImage bufImage, boolean isSubImage) throws Exception {

        com.google.zxing.Result result = null;

        Exception exception = null;

        BufferedImage grayScaleImage = getGrayScaleImage(bufImage);

        try {
            result = recognitionQRinPage(grayScaleImage);
        } catch (Exception exc) {
            exception = exc;
        }

        if (result != null)
            return result;

        // Quadrants come back here with isSubImage true, which stops further splitting and selects
        // the sub-image rotation count; their exceptions are dropped and the first-try exception
        // is kept.
        if (!isSubImage && BooleanUtils.isTrue(streamRegistrationConfig.getUseSubImagesProcessingQrCode())) {
            try {
                result = processSubImages(grayScaleImage);
            } catch (Exception e) {
                // ignore
            }

            if (result != null)
                return result;
        }

        Integer numberRotations;
        if (!isSubImage)
            numberRotations = streamRegistrationConfig.getNumberRotationsQrCode();
        else
            numberRotations = streamRegistrationConfig.getNumberRotationsSubQrCode();

        if (numberRotations != null && numberRotations > 0) {
            // The rotation count splits an eighth turn: with 3 rotations the angles are PI/12,
            // PI/6 and PI/4, that is 15, 30 and 45 degrees, and only positive angles are tried.
            int dividerAngle = 4 * numberRotations;

            for (int i = 1; i <= numberRotations && result == null; i++) {
                try {
                    result = recognitionQRinPage(rotateImage(grayScaleImage, Math.PI * i / dividerAngle));
                } catch (NotFoundException exc) {
                    exception = exc;
                } catch (Exception e) {
                    if (exception == null)
                        exception = e;
                }
            }
        }

        if (result != null)
            return result;

        if (exception != null)
            throw exception;

        throw NotFoundException.getNotFoundInstance();
    }

    @Nonnull
    protected com.google.zxing.Result processSubImages(BufferedImage grayScaleImage) throws Exception {
        com.google.zxing.Result result = null;
        Exception exception = null;

        BufferedImage subImages[] = getSmallImages(grayScaleImage);

        for (int i = 0; i < subImages.length && result == null; i++) {
            try {
                result = decodeQrImage(subImages[i], true);
            } catch (NotFoundException e) {
                if (exception == null)
                    exception = e;
            } catch (Exception e) {
                exception = e;
            }
        }

        if (result != null)
            return result;

        if (exception != null)
            throw exception;

        throw NotFoundException.getNotFoundInstance();
    }

    /**
     * Grayscale input is returned unchanged; any other input is converted row by row into a new
     * TYPE_BYTE_GRAY image.
     */
    protected BufferedImage getGrayScaleImage(BufferedImage image) {

        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY)
            return image;

        int width = image.getWidth();
        int height = image.getHeight();

        BufferedImage grayImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster raster = grayImage.getRaster();
        int[] buffer = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row of ARGB values into the reused buffer, then overwrites each entry with
            // its luminance before the row is written to the raster.
            image.getRGB(0, y, width, 1, buffer, 0, width);
            for (int x = 0; x < width; x++) {
                // The weights 306, 601 and 117 sum to 1024, so adding 512 and shifting right by 10
                // rounds the weighted sum over 1024: white gives (1024*255+512)>>10 = 255, and
                // pure red gives (306*255+512)>>10 = 76.
                int pixel = buffer[x];

                // If the pixel has no alpha, mark it as solid white.
                // Background is often transparent.
                if ((pixel & 0xFF000000) == 0)
                    pixel = 0xFFFFFFFF;

                // .299f * R + .587f * G + .114f * B
                buffer[x] = (306 * ((pixel >> 16) & 0xFF) + 601 * ((pixel >> 8) & 0xFF) + 117 * (pixel & 0xFF) + 512) >> 10;
            }
            raster.setPixels(0, y, width, 1, buffer);
        }
        return grayImage;
    }

    /**
     * Splits into four quadrants; with odd sizes the right and bottom parts get the extra pixel,
     * so a width of 101 gives 50 and 51 columns. getSubimage shares the parent's raster, so no
     * pixels are copied.
     */
    protected BufferedImage[] getSmallImages(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();

        int w1 = width / 2;
        int h1 = height / 2;

        BufferedImage result[] = new BufferedImage[4];
        result[0] = image.getSubimage(0, 0, w1, h1);
        result[1] = image.getSubimage(w1, 0, width - w1, h1);
        result[2] = image.getSubimage(0, h1, w1, height - h1);
        result[3] = image.getSubimage(w1, h1, width - w1, height - h1);

        return result;
    }

    /**
     * Any nonzero angle below PI/2, negative ones included, enlarges the canvas to hold the
     * rotated image; PI/2 swaps the sides, 0 returns the input, and larger angles throw
     * IllegalArgumentException.
     */
    protected BufferedImage rotateImage(BufferedImage image, double angle) {
        int w = image.getWidth();
        int h = image.getHeight();

        int newSizeW; //Размер нового поля
        int newSizeH;
        if ((angle != 0) && (angle < Math.PI / 2)) { //получение размеров нового поля,
            double t = Math.cos(angle); //достаточных для вмещения повёрнутого
            double s = Math.sin(angle); //исходного
            // For w=100 and h=50 at PI/4, cos and sin are about 0.707, so both sides become
            // round(106.07)+3 = 109 pixels; the extra 3 pixels leave a margin against clipping.
            newSizeW = (int) Math.round(w * t + h * s) + 3;
            newSizeH = (int) Math.round(w * s + h * t) + 3;
        } else if (Math.abs(angle - Math.PI / 2) < 0.00001) { //угол равен половине Пи
            newSizeW = h;
            newSizeH = w;
        } else if (angle == 0)  //угол равен 0
            return image;
        else
            throw new IllegalArgumentException();

        // Centres the source in the canvas: in the 109x109 example the offsets are (109-100)/2+1 =
        // 5 and (109-50)/2+1 = 30.
        int offsetW = (newSizeW - w) / 2 + 1;
        int offsetH = (newSizeH - h) / 2 + 1;

        // Keeps the input's image type, so a grayscale source stays grayscale; the uncovered
        // corners remain zero, which is black in a gray image.
        BufferedImage imageResult = new BufferedImage(newSizeW, newSizeH,
                image.getType());
        AffineTransform at = new AffineTransform();
        // With rotate followed by translate, a point is translated first and then turned about the
        // canvas centre.
        at.rotate(angle, newSizeW / 2, newSizeH / 2);
        at.translate(offsetW, offsetH);
        AffineTransformOp op = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);
        op.filter(image, imageResult);

        return imageResult;
    }

    @Override
    public void saveAttachment(ReservationNumber rn) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            if (rn.getAttachment().getFile() != null && PersistenceHelper.isNew(rn.getAttachment().getFile()))
                em.persist(rn.getAttachment().getFile());
            if (rn.getAttachment().getRecognizedFile() != null && PersistenceHelper.isNew(rn.getAttachment().getRecognizedFile()))
                em.persist(rn.getAttachment().getRecognizedFile());
            if (PersistenceHelper.isNew(rn.getAttachment()))
                em.persist(rn.getAttachment());
            else
                em.merge(rn.getAttachment());
            em.merge(rn);
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public void useNumber(ReservationNumber rn) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // Переводим состояние номера использован
            rn.setState(ReservNumberState.USE);
            em.merge(rn);
            // Изменения ссылки покзывающей на использование номера
            ShortUrl shortUrl = em.find(ShortUrl.class, rn.getShortUrl().getId());
            if (shortUrl != null) {
                // Определеяем название и UUID документа к которму относится резевный номер и вставляем  ссылку открывающую его карточку
                Doc doc = rn.getDoc();
                StringBuilder link = new StringBuilder();
                String itemName = doc.getMetaClass().getName();
                // For meta class name M and document id U the link reads
                // /open?screen=M.edit&item=M-U&params=item:M-U; unlike the other long URLs it
                // carries no web app prefix.
                link.append("/open?screen=")
                        .append(itemName)
                        .append(".edit&item=")
                        .append(itemName)
                        .append("-")
                        .append(doc.getId())
                        .append("&params=item:")
                        .append(itemName)
                        .append("-")
                        .append(doc.getId());
                shortUrl.setLongUrl(link.toString());
                em.merge(shortUrl);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Loads non-deleted USE-state numbers without a view, ordered by creation time.
     */
    protected List<ReservationNumber> getUsedNumbers() {
        List<ReservationNumber> resultList = null;
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            resultList =em.createQuery(SCRIPT_SELECT_RESERV_BY_STATE, ReservationNumber.class)
                    .setParameter("state", ReservNumberState.USE.getId())
                    .getResultList();
            tx.commit();
        } finally {
            tx.end();
        }
        return resultList;
    }

    /**
     * Binarizes with HybridBinarizer and decodes only QR codes, using TRY_HARDER. A checksum or
     * format failure is rethrown as a damaged code only when the detector finds points at a right
     * angle; otherwise it becomes a NotFoundException, which recognizeQR treats as a page without
     * a code.
     */
    protected com.google.zxing.Result recognitionQRinPage(Image image) throws IOException, FormatException, ChecksumException, NotFoundException {
        LuminanceSource source = new BufferedImageLuminanceSource((BufferedImage) image);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Reader qrCodeReader = getQrCodeReader();
        HashMap<DecodeHintType,Object> hints = new HashMap<>();
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QR_CODE);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

        try {
            return qrCodeReader.decode(bitmap, hints);

        } catch (ChecksumException | FormatException e) {
            if (!hasQRCode(source, hints))
                throw NotFoundException.getNotFoundInstance();

            throw e;
        }
    }

    /**
     * Hook returning a new reader for each decode.
     */
    protected Reader getQrCodeReader() {
        return new QRCodeReader();
    }

    /**
     * Runs the detector on a fresh binarization of the same source; the detector's own
     * NotFoundException or FormatException propagates to the caller.
     */
    protected boolean hasQRCode(LuminanceSource source, HashMap<DecodeHintType,Object> hints) throws NotFoundException, FormatException {
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

        Detector detector = new Detector(bitmap.getBlackMatrix());
        DetectorResult detectorResult = detector.detect(hints);

        ResultPoint[] points = detectorResult.getPoints();

        return (points != null && checkResultPoints(points));
    }

    protected boolean checkResultPoints(ResultPoint[] points) {
        // Converts the configured tolerance from degrees to radians: 5 degrees gives about 0.0873.
        double measurementError = (streamRegistrationConfig.getAngleErrorDegrees() * Math.PI) / 180;

        // Tries every point as the vertex with every pair of the other points; three points give
        // three vertex choices with one pair each.
        for (int centeredPoint = 0; centeredPoint < points.length; centeredPoint++) {
            for (int firstPoint = 0; firstPoint < points.length - 1; firstPoint++) {
                for (int secondPoint = firstPoint + 1; secondPoint < points.length; secondPoint++) {
                    if (centeredPoint == firstPoint || centeredPoint == secondPoint)
                        continue;

                    double angle = getAngleBetweenThreePoints(points[centeredPoint], points[firstPoint], points[secondPoint]);

                    // Folding angles above PI maps 3PI/2 onto PI/2, so a right angle counts
                    // whichever side it opens to.
                    if (angle > Math.PI) {
                        angle -= Math.PI;
                    }

                    if (Math.abs(angle - Math.PI/2) < measurementError)
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Difference of the two direction angles, shifted into the range [0, 2PI).
     */
    protected double getAngleBetweenThreePoints(ResultPoint center, ResultPoint firstPoint, ResultPoint secondPoint) {
        double angle = getVectorAngle(center, firstPoint) - getVectorAngle(center, secondPoint);

        if (angle < 0)
            angle += 2 * Math.PI;

        return angle;
    }

    protected double getVectorAngle(ResultPoint center, ResultPoint point) {
        // atan2 gives the direction from center to point in (-PI, PI], which is then shifted into
        // [0, 2PI).
        double angle = Math.atan2(point.getY() - center.getY(), point.getX() - center.getX());

        if (angle < 0)
            angle += 2 * Math.PI;

        return angle;
    }


    /**
     * Maps decoded QR text to a reservation number: the text must be a known short link, the link
     * must belong to a number, and that number must not be scanned yet. Each failure throws its
     * own exception, which ResultBuilder turns into a localized message.
     */
    protected ReservationNumber findReservationNumber(String link) throws NotFindNumberException, ScanNumberException, UseNumberException, NotFindShortURLException, OtherNumberException {
        ShortUrl shortUrl = urlWorker.getShortUrlBySLink(link);
        if (shortUrl == null) {
            throw new NotFindShortURLException();
        }
        ReservationNumber rs = findReservNumberByShortUrl(shortUrl);

        if (rs==null)
           throw new NotFindNumberException();

        if (rs.getState() == ReservNumberState.SCAN)
            throw new ScanNumberException();

        if (rs.getState() == ReservNumberState.USE)
            throw new UseNumberException();

        return rs;
    }

    /**
     * Returns the first attachment type flagged as default, or null if there is none.
     */
    protected AttachmentType getDefaultAttachType() {
        Transaction tx = persistence.createTransaction();
        try {
            AttachmentType attachmentType = persistence.getEntityManager()
                    .createQuery("select att from wf$AttachmentType att " +
                            "   where att.isDefault = true ", AttachmentType.class)
                    .getFirstResult();
            tx.commit();
            return attachmentType;
        } finally {
            tx.end();
        }
    }

    /**
     * Excludes USE-state numbers; the view fetches the attachment so later state checks and
     * updates can read it.
     */
    protected ReservationNumber findReservNumberByShortUrl(ShortUrl shortUrl ) {
        Transaction tx = persistence.createTransaction();
        try {
            ReservationNumber result = persistence.getEntityManager()
                    .createQuery("select rn from df$ReservationNumber rn " +
                            "   where rn.shortUrl.id = ?1 " +
                            "   and rn.state <> ?2", ReservationNumber.class)
                    .setView(metadata.getViewRepository().getView(ReservationNumber.class, "reservationNumberWithAttachment").setLoadPartialEntities(true))
                    .setParameter(1, shortUrl.getId())
                    .setParameter(2, ReservNumberState.USE.getId())
                    .getFirstResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    /**
     * Marker exception; addExceptionMessage maps this and the other marker types below to message
     * keys for the error report.
     */
    protected static class ScanNumberException extends Exception {
        public ScanNumberException() {
        }
    }

    protected static class UseNumberException extends Exception {
        public UseNumberException() {
        }
    }
    protected static class NotFindNumberException  extends Exception{
        public NotFindNumberException() {
        }
    }

    protected static class NotFindShortURLException extends Exception {
        public NotFindShortURLException() {
        }
    }

    /**
     * Also used for code-less pages that come before any recognized page.
     */
    protected static class OtherNumberException extends Exception {
        public OtherNumberException() {
        }

        public OtherNumberException(Throwable cause) {
            super(cause);
        }
    }

    protected static class NotSupportedImageFormatException extends Exception {
        public NotSupportedImageFormatException() {
        }
    }

    protected static class ImagesNotFoundException extends Exception {
        public ImagesNotFoundException() {
        }
    }

    /**
     * Collects one recognition run. A recognized page clears error mode and starts a new output
     * document, while an error sets error mode so that following code-less pages join the report
     * instead. getResult must run once at the end to flush both outputs.
     */
    protected class ResultBuilder {

        protected RecognitionReservationNumberResult result = new RecognitionReservationNumberResult();
        /**
         * errorCount counts error entries; successCount counts pages with a recognized code.
         */
        protected int errorCount = 0;
        protected int successCount = 0;
        /**
         * Number whose output document is open; it is cleared once that document is saved.
         */
        protected ReservationNumber currentResNumber;
        protected PDDocument currentPDDocument;
        /**
         * Temporary file for the open document, placed in the configured temp directory.
         */
        protected File currentFile;
        /**
         * Holds message strings and page images in the order they occurred; saveError renders them
         * in that order.
         */
        protected ArrayList<Object> errors = new ArrayList<>();
        protected boolean isError = false;
        protected Messages messages;
        protected boolean qrNotFound = false;
        /**
         * First image on the current page in which no code was detected; recognitionQR reads and
         * clears it for each page.
         */
        protected Image notFoundImage;

        /**
         * Source PDF; its version, document info and viewer preferences are copied to each new
         * output document.
         */
        protected PDDocument originalDocument;

        public ResultBuilder(PDDocument originalDocument) {
            // Takes the outer bean's Messages so getMessage can resolve keys against the outer
            // class.
            messages = ReservationNumberServiceBean.this.messages;
            this.originalDocument = originalDocument;
        }

        /**
         * Starts an empty PDDocument and a temp file named <random uuid>.pdf; the file itself is
         * written only by saveCurrentDocument.
         */
        protected void createNewDocument() throws IOException, DocumentException {
            GlobalConfig config = configuration.getConfig(GlobalConfig.class);
            String tempDir = config.getTempDir();
            UUID fileId = UUID.randomUUID();

            currentFile = new File(tempDir + '/' + fileId + ".pdf");
            currentPDDocument = new PDDocument();

            currentPDDocument.getDocument().setVersion(originalDocument.getDocument().getVersion());
            currentPDDocument.setDocumentInformation(originalDocument.getDocumentInformation());
            currentPDDocument.getDocumentCatalog().setViewerPreferences(originalDocument.getDocumentCatalog().getViewerPreferences());
        }

        /**
         * Appends a page to the open document, or adds its image to the report while in error
         * mode; with no open document the image is reported as an OtherNumberException.
         */
        public void addPage(PDPage page, Image image) throws IOException, DocumentException {
            if(isError) {
                this.errors.add(image);
            } else {
                if(currentPDDocument == null) {
                    addPage(image, new OtherNumberException());
                } else {
                    PDPage imported = currentPDDocument.importPage(page);

                    // The source page's getters resolve values inherited through its page tree, so
                    // setting them explicitly keeps size, resources and rotation in the new
                    // document.
                    imported.setCropBox(page.getCropBox());
                    imported.setMediaBox(page.getMediaBox());
                    imported.setResources(page.getResources());
                    imported.setRotation(page.getRotation());

                    // Link annotations can point at source pages through a destination or a GoTo
                    // action; those references are cleared below.
                    List<PDAnnotation> annotations = imported.getAnnotations();
                    for (PDAnnotation annotation : annotations) {
                        if (annotation instanceof PDAnnotationLink) {
                            PDAnnotationLink link = (PDAnnotationLink) annotation;
                            PDDestination destination = link.getDestination();
                            if (destination == null && link.getAction() != null) {
                                PDAction action = link.getAction();
                                if (action instanceof PDActionGoTo) {
                                    destination = ((PDActionGoTo) action).getDestination();
                                }
                            }
                            if (destination instanceof PDPageDestination) {
                                // drop the reference to a page of the original document
                                ((PDPageDestination) destination).setPage(null);
                            }
                        }

                        // drop the reference to a page of the original document
                        annotation.setPage(null);
                    }
                }
            }
        }

        public void addPage(PDPage page, Image image, ReservationNumber resNumber)
                throws IOException, DocumentException, FileStorageException {
            // Resetting isError ends error mode. The previous number's document is saved before
            // the new document opens with this page as its first.
            isError = false;
            if(currentPDDocument != null){
                saveCurrentDocument();
                currentPDDocument = null;
                currentFile = null;
            }
            successCount++;
            currentResNumber = resNumber;
            createNewDocument();
            addPage(page, image);
        }

        protected String getMessage(String key) {
            return messages.getMessage(ReservationNumberServiceBean.this.getClass(), key);
        }

        /**
         * Maps each exception type to a localized message key; unknown types fall back to the
         * OtherNumberException message.
         */
        protected void addExceptionMessage(Exception exc) {
            if (exc instanceof ScanNumberException)
                this.errors.add(getMessage("exception.scanNumberExceptionMessage"));
            else if (exc instanceof UseNumberException)
                this.errors.add(getMessage("exception.useNumberException"));
            else if (exc instanceof NotFindNumberException)
                this.errors.add(getMessage("exception.notFindNumberException"));
            else if (exc instanceof NotFindShortURLException)
                this.errors.add(getMessage("exception.notFindShortURLException"));
            else if (exc instanceof OtherNumberException)
                this.errors.add(getMessage("exception.otherNumberException"));
            else if (exc instanceof NotSupportedImageFormatException)
                this.errors.add(getMessage("exception.notSupportedImageFormatException"));
            else if (exc instanceof ImagesNotFoundException)
                this.errors.add(getMessage("exception.imagesNotFoundException"));
            else
                this.errors.add(getMessage("exception.otherNumberException"));
        }

        /**
         * Error entry: counts it, enters error mode, then adds the message followed by the image,
         * which may be null.
         */
        public void addPage(Image image, Exception exc){
            errorCount++;
            isError = true;

            addExceptionMessage(exc);

            this.errors.add(image);
        }

        /**
         * Renders the errors into a PDF: each image is scaled to the full page width and the page
         * height minus 50 points, placed at the bottom-left and followed by a page break, and each
         * message becomes a blue 12-point paragraph. The stored file becomes the result's error
         * file, and the error flag is set.
         */
        protected void saveError() throws IOException, DocumentException, FileStorageException {
            String foldersDirPath = AppContext.getProperty("thesis.fontsDir");
            // A thesis.fontsDir value containing the text catalina.home skips the report, leaving
            // the error flag unset.
            if (foldersDirPath != null && foldersDirPath.contains("catalina.home"))
                return;

            // Embeds the font with the cp1251 encoding so Cyrillic messages render; the font is
            // loaded before the empty check below.
            BaseFont baseFont = BaseFont.createFont(
                    foldersDirPath + "/" + FONT_NAME, "cp1251", true);
            Font font = new Font(baseFont, 12, Font.NORMAL, Color.BLUE);
            if(errors ==null || errors.size() == 0)
                return;

            GlobalConfig config = configuration.getConfig(GlobalConfig.class);
            String tempDir = config.getTempDir();
            UUID fileId = UUID.randomUUID();
            File file = new File(tempDir + '/' + fileId + ".pdf");

            com.lowagie.text.Document errorDocument = new com.lowagie.text.Document();
            // try-with-resources closes the stream, and the outer finally deletes the temp file
            // whether storing succeeds or not.
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                PdfWriter.getInstance(errorDocument, outputStream);

                errorDocument.setMargins(0f, 0f, 0f, 0f);

                errorDocument.open();
                for (Object obj : errors) {
                    if (obj instanceof Image) {
                        Image img = (Image) obj;

                        com.lowagie.text.Image i = com.lowagie.text.Image.getInstance(img, null);
                        i.scaleAbsolute(errorDocument.getPageSize().getWidth(),
                                errorDocument.getPageSize().getHeight() - 50);
                        i.setAbsolutePosition(0, 0);

                        errorDocument.add(i);
                        errorDocument.newPage();
                    } else {
                        String message = (String) obj;
                        errorDocument.add(new Paragraph(message, font));
                    }
                }
                errorDocument.close();

                // The bytes are stored first, then the descriptor is persisted in its own
                // transaction.
                FileDescriptor fd = metadata.create(FileDescriptor.class);
                fd.setId(UUID.randomUUID());
                fd.setName("report_error");
                fd.setExtension("pdf");
                fd.setCreateDate(timeSource.currentTimestamp());
                fd.setSize(file.length());

                fileStorageAPI.saveFile(fd, FileUtils.readFileToByteArray(file));
                Transaction tx = persistence.createTransaction();
                try {
                    EntityManager em = persistence.getEntityManager();
                    em.persist(fd);
                    tx.commit();
                } finally {
                    tx.end();
                }

                result.setError(true);
                result.setErrorFile(fd);
            } finally {
                file.delete();
            }
        }

        /**
         * Writes the open document to its temp file, stores it and attaches it to
         * currentResNumber, which becomes SCAN. The descriptor, attachment and number are
         * committed together before the number joins the result.
         */
        public void saveCurrentDocument() throws FileStorageException {
            Transaction tx = persistence.createTransaction();
            try {
                String attachName = null;
                // The numerator receives the number under the key resNum; any exception or null
                // result falls back to the registration number, so number 15 gives a file named
                // 15.pdf.
                if (attachNumerator != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("resNum", currentResNumber);
                    try {
                        attachName = numerationWorker.getNextNumber(attachNumerator, params);
                    } catch (Exception e) {
                        // nothing
                    }
                }
                if (attachName == null)
                    attachName = currentResNumber.getRegNumber();

                // A write error aborts the save, so no partial file is stored.
                try (FileOutputStream output = new FileOutputStream(currentFile); COSWriter writer = new COSWriter(output);) {
                    writer.write(currentPDDocument);
                    // Closing the document after writing releases it; every document is written
                    // once.
                    currentPDDocument.close();
                } catch (IOException e) {
                    // Removes the partly written temp file before the failure propagates.
                    currentFile.delete();
                    throw new RuntimeException("Error on write file", e);
                }

                FileDescriptor fd = metadata.create(FileDescriptor.class);
                fd.setId(UUID.randomUUID());
                fd.setName(attachName + ".pdf");
                fd.setExtension("pdf");
                fd.setCreateDate(timeSource.currentTimestamp());
                fd.setSize(currentFile.length());
                try {
                    fileStorageAPI.saveFile(fd, FileUtils.readFileToByteArray(currentFile));
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                } finally {
                    // The temp file is deleted whether storing succeeds or fails.
                    currentFile.delete();
                }
                Attachment attachment =  AppBeans.get(Metadata.class).create(Attachment.class);
                attachment.setFile(fd);
                attachment.setCreateTs(AppBeans.get(TimeSource.class).currentTimestamp());
                // The creator is the lowercase login of the current or substituted user of the
                // session.
                attachment.setCreatedBy(AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser().getLoginLowerCase());
                attachment.setAttachType(getDefaultAttachType());
                attachment.setName(attachName);

                updateFieldsForCurrentResNumber(attachment);
                EntityManager em = persistence.getEntityManager();
                em.persist(fd);
                em.persist(attachment);
                em.merge(currentResNumber);
                tx.commit();
                result.getNumbers().add(currentResNumber);
                // The last saved number is kept in the outer field, and currentResNumber is
                // cleared so getResult does not save it twice.
                prevReserNumberId = currentResNumber.getId();
                currentResNumber = null;
            } finally {
                tx.end();
            }

        }

        /**
         * Hook that links the attachment and sets the SCAN state; subclasses can update further
         * fields.
         */
        protected void updateFieldsForCurrentResNumber(Attachment attachment) {
            currentResNumber.setAttachment(attachment);
            currentResNumber.setState(ReservNumberState.SCAN);
        }

        public RecognitionReservationNumberResult getResult() throws DocumentException, IOException, FileStorageException {
            // The error report is saved before the last document, and a failure in either
            // propagates; the counters and the qrNotFound flag are copied last.
            saveError();

            if(currentResNumber != null)
                saveCurrentDocument();

            result.setErrorCount(errorCount);
            result.setSuccessCount(successCount);
            result.setQrNotFound(qrNotFound);
            return result;
        }
    }
}

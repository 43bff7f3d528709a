/*
 * Builds stamp images for documents and places them onto PDF pages. getAvailableStamps picks stamp
 * configurations by type: registration stamps when the document has a registration number and
 * date, response stamps when the document it answers has both, and one digital-signature stamp per
 * configuration and internal signature. getStampImage renders a stamp as an image file, a
 * text-only image or a blank canvas, filling ${key} placeholders with certificate values and
 * caller data. stampPDF overlays the rendered images at given positions; the class holds no
 * mutable state beyond its injected collaborators.
 */
package com.telsaria.thesis.core.app.stamp;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserUtils;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.SignatureWorker;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.SignatureEntity;
import com.telsaria.thesis.core.entity.TsAssignment;
import com.telsaria.thesis.core.exception.StampException;
import com.telsaria.thesis.core.stamp.StampConfigurationRepository;
import com.telsaria.thesis.preview.PreviewManager;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(StampWorker.NAME)
public class StampWorker {

    public static final String NAME = "thesis_StampWorker";
    protected static final int DEFAULT_FONT_SIZE = 16;
    protected static final String DEFAULT_FONT_NAME = "Arial";
    /**
     * Resolves to plain, the style with value 0; used when a configuration names no style.
     */
    protected static final FontStyle DEFAULT_FONT_STYLE = FontStyle.fromValue(0);

    @Inject
    protected StampConfigurationRepository stampConfigurationRepository;

    @Inject
    protected SignatureWorker signatureWorker;

    @Inject
    protected PreviewManager previewManager;

    @Inject
    protected Resources resources;

    @Inject
    protected Persistence persistence;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected SignatureService signatureService;


    public Collection<StampConfiguration> getStampConfigurations() {
        return stampConfigurationRepository.getStampConfigurations();
    }

    /**
     * Result order is registration stamps, then response stamps, then signature stamps; the
     * configurations are fetched from the repository again for each group. A null docOfficeData
     * skips the response group.
     */
    public List<Stamp> getAvailableStamps(Doc doc, DocOfficeData docOfficeData, CardAttachment attachment) {
        List<Stamp> availableStamps = new ArrayList<>();

        if (doc.getRegDate() != null && doc.getRegNo() != null) {
            availableStamps.addAll(configurationsToStamps(getConfigurationsByType(stampConfigurationRepository.getStampConfigurations(), StampConfigurationType.REGISTRATION)));
        }

        if (docOfficeData != null && docOfficeData.getResponseToDoc() != null
                && docOfficeData.getResponseToDoc().getRegDate() != null
                && docOfficeData.getResponseToDoc().getRegNo() != null) {
            availableStamps.addAll(configurationsToStamps(getConfigurationsByType(stampConfigurationRepository.getStampConfigurations(), StampConfigurationType.RESPONSE_TO_DOC)));
        }

        // Signature stamps are looked up only when the attachment's signatures string has
        // non-whitespace content.
        if (StringUtils.isNotBlank(attachment.getSignatures())) {
            availableStamps.addAll(getSignatureStamps(attachment, doc));
        }

        return availableStamps;
    }

    /**
     * Produces one stamp per pair of DIGITAL_SIGNATURE configuration and internal signature
     * entity, grouped by configuration: two configurations and three signatures give six stamps.
     * Each stamp is named after the signer and role and carries a certificate built from its
     * signature entity.
     */
    public List<Stamp> getSignatureStamps(CardAttachment attachment, Doc doc) {

        List<Stamp> stamps = new ArrayList<>();

        Collection<StampConfiguration> signatureStampConfigs = getConfigurationsByType(stampConfigurationRepository.getStampConfigurations(),
                StampConfigurationType.DIGITAL_SIGNATURE);

        // getConfigurationsByType returns null when the repository has no configurations, so
        // isEmpty covers both null and an empty filter result.
        if (CollectionUtils.isEmpty(signatureStampConfigs) ||
                StringUtils.isEmpty(attachment.getSignatures())) {
            return stamps;
        }

        for (StampConfiguration configuration : signatureStampConfigs) {
            for (SignatureEntity signatureEntity : signatureWorker.getInternalSignatureEntities(attachment)) {
                Stamp stamp = new Stamp(configuration, getCertificateStampName(signatureEntity.getUser(), doc, signatureEntity.getDate()));
                stamp.setSignatureCertificate(new SignatureCertificateImpl(signatureEntity));
                stamps.add(stamp);
            }
        }

        return stamps;
    }

    /**
     * Picks the image source in order: a configured file under the resources directory, then a
     * text-only image when simpleText is true, then a transparent ARGB canvas of the configured
     * width and height. File and canvas images go through prepareImage to draw the placeholder
     * texts; the text-only image is returned directly because createSimpleStampImage already drew
     * its text.
     */
    public SerializedImage getStampImage(Stamp stamp, Map<String, String> stampData) {
        BufferedImage rawImage;
        StampConfiguration configuration = stamp.getConfiguration();

        if (configuration.getFile() != null) {
            try (InputStream inputStream = FileUtils.openInputStream(new File(getStampImagePath(configuration.getFile())))) {
                if (inputStream != null) {
                    rawImage = ImageIO.read(new MemoryCacheImageInputStream(inputStream));
                } else {
                    throw new RuntimeException(String.format("Incorrect stamp image file path: %s", configuration.getFile()));
                }
            } catch (IOException e) {
                // Any read failure, including a missing file, surfaces as an unchecked
                // RuntimeException with the IOException as cause.
                throw new RuntimeException("Error while load image", e);
            }
        } else if (BooleanUtils.isTrue(configuration.getSimpleText())) {
            return new SerializedImage(createSimpleStampImage(stamp, stampData));
        } else {
            rawImage = new BufferedImage(configuration.getWidth(), configuration.getHeight(), BufferedImage.TYPE_INT_ARGB);
        }

        rawImage = prepareImage(rawImage, stamp, stampData);

        return new SerializedImage(rawImage);
    }

    /**
     * The relative configuration path is appended to the thesis.resourcesDir application property
     * with a forward slash.
     */
    protected String getStampImagePath(String simplePath) {
        return AppContext.getProperty("thesis.resourcesDir") + "/" + simplePath;
    }

    public byte[] convertToPdf(FileDescriptor descriptor) throws FilePreviewException {
        return previewManager.toPdf(descriptor);
    }

    /**
     * Otherwise each entry's image is drawn on its page inside its box. The output is read only
     * after stamper.close(), since closing the stamper is what writes the finished PDF into
     * pdfOut. IOException and DocumentException become StampException carrying only the localized
     * message.
     */
    public byte[] stampPDF(byte[] data, Map<StampPosition, byte[]> stamps) {
        if (stamps.isEmpty()) {
            return data;
        }

        ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
        try {
            PdfReader reader = new PdfReader(data);
            PdfStamper stamper = new PdfStamper(reader, pdfOut);
            for (Map.Entry<StampPosition, byte[]> entry : stamps.entrySet()) {
                StampPosition position = entry.getKey();
                addImage(stamper, entry.getValue(), position.getPageNumber(),
                        position.getPositionX(), position.getPositionY(),
                        position.getWidth(), position.getHeight());
            }
            stamper.close();
            reader.close();
        } catch (IOException | DocumentException e) {
            throw new StampException(e.getLocalizedMessage());
        }

        return pdfOut.toByteArray();
    }

    /**
     * Starts from this class's localized stamp message; with a signer it appends a colon, the
     * formatted user name, a space and the role text, which may be empty.
     */
    protected String getCertificateStampName(User user, Doc doc, Date signDate) {
        String result = AppBeans.get(Messages.class).getMessage(StampWorker.class, "stamp");
        if (user != null) {
            result += ": " + getUserName(user) + " " + getRoleName(user, doc, signDate);
        }
        return result;
    }

    /**
     * Picks the signer's finished assignment on the document whose finish time is closest to the
     * signing time in either direction; on a tie the earlier-finished one stays, since the query
     * sorts by finish time and only a strictly smaller gap replaces the pick. minDiff starts at
     * Integer.MAX_VALUE milliseconds, so an assignment finished about 24.8 days or more from the
     * signing is never chosen. Returns the process role name in parentheses, or an empty string.
     */
    protected String getRoleName(User user, Doc doc, Date signDate) {
        String result = "";

        TsAssignment assignment = null;
        long minDiff = Integer.MAX_VALUE;
        List<TsAssignment> assignments = findFinishedByUserAssignment(user, doc);
        for (TsAssignment a : assignments) {
            long diff = Math.abs(signDate.getTime() - a.getFinished().getTime());
            if (diff < minDiff) {
                minDiff = diff;
                assignment = a;
            }
        }

        if (assignment != null && assignment.getCardRole() != null && assignment.getCardRole().getProcRole() != null) {
            result = "(" + assignment.getCardRole().getProcRole().getName() + ")";
        }

        return result;
    }

    /**
     * Runs in its own transaction with the withCardRole view, partial entities allowed, returning
     * the user's finished assignments on the card that have a card role, oldest finish first.
     * tx.end() in finally closes the transaction even when the query throws.
     */
    protected List<TsAssignment> findFinishedByUserAssignment(User user, Doc doc) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            View view = viewRepository.getView(TsAssignment.class, "withCardRole");
            view.setLoadPartialEntities(true);
            List<TsAssignment> result = em.createQuery("select a from ts$Assignment a where a.finishedByUser.id = :user and a.card.id = :card " +
                    "and a.cardRole is not null order by a.finished", TsAssignment.class)
                    .setView(view)
                    .setParameter("user", user)
                    .setParameter("card", doc)
                    .getResultList();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }


    /**
     * A null user gives an empty string. With a non-blank position and the usePositionInUserName
     * setting on, the position and a dash precede the formatted name. A ParseException from the
     * pattern is swallowed, leaving only that prefix, possibly empty.
     */
    protected String getUserName(User user) {
        String displayName = "";

        if (user != null) {
            if (StringUtils.isNotBlank(user.getPosition()) &&
                    AppBeans.get(Configuration.class).getConfig(TmConfig.class).getUsePositionInUserName()) {
                displayName = user.getPosition() + " - ";
            }

            String pattern = "{LL| }{F|. }{M|.}";
            try {
                displayName = displayName + UserUtils.formatName(pattern, user.getFirstName(), user.getLastName(), user.getMiddleName());
            } catch (ParseException ignored) {
            }
        }

        return displayName;
    }


    /**
     * Scales the image to exactly width by height, ignoring its aspect ratio, and draws it over
     * the existing page content. PDF coordinates grow upward from the bottom, so y acts as the top
     * edge: y 700 and height 100 put the lower-left corner at 600.
     */
    protected void addImage(PdfStamper stamper, byte[] imageData, int page, int x, int y, int width, int height) throws IOException, DocumentException {
        Image image = Image.getInstance(imageData);
        image.scaleAbsolute(width, height);
        image.setAbsolutePosition(x, y - height);
        PdfContentByte over = stamper.getOverContent(page);
        over.addImage(image);
    }

    /**
     * Caller data is added after the certificate defaults, so a caller key such as cert.owner
     * overrides the default. With no data entries the raw image is returned untouched; otherwise
     * it is copied onto a new image of the same size and type and the texts are drawn on the copy.
     */
    protected BufferedImage prepareImage(BufferedImage rawImage, Stamp stamp, Map<String, String> stampData) {
        Map<String, String> params = getDefaultStampDataParams(stamp);
        StampConfiguration configuration = stamp.getConfiguration();
        params.putAll(stampData);

        if (CollectionUtils.isNotEmpty(configuration.getData())) {
            BufferedImage resultImage = new BufferedImage(rawImage.getWidth(), rawImage.getHeight(), rawImage.getType());
            Graphics2D gr = createGraphics(resultImage, configuration);
            gr.drawImage(rawImage, 0, 0, null);
            insertStampDataIntoImage(gr, configuration, params);
            gr.dispose();

            return resultImage;
        }

        return rawImage;
    }

    protected BufferedImage createSimpleStampImage(Stamp stamp, Map<String, String> stampData) {
        Map<String, String> params = getDefaultStampDataParams(stamp);
        StampConfiguration configuration = stamp.getConfiguration();
        params.putAll(stampData);

        if (CollectionUtils.isNotEmpty(configuration.getData())) {
            // Only the first data entry is rendered. The text is measured with the stamp font
            // under an identity transform with antialiasing and fractional metrics.
            String text = formatString(configuration.getData().get(0).getValue(), params);
            Rectangle2D textLayout = new TextLayout(text, getStampFont(configuration),
                    new FontRenderContext(null, true, true)).getBounds();
            // Width is the text bounds plus 20 px of margin; height is the font size plus 5. The
            // baseline at fontSize+2 leaves room for a few descender pixels only. A null font size
            // falls back to the default size.
            int fontSize = getStampFont(configuration).getSize();
            BufferedImage image = new BufferedImage((int) textLayout.getWidth() + 20, fontSize + 5,
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D gr = createGraphics(image, configuration);
            gr.drawString(text, 5, fontSize + 2);
            gr.dispose();

            return image;
        }

        return null;
    }

    /**
     * Each missing setting falls back on its own: name to Arial, style to plain, size to 16. A
     * style name matching no FontStyle constant also yields plain.
     */
    protected Font getStampFont(StampConfiguration configuration) {
        String fontName = configuration.getFontName() != null ? configuration.getFontName() : DEFAULT_FONT_NAME;
        FontStyle fontStyle = configuration.getFontStyle() != null ? FontStyle.fromName(configuration.getFontStyle()) : DEFAULT_FONT_STYLE;
        Integer fontSize = configuration.getFontSize() != null ? configuration.getFontSize() : DEFAULT_FONT_SIZE;
        return new Font(fontName, fontStyle.value(), fontSize);
    }

    /**
     * The color is applied only when a font color is configured, and the font only when a font
     * size is configured, so a name or style without a size leaves the default Graphics2D font.
     */
    protected Graphics2D createGraphics(BufferedImage image, StampConfiguration configuration) {
        Graphics2D gr = image.createGraphics();
        gr.drawImage(image, 0, 0, null);

        if (configuration.getFontColor() != null) {
            gr.setColor(configuration.getColor());
        }
        if (configuration.getFontSize() != null) {
            gr.setFont(getStampFont(configuration));
        }

        return gr;
    }

    /**
     * An entry longer than a positive maxLength is split once: the first maxLength characters sit
     * one font size above the remainder, and every later entry moves down by one font size. With
     * font size 12, an entry at top 20, maxLength 10 and 15 characters draws 10 characters at 20
     * and 5 at 32; a following entry at top 40 is drawn at 52. The remainder is not split again.
     */
    protected void insertStampDataIntoImage(Graphics2D gr, StampConfiguration configuration, Map<String, String> params) {
        int padding = 0;
        for (StampConfigurationText text : configuration.getData()) {
            int currPadding = 0;
            String formattedString = formatString(text.getValue(), params);
            String firsPart = "";
            String secondPart = "";
            if (text.getMaxLength() > 0 && formattedString.length() > text.getMaxLength()) {
                currPadding = configuration.fontSize;
                padding += currPadding;
                firsPart = formattedString.substring(0, text.getMaxLength());
                secondPart = formattedString.substring(text.getMaxLength(), formattedString.length());
            } else {
                firsPart = formattedString;
            }
            gr.drawString(firsPart, text.getLeft(), text.getTop() + padding - currPadding);
            if (StringUtils.isNotBlank(secondPart)) {
                gr.drawString(secondPart, text.getLeft(), text.getTop() + padding);
            }
        }
    }

    /**
     * Each ${key} is replaced by its value: ${cert.number} with cert.number 42 gives 42.
     * Placeholders with no matching key stay in the text.
     */
    protected String formatString(String source, Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys go into a regex unquoted, so the dots in cert.* match any character. Values are
            // quoted for replaceAll, and a null value is replaced with an empty string.
            source = source.replaceAll("\\$\\{" + entry.getKey() + "}",
                    Matcher.quoteReplacement(StringUtils.defaultString(entry.getValue())));
        }
        return source;
    }


    /**
     * Returns a new mutable map that callers extend with their own data; it holds the four cert
     * keys only when the stamp carries a signature certificate.
     */
    protected Map<String, String> getDefaultStampDataParams(Stamp stamp) {
        Map<String, String> params = new HashMap<>();
        SignatureCertificate signatureCertificate = stamp.getSignatureCertificate();
        if (signatureCertificate != null) {
            params.put("cert.number", signatureCertificate.getNumber());
            params.put("cert.owner", getCertificateOwner(signatureCertificate));
            params.put("cert.validAfter", signatureCertificate.getValidAfter());
            params.put("cert.validBefore", signatureCertificate.getValidBefore());
        }

        return params;
    }


    /**
     * The signature type comes from the certificate's signature entity, or from the signature
     * service's user setting when there is none. For KazakhstanDS the owner is the user
     * certificate's subject CN and SN joined by a space with repeated words removed, which
     * requires a SignatureCertificateImpl; other types use getOwner.
     */
    protected String getCertificateOwner(SignatureCertificate signatureCertificate) {
        SignatureEntity signatureEntity = signatureCertificate.getSignatureEntity();
        String signatureType;

        if (signatureEntity != null) {
            signatureType = signatureEntity.getSignatureType();
        } else {
            signatureType = signatureService.getUserSignatureTypeSetting();
        }

        String owner;
        if ("KazakhstanDS".equals(signatureType)) {
            String sourceCertificateOwnerString = ((SignatureCertificateImpl) signatureCertificate).getSubjectCN(((SignatureCertificateImpl) signatureCertificate).getUserCertificate()).concat(" ")
                    .concat(((SignatureCertificateImpl) signatureCertificate).getSubjectSN(((SignatureCertificateImpl) signatureCertificate).getUserCertificate()));
            owner = getStringWithoutDuplicates(getStringWithoutDuplicates(sourceCertificateOwnerString));
        } else {
            owner = signatureCertificate.getOwner();
        }

        return owner;
    }

    /**
     * Returns null, not an empty list, for null or empty input; otherwise a new list, possibly
     * empty, of the configurations of the given type, in input order.
     */
    @Nullable
    protected Collection<StampConfiguration> getConfigurationsByType(@Nullable Collection<StampConfiguration> configurations, StampConfigurationType type) {
        if (CollectionUtils.isEmpty(configurations)) return null;

        return configurations.stream()
                .filter(stampConfiguration ->
                        type.equals(stampConfiguration.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Treats null like empty and names each stamp after its configuration.
     */
    protected Collection<Stamp> configurationsToStamps(@Nullable Collection<StampConfiguration> configurations) {
        List<Stamp> stamps = new ArrayList<>();
        if (CollectionUtils.isEmpty(configurations)) return stamps;
        for (StampConfiguration configuration : configurations) {
            stamps.add(new Stamp(configuration, configuration.getName()));
        }
        return stamps;
    }

    /**
     * Splits on single spaces, keeps the first occurrence of each word in order, and writes a
     * space after every word: "A B A" becomes "A B ". Matching is case-sensitive, and adjacent
     * spaces yield an empty word that is kept once.
     */
    protected String getStringWithoutDuplicates(String sourceString) {
        String[] sourceStringWordsList = sourceString.split(" ");

        List<String> stringListWithoutDuplicate = new ArrayList<String>();
        for (String word : sourceStringWordsList) {
            if (!stringListWithoutDuplicate.contains(word)) {
                stringListWithoutDuplicate.add(word);
            }
        }

        StringBuilder stringWithoutDuplicatesBuilder = new StringBuilder();
        for (String word : stringListWithoutDuplicate) {
            stringWithoutDuplicatesBuilder.append(word).append(" ");
        }
        return stringWithoutDuplicatesBuilder.toString();
    }
}

/*
 * Shows an inline preview of a stored file using a pluggable preview source, a browser frame, an
 * image component, server-side PDF conversion or a text message. setAttachment picks the
 * attachment's recognized file when it is available and hands it to setFileDescriptor.
 * setFileDescriptor checks that the file exists, tries the additional preview sources in
 * descending priority, then falls back to the built-in extension list, image detection and finally
 * PreviewService conversion. Every visual change goes through setMode, which runs the matching
 * switchModeCommands entry only when the mode actually changes. The fields item and mode keep the
 * last accepted descriptor and the current layout state between calls.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebEmbedded;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.core.app.preview.PreviewService;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.components.EmbeddedPreviewer;
import com.telsaria.thesis.web.app.image.ImageExifProcessor;
import com.telsaria.thesis.web.app.preview.AdditionalPreviewSource;
import com.telsaria.thesis.web.app.preview.PreviewUtils;
import com.telsaria.workflow.core.entity.Attachment;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.BrowserFrame;
import com.vaadin.ui.Embedded;
import com.vaadin.v7.shared.ui.label.ContentMode;
import com.vaadin.v7.ui.Label;
import com.vaadin.v7.ui.ProgressBar;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class WebEmbeddedPreviewer extends WebVBoxLayout implements EmbeddedPreviewer {

    /**
     * setMode calls this with the mode being left, not the one being entered; the lambdas
     * registered in initSwitchModeCommands ignore the argument.
     */
    protected interface SwitchModeCommand {
        void execute(Mode newMode);
    }

    protected Log log = LogFactory.getLog(getClass());

    /**
     * Extensions shown directly without conversion. isSupportedMimeType lower-cases the file's
     * extension before the lookup, so entries must be lower case. The list can be replaced through
     * setSupportedExtensions, and a null list makes every extension unsupported.
     */
    protected Collection<String> supportedExtensions = Arrays.asList("pdf", "bmp", "jpg", "jpeg", "png", "gif", "html", "htm");

    protected Messages messages = AppBeans.get("cuba_Messages");
    protected FileStorageService fileStorageService;
    protected PreviewService previewService;
    protected ImageExifProcessor imageExifProcessor;

    /**
     * Null until the first setMode call, so the first switch always runs its command.
     */
    protected Mode mode;
    protected List<AdditionalPreviewSource> additionalPreviewSources;

    /**
     * Last descriptor accepted by setFileDescriptor; it lets a repeated call skip reloading the
     * same file, and convertAndShow reads it.
     */
    protected FileDescriptor item;
    /**
     * Attachment last passed to setAttachment; it stays set when setFileDescriptor is later called
     * directly.
     */
    protected Attachment itemAttachment;

    protected VerticalLayout embeddedWrapper;
    protected Label fileInfoLabel;
    protected Label messageLabel;
    protected WebEmbedded imageEmbedded;
    protected Embedded image;
    protected BrowserFrame pdfViewer;
    protected ProgressBar conversionProgressBar;

    /**
     * Maps each Mode to the layout change that displays it; filled by initSwitchModeCommands.
     */
    protected Map<Mode, SwitchModeCommand> switchModeCommands = new HashMap<>();

    public WebEmbeddedPreviewer() {
        fileStorageService = AppBeans.get("cuba_FileStorageService");
        previewService = AppBeans.get("thesis_PreviewService");
        imageExifProcessor = AppBeans.get("ts_ImageExifProcessor");
        // Sorted by descending priority, so a source with priority 10 is tried before one with 5;
        // setFileDescriptor uses the first enabled, applicable one.
        additionalPreviewSources = AppBeans.getAll(AdditionalPreviewSource.class).values().stream()
                    .sorted((o1, o2) -> o2.getPriority() - o1.getPriority())
                    .collect(Collectors.toList());

        initInnerContent();
        initSwitchModeCommands();
    }

    protected void initSwitchModeCommands()    {
        switchModeCommands.put(Mode.IMAGE, newMode -> showImageEmbedded());
        switchModeCommands.put(Mode.PDF, newMode -> showPdfEmbedded());
        switchModeCommands.put(Mode.MESSAGE, newMode -> switchToMessageMode());
        switchModeCommands.put(Mode.WAIT, newMode -> switchToWaitMode());
    }

    /**
     * embeddedWrapper is attached to the root at once and permanently holds fileInfoLabel. File
     * info is therefore visible only before the first mode switch and in the IMAGE and PDF modes,
     * which keep the wrapper attached.
     */
    protected void initInnerContent() {
        ((CubaVerticalActionsLayout) component).setSizeFull();

        imageEmbedded = AppBeans.get(ComponentsFactory.class).createComponent(WebEmbedded.class);
        image = (Embedded) WebComponentsHelper.unwrap(imageEmbedded);
        image.setType(Embedded.TYPE_IMAGE);
        image.setStyleName("thesis-preview");

        pdfViewer = new BrowserFrame();
        pdfViewer.setSizeFull();
        pdfViewer.setStyleName("thesis-preview");

        messageLabel = new Label();
        messageLabel.setStyleName("thesis-disabled-preview");
        messageLabel.setSizeUndefined();
        // In HTML mode, message texts are rendered as markup. The undefined size lets the
        // MIDDLE_CENTER alignment set in switchToMessageMode center the label.
        messageLabel.setContentMode(ContentMode.HTML);

        conversionProgressBar = new ProgressBar();
        // Indeterminate, so the bar shows activity rather than a percentage; it is attached only
        // in WAIT mode.
        conversionProgressBar.setIndeterminate(true);

        embeddedWrapper = new VerticalLayout();
        embeddedWrapper.setSizeFull();
        ((CubaVerticalActionsLayout) component).addComponent(embeddedWrapper);

        fileInfoLabel = new Label();
        embeddedWrapper.addComponent(fileInfoLabel);
    }

    @Override
    public void setAttachment(Attachment attachment) {
        FileDescriptor fDesc;
        // The recognized file wins only when that property is loaded and non-null; otherwise the
        // attachment's own file is previewed.
        if (TsPersistenceHelper.isPropertyAccessible(attachment, "recognizedFile") && attachment.getRecognizedFile() != null) {
            fDesc = attachment.getRecognizedFile();
        } else {
            fDesc = attachment.getFile();
        }
        // Stored before setFileDescriptor runs, because that method reads itemAttachment to decide
        // whether to pass the attachment to preview sources.
        itemAttachment = attachment;
        setFileDescriptor(fDesc);
    }

    @Override
    public void setFileDescriptor(FileDescriptor fDesc) {
        // While the component is hidden nothing is loaded and item is not updated, so the same
        // descriptor set again after it becomes visible is still rendered.
        if (!isVisible())
            return;

        // The same descriptor as last time leaves the current preview untouched. This includes
        // null after null, and null on the very first call, since item starts as null.
        if (ObjectUtils.equals(item, fDesc))
            return;

        item = fDesc;

        try {
            // A null descriptor or a missing file shows the not-found message. A storage failure
            // during the check is rethrown unchecked after item has already been updated.
            if (fDesc == null || ! fileStorageService.fileExists(fDesc)) {
                showFileNotFoundMessage();
                return;
            }
        } catch (FileStorageException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        // Null if the descriptor has no extension.
        String ext = StringUtils.lowerCase(fDesc.getExtension());
        // An attachment that is not yet persisted, or that does not hold this file, is withheld
        // from preview sources.
        Attachment previewAttachment = (itemAttachment != null) && !PersistenceHelper.isNew(itemAttachment)
                && (ObjectUtils.equals(fDesc, itemAttachment.getFile())
                    || (TsPersistenceHelper.isPropertyAccessible(itemAttachment, "recognizedFile")
                        && ObjectUtils.equals(fDesc, itemAttachment.getRecognizedFile()))) ?
                itemAttachment : null;
        // Set once a source is chosen, even if creating its resource fails, so the built-in
        // handling below is then skipped.
        boolean additionalPreviewSourceUsed = false;
        // find applicable AdditionalPreviewSource
        for (AdditionalPreviewSource previewSource : additionalPreviewSources) {
            if (previewSource.isEnabled() && previewSource.isContentApplicable(fDesc)) {
                try {
                    // Content from a preview source is rendered in the browser frame in PDF mode,
                    // with a style chosen by the source.
                    pdfViewer.setSource(previewSource.createSource(fDesc, previewAttachment));
                    pdfViewer.setStyleName(previewSource.getViewerStyleName(fDesc));
                    setMode(Mode.PDF);
                } catch (FileStorageException e) {
                    // Only FileStorageException is handled here; other exceptions from the source
                    // propagate to the caller.
                    showFileNotFoundMessage();
                }
                additionalPreviewSourceUsed = true;
                break;
            }
        }
        // no applicable AdditionalPreviewSource
        if (!additionalPreviewSourceUsed) {
            // Example: for Report.PDF the extension PDF is lower-cased to pdf and found in the
            // list. Its name has no image MIME type, so its bytes go to the browser frame. Listed
            // types such as html take this branch too.
            if (isSupportedMimeType(fDesc.getExtension())) {
                // Image detection uses the MIME type derived from the whole file name, not the
                // extension list.
                if (!isImageMimeType(fDesc.getName())) {
                    try {
                        // The whole file is read into memory. Any failure, including one while
                        // building the resource, ends in the not-found message.
                        byte[] bytes = fileStorageService.loadFile(fDesc);
                        pdfViewer.setSource(PreviewUtils.getResource(fDesc.getName(), new ByteArrayInputStream(bytes)));
                        pdfViewer.setStyleName("thesis-preview thesis-preview-pdf");
                        setMode(Mode.PDF);
                    } catch (FileStorageException e) {
                        log.error("File storage exception occurred: " + ExceptionUtils.getStackTrace(e));
                        showFileNotFoundMessage();
                    } catch (Exception e) {
                        log.error("Unable to show file preview: " + ExceptionUtils.getStackTrace(e));
                        showFileNotFoundMessage();
                    }
                } else {
                    try {
                        // Image bytes pass through the EXIF processor before display; only storage
                        // failures are caught in this branch.
                        byte[] bytes = imageExifProcessor.processImage(fDesc,
                                fileStorageService.loadFile(fDesc));
                        image.setSource(PreviewUtils.getResource(fDesc.getName(), new ByteArrayInputStream(bytes)));
                        setMode(Mode.IMAGE);
                    } catch (FileStorageException e) {
                        log.error("File storage exception occurred: " + ExceptionUtils.getStackTrace(e));
                        showFileNotFoundMessage();
                    }
                }
            } else if (ext != null && previewService.support(ext)) {
                // Reached for extensions outside supportedExtensions that PreviewService reports
                // it can convert.
                convertAndShow();
            } else {
                // Also reached when the descriptor has no extension, because ext is then null.
                showNoAccessMessage();
            }
        }
    }

    protected void setMode(Mode mode) {
        // A call with the current mode does nothing. For example, a new PDF source while already
        // in PDF mode only needs the pdfViewer source change, which the caller has already made.
        if (this.mode != mode) {
            SwitchModeCommand switchModeCommand = switchModeCommands == null ? null : switchModeCommands.get(mode);
            if (switchModeCommand != null) {
                switchModeCommand.execute(this.mode);
            }
            // Updated even when no command is registered for the mode.
            this.mode = mode;
        }
    }

    protected boolean isSupportedMimeType(String extension) {
        // A null extension or a null list gives false rather than an exception.
        return extension != null
                && supportedExtensions != null
                && supportedExtensions.contains(extension.toLowerCase());
    }

    protected void convertAndShow() {
        // WAIT mode is set before the synchronous toPdf call and is replaced by PDF mode or a
        // message when that call returns.
        setMode(Mode.WAIT);
        try {
            byte[] data = previewService.toPdf(item);
            // The resource name swaps the last extension for .pdf: contract.docx becomes
            // contract.pdf, and a name with no dot, such as README, becomes README.pdf.
            pdfViewer.setSource(PreviewUtils.getResource(StringUtils.substringBeforeLast(item.getName(), ".") + ".pdf", new ByteArrayInputStream(data)));
            pdfViewer.setStyleName("thesis-preview thesis-preview-pdf");
            setMode(Mode.PDF);
        } catch (FilePreviewException e) {
            // Only FilePreviewException is mapped to the not-found message; other exceptions
            // propagate.
            showFileNotFoundMessage();
        }
    }

    protected void showMessage(String message) {
        // The text is set before switching because setMode does nothing when already in MESSAGE
        // mode, and the label must still show the new text.
        messageLabel.setValue(message);
        setMode(Mode.MESSAGE);
    }

    protected void showNoAccessMessage() {
        showMessage(getMessage("noAccessMessage"));
    }

    protected void showFileNotFoundMessage() {
        showMessage(getMessage("fileNotFoundMessage"));
    }

    /**
     * Replaces the current root content with the centered message label. Removing a child that is
     * not attached has no effect in Vaadin layouts, so the same sequence works from any prior
     * mode.
     */
    protected void switchToMessageMode() {
        ((CubaVerticalActionsLayout) component).removeComponent(conversionProgressBar);
        ((CubaVerticalActionsLayout) component).removeComponent(embeddedWrapper);
        ((CubaVerticalActionsLayout) component).addComponent(messageLabel);
        ((CubaVerticalActionsLayout) component).setComponentAlignment(messageLabel, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        // Emptying the wrapper lets showImageEmbedded or showPdfEmbedded add the right viewer on
        // the next switch.
        embeddedWrapper.removeComponent(pdfViewer);
        embeddedWrapper.removeComponent(image);
    }

    /**
     * Mirrors switchToMessageMode but centers the progress bar instead of the message label.
     */
    protected void switchToWaitMode() {
        ((CubaVerticalActionsLayout) component).removeComponent(embeddedWrapper);
        ((CubaVerticalActionsLayout) component).removeComponent(messageLabel);
        ((CubaVerticalActionsLayout) component).addComponent(conversionProgressBar);
        ((CubaVerticalActionsLayout) component).setComponentAlignment(conversionProgressBar, com.vaadin.ui.Alignment.MIDDLE_CENTER);
        embeddedWrapper.removeComponent(pdfViewer);
        embeddedWrapper.removeComponent(image);
    }

    @Override
    public void setFileInfo(@Nonnull String fileInfo) {
        fileInfoLabel.setValue(fileInfo);
    }

    protected void showImageEmbedded() {
        ((CubaVerticalActionsLayout) component).removeComponent(conversionProgressBar);
        ((CubaVerticalActionsLayout) component).removeComponent(messageLabel);
        ((CubaVerticalActionsLayout) component).addComponent(embeddedWrapper);
        embeddedWrapper.removeComponent(pdfViewer);
        embeddedWrapper.addComponent(image);
        // Vertical scrolling lets images taller than the area be scrolled; showPdfEmbedded removes
        // this style because the frame fills the area.
        embeddedWrapper.addStyleName("thesis-preview-scroll-y");
        // Expands the image inside the wrapper using its own current height and width, each joined
        // with its unit symbol.
        WebComponentsHelper.expand(embeddedWrapper, image,
                image.getHeight() + image.getHeightUnits().getSymbol(), image.getWidth() + image.getWidthUnits().getSymbol());

    }

    protected void showPdfEmbedded() {
        ((CubaVerticalActionsLayout) component).removeComponent(conversionProgressBar);
        ((CubaVerticalActionsLayout) component).removeComponent(messageLabel);
        ((CubaVerticalActionsLayout) component).addComponent(embeddedWrapper);
        embeddedWrapper.removeComponent(image);
        embeddedWrapper.addComponent(pdfViewer);
        embeddedWrapper.removeStyleName("thesis-preview-scroll-y");
        // pdfViewer was set to full size, so both size strings here are 100.0%.
        WebComponentsHelper.expand(embeddedWrapper, pdfViewer,
                pdfViewer.getHeight() + pdfViewer.getHeightUnits().getSymbol(),
                pdfViewer.getWidth() + pdfViewer.getWidthUnits().getSymbol());
    }

    protected String getMessage(String key) {
        // Looks up the key in this class's message pack first. When that lookup returns the key
        // itself, meaning there is no entry, it falls back to the main message pack.
        String value = messages.getMessage(getClass(), key);
        if (key.equals(value)) {
            value = messages.getMainMessage(key);
        }
        return value;
    }

    /**
     * Check mime type of file by file name.
     */
    protected final boolean isImageMimeType(String name) {
        // Example: photo.jpg gives a MIME type starting with image, so it is treated as an image;
        // a null MIME type counts as not an image.
        String mimeType = FileTypesHelper.getMIMEType(name);
        return mimeType != null && mimeType.toLowerCase().startsWith("image");
    }

    public Collection<String> getSupportedExtensions() {
        // Returns the field itself, not a copy.
        return supportedExtensions;
    }

    @Override
    public void setSupportedExtensions(Collection<String> supportedExtensions) {
        // Takes effect for the next descriptor; the preview already shown is not rebuilt.
        this.supportedExtensions = supportedExtensions;
    }

    /**
     * IMAGE and PDF show embeddedWrapper with one viewer, MESSAGE shows messageLabel and WAIT
     * shows the progress bar.
     */
    protected enum Mode {
        IMAGE,
        PDF,
        MESSAGE,
        WAIT
    }
}

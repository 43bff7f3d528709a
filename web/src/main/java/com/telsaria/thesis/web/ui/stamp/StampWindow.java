/*
 * Lets a user place stamp images over a preview of a PDF by drag and drop, then stamps the PDF on
 * the server and offers the result for download. init reads the screen parameters, builds the text
 * parameters for stamps, and creates a drag-and-drop absolute layout that holds the PDF previewer;
 * it then wires the scale, page, stamp and close actions. ready runs after it, because it needs
 * the layout and previewer that init creates: it loads the PDF, fills the stamp list and syncs the
 * button states. Each picked stamp becomes a StampPreviewer that is kept both in the layout and in
 * the previewers list. On commit, each previewer's layout offset becomes a StampPosition, and its
 * image is sent as PNG bytes to stampService.stampPDF.
 */
package com.telsaria.thesis.web.ui.stamp;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.export.ByteArrayDataProvider;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaScrollBoxLayout;
import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.DDAbsoluteLayout;
import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.drophandlers.DefaultAbsoluteLayoutDropHandler;
import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.events.LayoutBoundTransferable;
import com.telsaria.cuba.web.widgets.addons.dragdroplayouts.interfaces.DragFilter;
import com.telsaria.cuba.web.widgets.client.addons.dragdroplayouts.ui.LayoutDragMode;
import com.telsaria.thesis.core.app.SignatureService;
import com.telsaria.thesis.core.app.stamp.SignatureCertificate;
import com.telsaria.thesis.core.app.stamp.Stamp;
import com.telsaria.thesis.core.app.stamp.StampPosition;
import com.telsaria.thesis.core.app.stamp.StampService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.AbsoluteLayout;

import edu.emory.mathcs.backport.java.util.Collections;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.inject.Inject;

import org.apache.commons.lang.ObjectUtils;

/**
 * Expects the screen parameters attachment, doc, pdf and docOfficeData. doc must be non-null,
 * because initDocParams reads it without a check.
 */
public class StampWindow extends AbstractWindow {

    @Inject
    protected StampService stampService;
    @Inject
    protected SignatureService signatureService;
    @Inject
    protected ComponentsFactory componentsFactory;
    @Inject
    protected WindowManagerProvider windowManagerProvider;

    @Inject
    protected ScrollBoxLayout previewerBox;
    @Inject
    protected Button scaleMinus;
    @Inject
    protected Button scalePlus;
    @Inject
    protected TextField<Integer> pageNumber;
    @Inject
    protected TextField<Integer> pageCount;
    @Inject
    protected Button moveDown;
    @Inject
    protected Button moveUp;
    @Inject
    protected Button removeStamp;
    @Inject
    protected Button copyStamp;
    @Inject
    protected LookupField<Stamp> stampId;

    /**
     * Holds every placed stamp on every page, hidden ones included. Commit iterates this list, and
     * removeStamp is the only shown path that takes an entry out.
     */
    protected List<StampPreviewer> previewers = new ArrayList<>();
    protected PdfPreviewer pdfPreviewer;
    /**
     * The target of the scale, remove and copy buttons. While it is null,
     * refreshStampActionsEnabled disables all four of them.
     */
    protected StampPreviewer selectedStampPreviewer;
    /**
     * Created in initPreviewerBox. It holds the PDF previewer and every stamp previewer, each
     * placed by CSS left/top offsets.
     */
    protected DDAbsoluteLayout ddLayout;

    protected CardAttachment attachment;
    protected byte[] pdf;
    protected Doc doc;
    protected DocOfficeData docOfficeData;
    /**
     * Filled once in init and passed to each new StampPreviewer, so every stamp sees the same
     * keys.
     */
    protected Map<String, String> docParams = new HashMap<>();

    protected static final int MIN_SCALE_VALUE = 50;
    protected static final int MAX_SCALE_VALUE = 170;
    protected static final int SCALE_STEP = 10;

    /**
     * The order matters: docParams must exist before any previewer is built, and initPreviewerBox
     * must create ddLayout and pdfPreviewer before ready calls setPdfFile.
     */
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // A missing key yields null. attachment must be set because commit uses its name for the
        // download.
        this.attachment = (CardAttachment) params.get("attachment");
        this.doc = (Doc) params.get("doc");
        this.pdf = (byte[]) params.get("pdf");
        this.docOfficeData = (DocOfficeData) params.get("docOfficeData");

        initDocParams();
        initPreviewerBox();

        initScale();
        initNavigation();
        initStampButtons();
        initCloseWindowActions();
    }

    @Override
    public void ready() {
        super.ready();

        // The PDF is loaded before the stamp list is filled, since picking the default stamp at
        // once adds a previewer to ddLayout.
        setPdfFile();
        initStampIdComponent();
        refreshStampActionsEnabled();
    }

    protected void initDocParams() {
        // Formats dates as two-digit day, two-digit month and four-digit year, separated by dots.
        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        // The registration number is added only together with the date, so a doc with a number but
        // no date contributes no keys.
        if (doc.getRegDate() != null) {
            this.docParams.put("doc.regDate", df.format(doc.getRegDate()));
            this.docParams.put("doc.regNo", doc.getRegNo());
        }
        // Response-document keys are added only when the office data, its response document and
        // that document's date all exist.
        if (docOfficeData != null && docOfficeData.getResponseToDoc() != null &&
                docOfficeData.getResponseToDoc().getRegDate() != null) {
            this.docParams.put("responseDoc.regDate", df.format(docOfficeData.getResponseToDoc().getRegDate()));
            this.docParams.put("responseDoc.regNo", docOfficeData.getResponseToDoc().getRegNo());
        }
    }

    protected void initStampIdComponent() {
        initStampOptionList();
        // Each non-null pick creates a new previewer on the current page and selects it. The field
        // is then reset to null so the same stamp can be picked again; that reset fires this
        // listener with null, which the check ignores.
        stampId.addValueChangeListener(e -> {
            if (e.getValue() != null){
                StampPreviewer stampPreviewer = new StampPreviewer(e.getValue(), docParams);
                initStampPreviewer(stampPreviewer, pageNumber.getValue(), getDefaultPosition(stampPreviewer));
                stampPreviewer.setVisible(true);
                updateSelectedPreviewer(stampPreviewer);

                stampId.setValue(null);
            }
        });

        // The listener is already attached, so setting the first sorted stamp places it on the
        // current page as soon as the window opens. With an empty list this sets null and nothing
        // is placed.
        stampId.setValue(getDefaultStamp());
    }

    protected Stamp getDefaultStamp() {
        return stampId.getOptionsList().isEmpty() ? null : stampId.getOptionsList().get(0);
    }

    /**
     * An empty CSS position gives no offsets, which getPosition reads as 0 for both left and top.
     * Subclasses can override this.
     */
    protected String getDefaultPosition(StampPreviewer stampPreviewer) {
        return "";
    }

    /**
     * Registers click-to-select, adds the previewer to the layout at the CSS position and appends
     * it to previewers. Callers set visibility afterwards.
     */
    protected void initStampPreviewer(StampPreviewer previewer, Integer number, String position) {
        previewer.setPageNumber(number);
        previewer.addClickListener(new MouseEvents.ClickListener() {
            @Override
            public void click(MouseEvents.ClickEvent event) {
                StampWindow.this.updateSelectedPreviewer((StampPreviewer)event.getComponent());
            }
        });
        ddLayout.addComponent(previewer, position);
        previewers.add(previewer);
    }

    protected void initStampOptionList() {
        // The service list is sorted in place with StampComparator, so stamps without a
        // certificate come first.
        List<Stamp> optionList = stampService.getAvailableStamps(doc, docOfficeData, attachment);
        Collections.sort(optionList, new StampComparator());
        stampId.setOptionsList(optionList);
    }

    protected void initCloseWindowActions() {
        // Collects one entry per previewer, including hidden ones on other pages. The bytes come
        // from the initial image, while getPosition takes width and height from the current image,
        // so the scale the user chose reaches stampPDF as the target size.
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                Map<StampPosition, byte[]> stamps = new HashMap<>();
                for (StampPreviewer previewer : previewers) {
                    if (previewer != null) {
                        stamps.put(getPosition(previewer), getBytesFromImage(previewer.getInitialImage()));
                    }
                }
                // The window closes before stamping; the stamped bytes are then offered as a
                // download named after the attachment with ".pdf" appended.
                close("commit");

                ExportDataProvider dataProvider = new ByteArrayDataProvider(
                        stampService.stampPDF(pdfPreviewer.getPdfData(), stamps)
                );

                AppBeans.get(ExportDisplay.class).show(dataProvider, attachment.getName() + ".pdf", ExportFormat.PDF);
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Save");
            }
        });
        // Closes without stamping, which discards all placements.
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                StampWindow.this.close("close");
            }

            @Override
            public String getCaption() {
                return messages.getMainMessage("actions.Cancel");
            }
        });

    }

    /**
     * Encodes the image as PNG in memory. An IOException is rethrown unchecked, and
     * try-with-resources closes the stream.
     */
    protected byte[] getBytesFromImage(BufferedImage image) {
        try (ByteArrayOutputStream result = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", result);
            return result.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Converts the layout offsets to page coordinates, ignoring units and dropping fractions. For
     * example, left 120 and top 200 on a previewer 842 high give x 120 and y 642. A missing
     * position or missing offset counts as 0.
     */
    protected StampPosition getPosition(StampPreviewer previewer) {
        AbsoluteLayout.ComponentPosition position = ddLayout.getPosition(previewer);
        int positionX = 0;
        int positionY = 0;
        if (position != null) {
            if (position.getLeftValue() != null) {
                positionX = position.getLeftValue().intValue();
            }
            if (position.getTopValue() != null) {
                positionY = position.getTopValue().intValue();
            }
        }
        // the vertical position is measured from the bottom of the page
        return new StampPosition(positionX, Float.valueOf(pdfPreviewer.getHeight()).intValue() - positionY,
                previewer.getPageNumber(), previewer.getImage().getWidth(), previewer.getImage().getHeight());
    }


    protected void refreshStampPreviewers() {
        // Clearing the selection first disables the stamp buttons, so they cannot act on a stamp
        // from the page being left.
        updateSelectedPreviewer(null);
        for (StampPreviewer previewer : previewers) {
            if (previewer != null) {
                // Shows only the stamps of the current page. pageNumber is non-null here, because
                // its listener replaces null with 1.
                previewer.setVisible(pageNumber.getValue().intValue() == previewer.getPageNumber());
            }
        }
    }

    protected void initNavigation() {
        // The value is set before the listener is attached, so no page change is processed before
        // the PDF is loaded.
        pageNumber.setValue(1);
        pageNumber.addValueChangeListener(e -> {
            if (e.getValue() != null) {
                onPageNumberChanged(e.getPrevValue(), e.getValue());
            } else {
                // A cleared field is reset to 1, which fires the listener again with a valid
                // value.
                pageNumber.setValue(1);
            }
        });

        moveUp.setAction(new AbstractAction("moveUp") {
            @Override
            public void actionPerform(Component component) {
                // Steps the page without bounds; onPageNumberChanged clamps values past either
                // end.
                int i = StampWindow.this.pageNumber.getValue();
                StampWindow.this.pageNumber.setValue(++i);
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        moveDown.setAction(new AbstractAction("moveDown") {
            @Override
            public void actionPerform(Component component) {
                int i = StampWindow.this.pageNumber.getValue();
                StampWindow.this.pageNumber.setValue(--i);
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
    }

    /**
     * Out-of-range pages are written back as the nearest bound, which re-fires the listener and
     * returns early. For example, with 3 pages a typed 5 becomes 3, and the second call shows
     * previewer page index 2. Page numbers are 1-based, while pdfPreviewer pages are 0-based.
     */
    protected void onPageNumberChanged(Integer prevPage, Integer page) {
        if (page <= 0) {
            pageNumber.setValue(1);
            return;
        }
        if (page > pdfPreviewer.getPageCount()) {
            pageNumber.setValue(pdfPreviewer.getPageCount());
            return;
        }
        pdfPreviewer.setCurrentPage(page - 1);
        // Stamps are refreshed only on a real change; prevPage is null on the first change.
        if (prevPage != null && !prevPage.equals(page)) {
            refreshStampPreviewers();
        }
    }

    protected void initScale() {
        scalePlus.setAction(new AbstractAction("scalePlus") {
            @Override
            public void actionPerform(Component component) {
                // Scales only a visible selection. getScale holds a percentage, which is divided
                // by 100 into a factor, so 110 becomes 1.1.
                if (selectedStampPreviewer != null && selectedStampPreviewer.isVisible()) {
                    selectedStampPreviewer.updateScaleValue(true);
                    selectedStampPreviewer.scale(selectedStampPreviewer.getScale() / 100.0);
                }
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
        scaleMinus.setAction(new AbstractAction("scaleMinus") {
            @Override
            public void actionPerform(Component component) {
                if (selectedStampPreviewer != null && selectedStampPreviewer.isVisible()) {
                    selectedStampPreviewer.updateScaleValue(false);
                    selectedStampPreviewer.scale(selectedStampPreviewer.getScale() / 100.0);
                }
            }

            @Override
            public String getCaption() {
                return "";
            }
        });
    }

    protected void initStampButtons() {
        removeStamp.setAction(new AbstractAction("removeStamp") {
            @Override
            public void actionPerform(Component component) {
                if (StampWindow.this.selectedStampPreviewer != null) {
                    // Removing from the list as well as the layout keeps the stamp out of the
                    // commit. Clearing the selection then disables the buttons.
                    StampWindow.this.previewers.remove(StampWindow.this.selectedStampPreviewer);
                    ddLayout.removeComponent(StampWindow.this.selectedStampPreviewer);
                    updateSelectedPreviewer(null);
                }
            }

            @Override
            public String getCaption() {
                return "";
            }
        });

        copyStamp.setAction(new AbstractAction("copy") {
            @Override
            public void actionPerform(Component component) {
                // Places a hidden clone at the same CSS offsets on each other page. For example,
                // with 4 pages while on page 2, clones go to pages 1, 3 and 4. The selection
                // itself stays unchanged.
                if (StampWindow.this.selectedStampPreviewer != null && StampWindow.this.pdfPreviewer.getPageCount() > 1) {
                    String position = ddLayout.getPosition(StampWindow.this.selectedStampPreviewer).getCSSString();
                    for (int page = 1; page <= StampWindow.this.pdfPreviewer.getPageCount(); page++) {
                        if (pageNumber.getValue() != page) {
                            StampPreviewer stampPreviewer = StampWindow.this.selectedStampPreviewer.clonePreviewer();
                            initStampPreviewer(stampPreviewer, page, position);
                            stampPreviewer.setVisible(false);
                        }
                    }
                    notifyUser();
                }
            }

            protected void notifyUser() {
                showNotification(getMessage("copyStampDone"), NotificationType.HUMANIZED);
            }
        });
    }

    protected void initPreviewerBox() {
        // Unwraps to the underlying Vaadin widget, because the DDAbsoluteLayout is a Vaadin
        // component, not a framework one.
        CubaScrollBoxLayout vPreviewerBox = WebComponentsHelper.unwrap(previewerBox);

        ddLayout = new DDAbsoluteLayout();
        // The custom drop handler moves the dropped stamp and then selects it.
        ddLayout.setDragMode(LayoutDragMode.CLONE);
        ddLayout.setDropHandler(new StampAbsoluteLayoutDropHandler());
        ddLayout.addStyleName("thesis-grey-border");

        pdfPreviewer = createPdfViewer();
        ddLayout.addComponent(pdfPreviewer);

        // Only stamp previewers can be dragged, so the PDF page stays fixed. The intersection cast
        // makes the lambda Serializable.
        ddLayout.setDragFilter((DragFilter & Serializable)
                component -> component instanceof StampPreviewer);
        vPreviewerBox.addComponent(ddLayout);
        // Matches the box width to the previewer, using the previewer's own units.
        vPreviewerBox.setWidth(pdfPreviewer.getWidth(), pdfPreviewer.getWidthUnits());
    }

    protected void updateSelectedPreviewer(StampPreviewer previewer) {
        // Reassigns and refreshes the buttons only on a change. When the current selection is null
        // it always reassigns, even to null.
        if (selectedStampPreviewer == null || !selectedStampPreviewer.equals(previewer)) {
            selectedStampPreviewer = previewer;
            refreshStampActionsEnabled();
        }
    }

    protected PdfPreviewer createPdfViewer() {
        return new PdfPreviewer();
    }

    public void setPdfFile() {
        try {
            // If loading fails, the window closes and the error is shown through the window
            // manager, since this window is gone. Execution still continues with the sizing below.
            pdfPreviewer.setPdfData(pdf);
        } catch (PdfPreviewer.CreateResourceException e) {
            closeAndRun("close", new Runnable() {
                @Override
                public void run() {
                    StampWindow.this.windowManagerProvider.get().showNotification(
                            StampWindow.this.messages.getMessage(PdfPreviewer.class, "fileLoadingError"),
                            NotificationType.ERROR);
                }
            });
        }

        // Sizing the layout to the rendered page in pixels lets stamp offsets map to page pixels
        // in getPosition.
        ddLayout.setHeight(pdfPreviewer.getHeight(), Sizeable.Unit.PIXELS);
        ddLayout.setWidth(pdfPreviewer.getWidth(), Sizeable.Unit.PIXELS);
        previewerBox.setWidth("99%");
        previewerBox.setHeight("99%");

        // The field is made editable only long enough to set the count, then returned to
        // read-only.
        pageCount.setEditable(true);
        pageCount.setValue(pdfPreviewer.getPageCount());
        pageCount.setEditable(false);
    }

    protected void refreshStampActionsEnabled() {
        // All four stamp buttons depend only on whether a stamp is selected.
        boolean enabled = selectedStampPreviewer != null;
        scalePlus.setEnabled(enabled);
        scaleMinus.setEnabled(enabled);
        removeStamp.setEnabled(enabled);
        copyStamp.setEnabled(enabled);
    }

    protected class StampAbsoluteLayoutDropHandler extends DefaultAbsoluteLayoutDropHandler {
        @Override
        public void drop(DragAndDropEvent event) {
            // The default handler moves the component first; the dropped stamp then becomes the
            // selection.
            super.drop(event);
            LayoutBoundTransferable transferable = (LayoutBoundTransferable)event.getTransferable();
            com.vaadin.ui.Component component = transferable.getComponent();
            if (component instanceof StampPreviewer) {
                updateSelectedPreviewer((StampPreviewer)component);
            }
        }
    }

    /**
     * Orders null stamps first, then stamps without a certificate, then certified stamps by
     * certificate date, newest first. ObjectUtils.compare ranks a null date lowest, so after
     * negation those certificates sort last. For example, an earlier date against a later one
     * gives a negative result, which is negated to positive, so the later date sorts first.
     */
    protected class StampComparator implements Comparator<Stamp> {
        @Override
        public int compare(Stamp o1, Stamp o2) {
            if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            SignatureCertificate certificate1 = o1.getSignatureCertificate();
            SignatureCertificate certificate2 = o2.getSignatureCertificate();

            if (certificate1 == null) {
                if (certificate2 == null) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                if (certificate2 == null) {
                    return 1;
                } else {
                    return -1 * ObjectUtils.compare(certificate1.getDate(), certificate2.getDate());
                }
            }
        }
    }
}

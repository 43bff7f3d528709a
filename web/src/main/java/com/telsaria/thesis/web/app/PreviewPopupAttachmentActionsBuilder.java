/*
 * Builds the popup content that lists a card's attachments as buttons in a two-column grid, with
 * one row per attachment. A file whose type can be previewed gets a full preview button in column
 * 0 and an icon-only download button in column 1. Any other file gets one open button that spans
 * both columns. Listeners registered through addHandler are told when a preview it created closes.
 * When the two-argument createActions is used, the datasource is stored first, so the preview
 * actions built in that call receive it.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.web.actions.OpenAttachmentAction;
import com.telsaria.thesis.web.app.preview.AdditionalPreviewSource;
import com.telsaria.thesis.web.config.TezisWebConfig;
import com.telsaria.thesis.web.ui.preview.PreviewAttachmentAction;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.vaadin.server.FontAwesome;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each bean lookup a new builder, so the grid, the handler list and the
 * stored datasource are never shared between popups.
 */
@Component("ts_PopupAttachmentActionsBuilder")
@Scope(value = "prototype")
public class PreviewPopupAttachmentActionsBuilder implements PopupAttachmentActionsBuilder {

    @Inject
    protected CardAttachmentTools cardAttachmentTools;

    @Inject
    protected List<AdditionalPreviewSource> additionalPreviewSources;

    protected GridLayout component;
    /**
     * Matched against the lowercased file extension with an exact contains, so only lowercase
     * entries in the configuration can ever match.
     */
    protected Collection<String> previewExtensions;
    /**
     * Stays null until the first addHandler call; fireHandlers treats null as having no listeners.
     */
    protected Collection<Window.CloseListener> handlers;
    /**
     * Stays null unless the two-argument createActions was called; each preview action created
     * afterwards gets this value, including on later one-argument calls.
     */
    protected CollectionDatasource collectionDatasource;

    /**
     * The configuration is fetched through AppBeans because injected fields are not yet set while
     * the constructor runs.
     */
    public PreviewPopupAttachmentActionsBuilder() {
        component = createComponent();
        previewExtensions = AppBeans.get(Configuration.class).getConfig(TezisWebConfig.class).getPreviewFileExtensions();
    }

    @Override
    public com.telsaria.cuba.gui.components.Component getPopupContent() {
        return component;
    }

    @Override
    public void createActions(Card card) {
        // Clears earlier rows, so calling this again rebuilds the grid instead of appending to it;
        // a card without attachments leaves it empty.
        component.removeAll();
        if (card.getHasAttachments()) {
            List<CardAttachment> attachments = cardAttachmentTools.getAttachmentByCard(card);
            if (!attachments.isEmpty()) {
                // Reduces the list to a map keyed by UUID; only the map's values are sorted and
                // shown.
                Map<UUID, CardAttachment> attachmentsMap = cardAttachmentTools.getLastOrMainVersion(attachments, true);
                List<CardAttachment> sorted = cardAttachmentTools.sortByMainAndDate(attachmentsMap.values());
                createActions(card, sorted);
            }
        }
    }

    @Override
    public void createActions(Card card, CollectionDatasource collectionDatasource) {
        // Must be stored before the build below, because createPreviewAttachmentAction reads this
        // field.
        this.collectionDatasource = collectionDatasource;
        createActions(card);
    }

    @Override
    public void addHandler(Window.CloseListener handler) {
        if (handlers == null)
            handlers = new ArrayList<Window.CloseListener>();
        handlers.add(handler);
    }

    protected GridLayout createComponent() {
        GridLayout gridLayout = AppConfig.getFactory().createComponent(GridLayout.class);
        gridLayout.setColumns(2);
        gridLayout.setStyleName("c-cm-container grid-cm-container");
        return gridLayout;
    }

    protected void createActions(Card card, List<CardAttachment> attachments) {
        // Reserves one row per attachment; an attachment without a file keeps its row index but
        // gets no button, leaving that row empty.
        component.setRows(attachments.size());
        for (int i = 0; i < attachments.size(); i++) {
            CardAttachment attachment = attachments.get(i);
            if (attachment.getFile() != null) {
                FileDescriptor fDesc = attachment.getFile();
                Button button = AppConfig.getFactory().createComponent(Button.class);
                if (isPreviewSupported(fDesc)) {
                    button.setAction(createPreviewAttachmentAction(card, attachment));
                    button.setWidth("100%");
                    // The area from column 0 to column 0 on row i keeps the preview button out of
                    // column 1, where the download button goes.
                    component.add(button, 0, i, 0, i);

                    Button downloadButton = AppConfig.getFactory().createComponent(Button.class);
                    OpenAttachmentAction openAttachmentAction = createOpenAttachmentAction(attachment);
                    // The empty caption leaves the download button with only its icon.
                    openAttachmentAction.setCaption("");
                    downloadButton.setAction(openAttachmentAction);
                    downloadButton.setIcon("font-icon:" + FontAwesome.DOWNLOAD);
                    downloadButton.setAlignment(com.telsaria.cuba.gui.components.Component.Alignment.MIDDLE_RIGHT);
                    component.add(downloadButton, 1, i);
                } else {
                    button.setAction(createOpenAttachmentAction(attachment));
                    button.setWidth("100%");
                    // Spans columns 0 through 1 on row i, so a file that cannot be previewed fills
                    // the whole row.
                    component.add(button, 0, i, 1, i);
                }
            }
        }
    }

    /**
     * Passes the same action id to each registered listener; it is reached from the close hook of
     * the preview actions built below.
     */
    private void fireHandlers(String actionId) {
        Collection<Window.CloseListener> handlers = getHandlers();
        if (handlers != null) {
            for (Window.CloseListener handler : handlers) {
                handler.windowClosed(actionId);
            }
        }
    }

    protected Collection<Window.CloseListener> getHandlers() {
        return handlers;
    }

    /**
     * For example, extension "PDF" is lowercased to "pdf" and looked up in the configured list; if
     * it is not there, the first enabled additional source that accepts the file makes the result
     * true.
     */
    protected boolean isPreviewSupported(@Nullable FileDescriptor fDesc) {
        if (fDesc == null || fDesc.getExtension() == null) return false;

        String ext = StringUtils.lowerCase(fDesc.getExtension());
        if (previewExtensions != null && previewExtensions.contains(ext))
            return true;
        else {
            for (AdditionalPreviewSource previewSource : additionalPreviewSources) {
                if (previewSource.isEnabled() && previewSource.isContentApplicable(fDesc))
                    return true;
            }
            return false;
        }
    }

    public PreviewAttachmentAction createPreviewAttachmentAction(Card card, CardAttachment attachment) {
        // The anonymous subclass runs the normal close handling first and then notifies this
        // builder's listeners, so that code registered through addHandler learns when a preview
        // closes.
        PreviewAttachmentAction previewAction = new PreviewAttachmentAction(card, attachment, collectionDatasource) {
            @Override
            protected void firePreviewClosed(String actionId) {
                super.firePreviewClosed(actionId);
                PreviewPopupAttachmentActionsBuilder.this.fireHandlers(actionId);
            }
        };
        return previewAction;
    }

    /**
     * The same kind of action serves both the full-width open button and the icon-only download
     * button.
     */
    public OpenAttachmentAction createOpenAttachmentAction(CardAttachment attachment) {
        return new OpenAttachmentAction(attachment);
    }
}

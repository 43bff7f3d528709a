/*
 * Adds a compare action and a matching button to an attachments table when comparison is both
 * configured and licensed. On click, the action checks that exactly one pdf, doc or docx
 * attachment is selected, that a result URL is configured and that the file is in storage. It then
 * opens a lookup dialog that lists the comparable attachment groups. Picking exactly one
 * attachment there sends both files to the comparison service. The returned session id and the
 * user's language are added to the result URL, and that page is opened.
 */
package com.telsaria.thesis.web.app.comparison;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.comparison.TezisComparisonService;
import com.telsaria.workflow.core.entity.Attachment;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.springframework.stereotype.Component;

@Component(TezisComparisonWebIntegration.NAME)
public class TezisComparisonWebIntegration {

    public static final String NAME = "thesis_ComparisonWebIntegration";

    @Inject
    protected TezisComparisonWebConfig config;

    @Inject
    protected TezisComparisonService tezisComparisonService;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected Messages messages;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected LicensingService licensingService;

    /**
     * A null-safe wrapper over validateAttachmentType; checkSelectedSize applies it to the
     * selection, so replacing this field or overriding getComparisonPredicate changes which rows
     * enable the action.
     */
    protected Predicate<Attachment> comparisonActionPredicate = item -> item != null && validateAttachmentType(item);

    /**
     * The extension is compared case-insensitively: "DOCX" passes, while "odt" or a null extension
     * fails. The attachment itself must be non-null; the predicate checks this, but direct callers
     * must ensure it themselves.
     */
    public boolean validateAttachmentType(Attachment attachment) {
        return attachment.getFile() != null &&
                (StringUtils.equalsIgnoreCase(attachment.getFile().getExtension(), "pdf") ||
                        StringUtils.equalsIgnoreCase(attachment.getFile().getExtension(), "doc") ||
                        StringUtils.equalsIgnoreCase(attachment.getFile().getExtension(), "docx"));
    }

    /**
     * Does nothing when integration is off. Otherwise it reuses a button with id compare from the
     * table's panel, or creates and adds one, then binds the action and makes the button visible.
     */
    public void addComparisonAction(Table table) {
        if (isEnabled()) {
            Action action = createComparisonAction(table);
            table.addAction(action);

            String compareButtonId = "compare";
            // The cast assumes that any component with id compare in the panel is a Button.
            Button compareButton = (Button) table.getButtonsPanel().getComponent(compareButtonId);
            if (compareButton == null) {
                compareButton = (Button) componentsFactory.createComponent("button");
                compareButton.setId(compareButtonId);
                table.getButtonsPanel().add(compareButton);
            }
            compareButton.setAction(action);
            compareButton.setVisible(true);
        }
    }

    private boolean isEnabled() {
        // The config flag and the license flag must both be true.
        return config.isEnabled() && licensingService.getComparisonAndRecognitionEnabled();
    }

    protected Predicate<Attachment> getComparisonPredicate() {
        return comparisonActionPredicate;
    }

    /**
     * This is a protected factory, so a subclass can return a different action for the same table.
     */
    protected Action createComparisonAction(Table table) {
        return new ComparisonAction(table);
    }

    protected class ComparisonAction extends ItemTrackingAction {

        public ComparisonAction(Table table) {
            super(table, "comparison");
        }

        @Override
        public void actionPerform(com.telsaria.cuba.gui.components.Component component) {
            // The selection is checked again at click time. A failed selection check returns
            // without telling the user; only the URL check shows a notification.
            if (!checkSelectedSize()) {
                return;
            }

            if (!checkResultUrl()) {
                return;
            }

            FileDescriptor descriptor = ((Attachment) target.getSingleSelected()).getFile();
            try {
                // A missing file shows a notification naming it and stops here; a storage error is
                // rethrown as an unchecked exception.
                if (!fileStorageService.fileExists(descriptor)) {
                    App.getInstance().getWindowManager().showNotification(
                            messages.formatMainMessage("fileNotFound", descriptor.getName()),
                            Frame.NotificationType.HUMANIZED
                    );
                    return;
                }
            } catch (FileStorageException e) {
                throw new RuntimeException(e.getMessage(), e);
            }

            // The lookup screen receives the candidate list and the currently selected attachment
            // under these keys.
            Map<String, Object> params = new HashMap<>();
            params.put("attachments", getAttachmentsForComparison());
            params.put("attachment", target.getSingleSelected());

            Window.Lookup lookupWindow = target.getFrame().openLookup(
                    "comparisonAttachmentLookup",
                    items -> {
                        // The handler acts only on a single pick and does nothing otherwise. The
                        // picked attachment's file is the first argument and the table's selected
                        // file the second.
                        if (items.size() == 1) {
                            String result = tezisComparisonService.compareFiles(((Attachment) items.iterator().next()).getFile(),
                                    ((Attachment) target.getSingleSelected()).getFile());
                            openComparisonResult(result);
                        }
                    },
                    WindowManager.OpenType.DIALOG,
                    params
            );
            // The width is set on the dialog options of the lookup screen after it has opened.
            lookupWindow.getDialogOptions().setWidth(930f);
        }

        /**
         * Only root items and their direct children are examined. A root is included together with
         * all its children when the root or any child is comparable. For example, a root a.txt
         * with children b.pdf and c.png yields all three, c.png included, while a root whose
         * children are all non-comparable is skipped.
         */
        protected List<Attachment> getAttachmentsForComparison() {
            List<Attachment> attachments = new ArrayList<>();
            // The raw cast assumes the table's datasource is hierarchical and keyed by UUID.
            HierarchicalDatasource<Attachment, UUID> attachmentsDs = (HierarchicalDatasource) target.getDatasource();

            for (UUID uuid : attachmentsDs.getRootItemIds()) {
                boolean isHasComparableAttachment = validateAttachmentType(attachmentsDs.getItem(uuid));

                if (!isHasComparableAttachment) {
                    for (UUID attachmentUUID : attachmentsDs.getChildren(uuid)) {
                        if (validateAttachmentType(attachmentsDs.getItem(attachmentUUID))) {
                            isHasComparableAttachment = true;
                            break;
                        }
                    }
                }

                if (isHasComparableAttachment) {
                    attachments.add(attachmentsDs.getItem(uuid));
                    for (UUID attachmentUUID : attachmentsDs.getChildren(uuid)) {
                        attachments.add(attachmentsDs.getItem(attachmentUUID));
                    }
                }
            }
            return attachments;
        }

        @Override
        public String getCaption() {
            return messages.getMainMessage("actions.abbyy.sdf");
        }

        @Override
        protected boolean isApplicable() {
            // The action is enabled only when the framework's own check passes and the selection
            // is exactly one comparable attachment.
            return super.isApplicable() && checkSelectedSize();
        }

        protected final boolean checkSelectedSize() {
            // A null target, an empty selection or a multiple selection all give false.
            return target != null
                    && target.getSelected().size() == 1
                    && target.getSelected().stream().allMatch(getComparisonPredicate());
        }

        protected boolean checkResultUrl() {
            String comparisonResultUrl = config.getResultUrl();
            // A blank check treats null, empty and whitespace-only values alike.
            if (StringUtils.isBlank(comparisonResultUrl)) {
                App.getInstance().getWindowManager().showNotification(
                        messages.getMessage(getClass(), "abbyy.result.urlUndefined"),
                        Frame.NotificationType.HUMANIZED
                );
                return false;
            }
            return true;
        }
    }

    protected void openComparisonResult(String result) {
        // A null result from the service shows an error notification instead of a page.
        if (result == null) {
            App.getInstance().getWindowManager().showNotification(
                    messages.getMessage(getClass(), "comparison.result.error"),
                    Frame.NotificationType.HUMANIZED
            );
        } else {
            try {
                // Parameters are appended to any query string already in the configured URL. For
                // example, a result of abc for a user with English locale adds sessionId=abc and
                // lang=en.
                URIBuilder comparisonResultUriBuilder = new URIBuilder(config.getResultUrl());
                comparisonResultUriBuilder.addParameter("sessionId", result);
                comparisonResultUriBuilder.addParameter("lang", userSessionSource.getLocale().getLanguage());
                App.getInstance().getWindowManager().showWebPage(
                        comparisonResultUriBuilder.build().toString(), null);
            } catch (URISyntaxException e) {
                // A malformed configured URL is reported through a notification with the exception
                // message rather than thrown.
                App.getInstance().getWindowManager().showNotification(
                        messages.formatMessage(getClass(), "abbyy.result.error", e.getMessage()),
                        Frame.NotificationType.HUMANIZED
                );
            }
        }
    }
}

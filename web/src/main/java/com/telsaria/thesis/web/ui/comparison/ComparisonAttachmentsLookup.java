/*
 * Lookup window for picking a second attachment to compare with a base attachment passed in the
 * params. The table reads the in-memory attachments datasource and is styled to mark the main
 * attachment and older versions; its select action is enabled only while the chosen row is
 * comparable. On confirm, the validator checks that the file still exists and then runs the same
 * comparability check with warnings.
 */
package com.telsaria.thesis.web.ui.comparison;

import com.google.common.collect.Iterables;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupComponent;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.app.comparison.TezisComparisonWebIntegration;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class ComparisonAttachmentsLookup extends AbstractLookup {

    @Inject
    protected ComparisonAttachmentsDatasource<ThesisCardAttachment> attachmentsDs;

    @Inject
    protected TreeTable<ThesisCardAttachment> attachmentsTable;

    @Inject
    protected TezisComparisonWebIntegration tezisComparisonWebIntegration;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected Label description;

    /**
     * Attachment compared against; set from the attachment param in init and used by every
     * comparability check.
     */
    protected Attachment baseAttachment;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        baseAttachment = (Attachment) params.get("attachment");

        description.setValue(formatMessage("description", baseAttachment.getFile().getName()));

        // Runs when the user confirms the selection; returning false stops the selection.
        setLookupValidator(() -> {
            Attachment attachment = attachmentsTable.getSingleSelected();
            if (attachment != null) {
                FileDescriptor descriptor = attachment.getFile();
                try {
                    // A missing file stops the selection with a notification; storage errors are
                    // rethrown unchecked.
                    if (!fileStorageService.fileExists(descriptor)) {
                        showNotification(messages.formatMainMessage("fileNotFound", descriptor.getName()), Frame.NotificationType.HUMANIZED);
                        return false;
                    }
                } catch (FileStorageException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
            // Also reached when nothing is selected, in which case the check warns and returns
            // false.
            return isSelectedAttachmentComparable(attachmentsTable.getSingleSelected(), true);
        });

        // The attachments param holds the candidates; they are loaded without a database query.
        attachmentsDs.init((Collection<Attachment>) params.get("attachments"));
        attachmentsTable.setStyleProvider((entity, property) -> {
            // Only whole-row styles are set; calls for single cells get no style.
            if (property != null) {
                return null;
            }
            if (entity.getMain())
                return "thesis-attach-main";

            // A child row gets the version style when its parent's versionNum is higher, e.g.
            // parent 3 over child 2 marks the child.
            UUID parentId = attachmentsDs.getParent(entity.getId());
            if (parentId == null) {
                return null;
            }

            return attachmentsDs.getItemNN(parentId).getVersionNum() > entity.getVersionNum() ? "thesis-attach-version" : null;
        });
    }

    @Override
    public void initLookupLayout() {
        super.initLookupLayout();

        Action selectAction = getAction("lookupSelectAction");
        Component lookupComponent = getLookupComponent();
        // The listener is added only when the component reports selection changes and a select
        // action exists.
        if (lookupComponent instanceof LookupComponent.LookupSelectionChangeNotifier) {
            LookupComponent.LookupSelectionChangeNotifier
                    selectionNotifier = ((LookupComponent.LookupSelectionChangeNotifier) lookupComponent);
            if (selectAction!= null) {
                selectionNotifier.addLookupValueChangeListener(event -> {
                    Collection lookupSelectedItems = selectionNotifier.getLookupSelectedItems();
                    Attachment selected = (Attachment) Iterables.getFirst(lookupSelectedItems, null);
                    // Only the first selected item is checked, and no warnings are shown while the
                    // selection merely changes.
                    selectAction.setEnabled((selected != null) && isSelectedAttachmentComparable(selected, false));
                });
            }
        }
    }

    /**
     * Returns true only for a non-null attachment that differs from the base and whose type the
     * comparison integration accepts; otherwise false, with a warning when isShowWarning is set.
     */
    public boolean isSelectedAttachmentComparable(Attachment selectedAttachment, boolean isShowWarning) {
        if (selectedAttachment != null) {
            // Choosing the base itself gets its own warning naming the attachment and returns
            // before the generic one.
            if (baseAttachment.equals(selectedAttachment)) {
                if (isShowWarning) {
                    showNotification(formatMessage("selectDiffComparableAttachment", selectedAttachment.getName()),
                            Frame.NotificationType.WARNING);
                }
                return false;
            }
            if (tezisComparisonWebIntegration.validateAttachmentType(selectedAttachment)) {
                return true;
            }
        }
        if (isShowWarning) {
            showNotification(getMessage("selectComparableAttachment"), Frame.NotificationType.WARNING);
        }
        return false;
    }
}

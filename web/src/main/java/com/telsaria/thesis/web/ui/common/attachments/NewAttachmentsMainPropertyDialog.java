/*
 * Shows a caller-supplied set of card attachments in a table with a generated checkbox column and
 * records which of them the user ticks. The caller reads the result through getSelectedAttachments
 * after the dialog closes. Callers must call setAttachments before the screen is shown, and may
 * also call setDefaultSelectedAttachments and setCancelButtonVisible. The checkbox listeners, the
 * checkAll/uncheckAll table actions and the getter all work on one shared HashSet, and both
 * actions call repaint on the table after changing it. isApplicableAttachment and validateSelect
 * always return true here and act as hooks for subclasses.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.app.core.file.FileDownloadHelper;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.model.CollectionContainer;
import com.telsaria.cuba.gui.screen.DialogMode;
import com.telsaria.cuba.gui.screen.LookupComponent;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;
import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

@UiController("newAttachmentsMainPropertyDialog")
@UiDescriptor("new-attachments-main-property-dialog.xml")
@LookupComponent("attachmentsTable")
@DialogMode(width = "750px", height = "450px")
public class NewAttachmentsMainPropertyDialog extends Screen {

    @Inject
    private CollectionContainer<ThesisCardAttachment> attachmentsDs;

    @Inject
    protected Table attachmentsTable;

    @Inject
    protected Button cancelBtn;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    private Notifications notifications;

    @Inject
    protected AttachmentService attachmentService;

    @Inject
    protected Messages messages;

    @Inject
    protected Metadata metadata;

    /**
     * Items to display; required, because BeforeShow throws IllegalStateException when this is
     * still null.
     */
    protected Set<ThesisCardAttachment> attachments;
    /**
     * Null until BeforeShow creates it, so getSelectedAttachments returns null if called earlier.
     */
    protected Set<ThesisCardAttachment> selectedAttachments;
    /**
     * Initial ticks; null or empty means the dialog opens with nothing ticked.
     */
    protected Set<ThesisCardAttachment> defaultSelectedAttachments;
    /**
     * Defaults to true; only a false value changes anything, by hiding the cancel button at show
     * time.
     */
    protected boolean cancelButtonVisible = true;

    public void setAttachments(Set<ThesisCardAttachment> attachments) {
        this.attachments = attachments;
    }

    public void setCancelButtonVisible(boolean cancelButtonVisible) {
        this.cancelButtonVisible = cancelButtonVisible;
    }

    @Subscribe
    protected void onInit(InitEvent event) {
        // Columns and actions are registered at init, before the attachments are known; the
        // checkbox cells only read selectedAttachments when they are generated.
        initGeneratedColumns();
        initAttachmentTableActions();
    }

    protected void initAttachmentTableActions() {
        attachmentsTable.addAction(new AbstractAction("checkAll") {
            @Override
            public void actionPerform(Component component) {
                // Adds only applicable items, and adding to a HashSet ignores duplicates: with
                // three applicable rows of which one is already ticked, the set ends with three
                // entries.
                for (ThesisCardAttachment attachment : attachmentsDs.getItems()) {
                    if (isApplicableAttachment(attachment)) {
                        selectedAttachments.add(attachment);
                    }
                }
                attachmentsTable.repaint();
            }

            @Override
            public String getCaption() {
                // getClass() here is the anonymous action class, not the dialog class.
                return messages.getMessage(getClass(), "checkAll");
            }
        });

        attachmentsTable.addAction(new AbstractAction("uncheckAll") {
            @Override
            public void actionPerform(Component component) {
                // Also drops ticks that came from the default selection.
                selectedAttachments.clear();
                attachmentsTable.repaint();
            }

            @Override
            public String getCaption() {
                return messages.getMessage(getClass(), "uncheckAll");
            }
        });
    }

    @Subscribe
    private void onBeforeShow(BeforeShowEvent event) {
        if (attachments == null) {
            throw new IllegalStateException("attachments parameter is null");
        }
        // The container is filled from the same set reference the caller passed in.
        attachmentsDs.setItems(attachments);

        if (!cancelButtonVisible)
            cancelBtn.setVisible(false);

        // A fresh set on every show, so earlier ticks are discarded.
        selectedAttachments = new HashSet<>();
        if (CollectionUtils.isNotEmpty(defaultSelectedAttachments)) {
            for (ThesisCardAttachment attachment : defaultSelectedAttachments) {
                // A default entry is kept only if it is among the displayed items, compared with
                // equals, and is applicable: defaults {A, X} with items {A, B} leave the selection
                // as {A}.
                if (attachmentsDs.getItems().contains(attachment) && isApplicableAttachment(attachment))
                    selectedAttachments.add(attachment);
            }
        }
    }

    protected void initGeneratedColumns() {
        // Renders the "file" property through FileDownloadHelper's generated column.
        FileDownloadHelper.initGeneratedColumn(attachmentsTable, "file");
        createMakeAttachmentMainGeneratedColumn(attachmentsTable);
    }

    protected void createMakeAttachmentMainGeneratedColumn(Table attachmentsTable) {
        attachmentsTable.addGeneratedColumn("makeAttachmentMain", new MakeAttachmentMainColumnGenerator());
    }

    /**
     * Overrides control which rows get a checkbox and which rows checkAll and the defaults may
     * select.
     */
    protected boolean isApplicableAttachment(ThesisCardAttachment attachment) {
        return true;
    }

    public void  setDefaultSelectedAttachments(Set<ThesisCardAttachment> defaultSelectedAttachments) {
        this.defaultSelectedAttachments = defaultSelectedAttachments;
    }

    /**
     * Returns the set the dialog edits, not a copy.
     */
    public Set<ThesisCardAttachment> getSelectedAttachments() {
        return selectedAttachments;
    }

    @Subscribe("okBtn")
    public void onOKBtnClick(Button.ClickEvent event) {
        // If validation fails the dialog stays open and no outcome is produced.
        if (validateSelect()) {
            close(StandardOutcome.COMMIT);
        }
    }

    @Subscribe("cancelBtn")
    public void onCancelBtnClick(Button.ClickEvent event) {
        // The selection is left as it is, so callers must use the CLOSE outcome to tell a cancel
        // from a commit.
        close(StandardOutcome.CLOSE);

    }

    protected boolean validateSelect() {
        return true;
    }

    protected class MakeAttachmentMainColumnGenerator implements Table.ColumnGenerator<ThesisCardAttachment> {

        @Nullable
        @Override
        public Component generateCell(ThesisCardAttachment entity) {
            // Non-applicable rows get no component, so they cannot be ticked.
            if (isApplicableAttachment(entity)) {
                CheckBox checkBox = uiComponents.create("checkBox");
                checkBox.setEnabled(true);
                // The initial state is read from the set when the cell is generated.
                checkBox.setValue(selectedAttachments.contains(entity));
                checkBox.addValueChangeListener(event -> {
                    // Unboxes the new Boolean value; a null value here would throw.
                    if (event.getValue()) {
                        selectedAttachments.add((entity));
                    } else {
                        selectedAttachments.remove((entity));
                    }
                });
                return checkBox;
            } else {
                return null;
            }
        }
    }
}

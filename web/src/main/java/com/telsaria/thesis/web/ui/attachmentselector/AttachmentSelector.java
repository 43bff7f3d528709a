/*
 * Shows a given set of attachments with a leading checkbox column and collects the checked ones
 * for the caller. Checkbox listeners add or remove entities in selectedAttachments, and
 * getSelectedAttachments hands that set out after the window closes with "commit". Table actions
 * check or uncheck every created checkbox. Committing is refused while nothing is checked.
 */
package com.telsaria.thesis.web.ui.attachmentselector;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;

public class AttachmentSelector extends AbstractLookup {

    /**
     * The dialog width applied in setLookupWidth.
     */
    private static final int lookupWidth = 750;

    @Inject
    protected Table attachmentsTable;

    @Inject
    protected CollectionDatasource<Attachment, UUID> attachmentsDs;

    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Holds every checkbox the generated column has produced, so the check-all and uncheck-all
     * actions can reach them.
     */
    protected List<CheckBox> checkBoxes;

    protected Set<CardAttachment> selectedAttachments;

    public AttachmentSelector() {
        checkBoxes = new ArrayList<>();
        selectedAttachments = new HashSet<>();
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        setLookupWidth();
        // The caller must pass the "attachments" parameter.
        Set<Attachment> attachments = (Set<Attachment>) params.get("attachments");
        for (Attachment attachment : attachments) {
            attachmentsDs.includeItem(attachment);
        }

        initCheckedColumn();
        initAttachmentTableActions();

        initWindowActions();
    }

    protected void setLookupWidth() {
        getDialogOptions().setWidth(lookupWidth);
    }

    private void initCheckedColumn() {
        attachmentsTable.addGeneratedColumn("checked", entity -> {
            CheckBox checkBox = componentsFactory.createComponent(CheckBox.class);
            checkBox.addValueChangeListener(e -> {
                // A null value counts as unchecked. A checked row's entity is cast to
                // CardAttachment, so the passed attachments must be of that type.
                if (e.getValue() != null && e.getValue())
                    selectedAttachments.add((CardAttachment) entity);
                else
                    selectedAttachments.remove(entity);
            });
            checkBoxes.add(checkBox);
            return checkBox;
        });

        //Move the column with checkBoxes to the first place
        com.vaadin.v7.ui.Table vTable = WebComponentsHelper.unwrap(attachmentsTable);
        // The generated column is appended at the end, so it is moved to the front through the
        // underlying Vaadin table.
        Object[] visibleColumns = vTable.getVisibleColumns();
        int checkedIndex = ArrayUtils.indexOf(visibleColumns, "checked");
        // This shifts every column before "checked" one place right, over its old slot. For
        // example, [a, b, checked] gives index 2, becomes [a, a, b], and then [checked, a, b].
        System.arraycopy(visibleColumns, 0, visibleColumns, 1, checkedIndex - 1 + 1);
        visibleColumns[0] = "checked";
        vTable.setVisibleColumns(visibleColumns);
    }

    private void initAttachmentTableActions() {
        attachmentsTable.addAction(new AbstractAction("checkAll") {
            @Override
            public void actionPerform(Component component) {
                // Setting each value fires its listener, so the selected set follows without being
                // touched directly.
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setValue(true);
                }
            }

            @Override
            public String getCaption() {
                return getMessage("checkAll");
            }
        });

        attachmentsTable.addAction(new AbstractAction("uncheckAll") {
            @Override
            public void actionPerform(Component component) {
                for (CheckBox checkBox : checkBoxes) {
                    checkBox.setValue(false);
                }
            }

            @Override
            public String getCaption() {
                return getMessage("uncheckAll");
            }
        });
    }

    private void initWindowActions() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                // With nothing checked, a notification is shown and the window stays open.
                if (selectedAttachments.isEmpty()) {
                    showNotification(getMessage("selectAtLeastOneAttachment"), Frame.NotificationType.HUMANIZED);
                } else
                    close("commit");
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("close");
            }

            @Override
            public String getCaption() {
                return getMessage("actions.Cancel");
            }
        });
    }

    /**
     * Returns the live set itself, not a copy.
     */
    public Set<CardAttachment> getSelectedAttachments() {
        return selectedAttachments;
    }
}

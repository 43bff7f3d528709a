/*
 * Replaces the recognized-file name column of an attachments table with a generated column. When
 * recognition is disabled in the service, the column is hidden and no generator is added.
 * Otherwise each cell shows either a link button that opens the recognized file through
 * ExportDisplay, or a label saying why there is no recognized file. Label texts come from
 * RecognizedFileColumnWebHelper's message pack.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.ImageRecognitionService;
import com.telsaria.thesis.web.ui.common.RecognizedFileColumnWebHelper;
import com.telsaria.workflow.core.entity.Attachment;
import com.vaadin.ui.Button;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(RecognizedFileColumnTools.NAME)
public class RecognizedFileColumnTools {

    public static final String NAME = "thesis_RecognizedFileColumnTools";
    private static final String RECOGNIZED_FILE_DESCRIPTOR_NAME_PATH = "recognizedFile.name";
    private static final String NOT_SUPPORTED_FORMAT_MSG = "notSupportedFormat";
    private static final String NOT_RECOGNIZED_MSG = "notRecognized";

    @Inject
    protected ImageRecognitionService recognitionService;

    @Inject
    protected Messages messages;

    /**
     * Works on the underlying Vaadin 7 table, so the table must unwrap to one. Any generator
     * already on the property is removed first, because Vaadin will not add a second generated
     * column under the same id.
     */
    public void initGeneratedColumnRecognizedFileDescriptor(Table table) {
        final CollectionDatasource datasource = table.getDatasource();
        final MetaPropertyPath nameProperty = datasource.getMetaClass().getPropertyPath(RECOGNIZED_FILE_DESCRIPTOR_NAME_PATH);

        final com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(table);
        vTable.removeGeneratedColumn(nameProperty);
        if (isRemoveRecognitionColumnInAttachmentTable(nameProperty, vTable)) {
            return;
        }
        vTable.addGeneratedColumn(nameProperty, new com.vaadin.v7.ui.Table.ColumnGenerator() {
            @Override
            public com.vaadin.ui.Component generateCell(com.vaadin.v7.ui.Table source, Object itemId, Object columnId) {
                Attachment attachment = (Attachment) datasource.getItem(itemId);
                // The "--" label stays for rows whose item is not found in the datasource.
                com.vaadin.ui.Component component = new Label("--");

                if (attachment != null) {
                    FileDescriptor recognizedFileDescriptor = attachment.getRecognizedFile();
                    if (recognizedFileDescriptor != null) {
                        component = createButtonLink(recognizedFileDescriptor);
                    } else {
                        // component is still the Label created above, so the cast holds.
                        setRecognizedState(attachment, (Label) component);
                    }
                }
                return component;
            }

            // Chooses notRecognized when the recognition service supports the source file's
            // extension, and notSupportedFormat otherwise.
            private void setRecognizedState(Attachment attachment, Label component) {
                String recognizedState;
                FileDescriptor fileDescriptor = attachment.getFile();
                String fileDescriptorExtension = fileDescriptor.getExtension();
                if (recognitionService.isSupportedSourceFormats(fileDescriptorExtension)) {
                    recognizedState = NOT_RECOGNIZED_MSG;
                } else {
                    recognizedState = NOT_SUPPORTED_FORMAT_MSG;
                }
                component.setValue(getMessage(recognizedState));
            }

            private com.vaadin.ui.Component createButtonLink(FileDescriptor recognizedFileDescriptor) {
                // The click listener is cast to an intersection with Serializable so the lambda
                // can be serialized along with the Vaadin component.
                com.vaadin.ui.Component component = new Button(recognizedFileDescriptor.getName(), (Button.ClickListener & Serializable) event -> AppBeans.get(ExportDisplay.class).show(recognizedFileDescriptor));
                component.setStyleName("link");
                return component;
            }
        });
    }

    /**
     * Returns true when recognition is disabled, after dropping the column from the visible ones
     * if it is there. The caller then returns without generating the column, so the removal itself
     * happens here.
     */
    private boolean isRemoveRecognitionColumnInAttachmentTable(MetaPropertyPath nameProperty, com.vaadin.v7.ui.Table vTable) {
        if (!recognitionService.getRecognitionEnabled()) {
            Object[] visibleColumns = vTable.getVisibleColumns();
            // The array is copied into an ArrayList because the list from Arrays.asList is
            // fixed-size and does not support remove.
            List<Object> visibleColumnsObjects = new ArrayList<>(Arrays.asList(visibleColumns));
            if (visibleColumnsObjects.contains(nameProperty)) {
                visibleColumnsObjects.remove(nameProperty);
                vTable.setVisibleColumns(visibleColumnsObjects.toArray());
            }
            return true;
        }
        return false;
    }

    private String getMessage(String msg) {
        return messages.getMessage(RecognizedFileColumnWebHelper.class, msg);
    }
}

/*
 * Extends the workflow multi-upload dialog so that name, type and comment are edited inline in
 * each row of the uploads table. Rows can be added from files already uploaded and passed in the
 * "files" parameter. Each field's id is built as property plus "_" plus the entity id, and
 * validation later finds fields by that id. Rows are re-sorted newest first after each upload
 * batch. Commit stops at the first row whose fields fail validation.
 */
package com.telsaria.thesis.web.ui.attachments;

import com.google.common.base.MoreObjects;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileMultiUploadField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.thesis.gui.ThesisWebComponentsFactory;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class AttachmentsMultiUploader extends com.telsaria.workflow.gui.app.base.attachments.AttachmentsMultiUploader {
    @Inject
    protected FileMultiUploadField multiUpload;

    @Inject
    protected ThesisWebComponentsFactory componentsFactory;

    protected Map<UUID,String> filesFromParams;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Maps an uploaded file id to its file name. It may be absent, and addFilesFromParams then
        // does nothing.
        filesFromParams = (Map<UUID, String>) params.get("files");

        // Each time a queue of uploads finishes, the rows are re-sorted so that fresh attachments
        // appear at the top.
        multiUpload.addQueueUploadCompleteListener(e -> sortAttachDs());
    }

    protected void sortAttachDs() {
        CollectionDatasource.Sortable.SortInfo<MetaPropertyPath> sortInfo = new CollectionDatasource.Sortable.SortInfo<>();
        sortInfo.setOrder(CollectionDatasource.Sortable.Order.DESC);
        // The sort is by creation timestamp, descending; the table is refreshed afterwards so the
        // new order is shown.
        MetaPropertyPath propertyPath = attachDs.getMetaClass().getPropertyPath("createTs");
        sortInfo.setPropertyPath(propertyPath);
        attachDs.sort(new CollectionDatasource.Sortable.SortInfo[]{sortInfo});
        uploadsTable.refresh();
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);

        // The caption text becomes the upload field's description, and the visible caption is
        // emptied.
        multiUpload.setDescription(multiUpload.getCaption());
        multiUpload.setCaption("");

        addColumn("name");
        addColumn("attachType");
        addColumn("comment");

        addFilesFromParams();
    }

    /**
     * Any column of the same name is removed before the generated one is added, so calling this
     * again does not stack duplicate columns.
     */
    protected void addColumn(String propertyName) {
        if (uploadsTable.getColumn(propertyName) != null)
            uploadsTable.removeGeneratedColumn(propertyName);

        uploadsTable.addGeneratedColumn(propertyName, attachment -> createField(propertyName, (Attachment) attachment));
    }

    /**
     * Returns null for a null entity or for any property other than name, comment or attachType.
     * Each field writes its changes straight into the attachment.
     */
    protected Component createField(String propertyName, Attachment entity) {
        if (entity == null)
            return null;

        Component field = null;
        if ("name".equals(propertyName) || "comment".equals(propertyName)) {

            TextField<String> textField = componentsFactory.createComponent(TextField.class);

            // The id pattern must match getOrCreateComponent, or validation will build a detached
            // field instead of checking this one.
            textField.setId(propertyName + "_" + entity.getId());

            textField.addValueChangeListener(e -> entity.setValue(propertyName, e.getValue()));
            textField.setValue(entity.getValue(propertyName));

            textField.setWidth("100%");
            textField.setHeight("100%");

            if ("name".equals(propertyName)) {
                textField.setRequired(true);
                textField.setRequiredMessage(getMessage("notNullNames"));
            }
            if ("comment".equals(propertyName)) {
                // A comment is capped at 1000 characters; a name is mandatory and uses the
                // "notNullNames" message.
                textField.setMaxLength(1000);
            }

            field = textField;

        } else if ("attachType".equals(propertyName)) {

            final CollectionDatasource attachTypesDs = (CollectionDatasource) getDsContext().getNN("attachTypesDs");

            final LookupPickerField<AttachmentType> pickerField = (LookupPickerField<AttachmentType>) componentsFactory.createLookupFieldOverriddenBySearchField(attachTypesDs.getMetaClass(), "lookupPickerField");

            pickerField.setId(propertyName + "_" + entity.getId());

            pickerField.addValueChangeListener(e -> entity.setValue(propertyName, e.getValue()));
            pickerField.setOptionsDatasource(attachTypesDs);

            // The attachment's own type wins; otherwise the type currently chosen in the dialog's
            // combo is used.
            if (entity.getAttachType() != null)
                pickerField.setValue(entity.getAttachType());
            else
                pickerField.setValue(attachTypeCombo.getValue());
            pickerField.setRequired(true);
            pickerField.setRequiredMessage(getMessage("notSetTypes"));
            pickerField.setWidth("100%");
            pickerField.setHeight("100%");
            field = pickerField;
        }

        return field;
    }

    @Override
    public void commitAndClose() {

        // Each row is checked in turn, and returning on the first failure keeps the dialog open
        // without committing.
        for (Object id: uploadsTable.getDatasource().getItemIds()) {
            Attachment entity = (Attachment) uploadsTable.getDatasource().getItem(id);

            List components = collectComponentsToValidate(id, entity);

            if (!validate(components)) {
                return;
            }
        }

        // When no row is current but rows exist, the first one is made current before the base
        // commit runs.
        if(attachDs.getItem() == null && !attachDs.getItems().isEmpty())
            attachDs.setItem(attachDs.getItems().iterator().next());

        super.commitAndClose();
    }

    protected List<Validatable> collectComponentsToValidate(Object id, Attachment entity) {
        List<Validatable> components = new ArrayList<>();
        components.add(getOrCreateComponent("name", id, entity));
        components.add(getOrCreateComponent("comment", id, entity));
        components.add(getOrCreateComponent("attachType", id, entity));
        return components;
    }

    protected Validatable getOrCreateComponent(String name, Object id, Attachment entity) {
        // If the row's field cannot be found by its id, a new field is created bound to the same
        // entity, so the entity's value is still validated.
        return getComponent(name + "_" + id) != null ? (Validatable)getComponent(name + "_" + id) : (Validatable)createField(name, entity);
    }

    protected void addFilesFromParams(){
        if(filesFromParams == null){
            return;
        }

        // Rows passed in count as pending work, so OK and delete are enabled and the dialog is
        // marked as needing a save.
        okBtn.setEnabled(true);
        delBtn.setEnabled(true);
        needSave = true;
        FileUploadingAPI fileUploading = AppBeans.get("cuba_FileUploading");
        for(Map.Entry<UUID, String> upload : filesFromParams.entrySet()){
            FileDescriptor fDesc = fileUploading.getFileDescriptor(upload.getKey(), upload.getValue());
            filesDs.addItem(fDesc);
            Attachment attach = creator.createObject();
            attach.setComment("");
            // The name drops only the last extension, e.g. "report.final.pdf" becomes
            // "report.final"; a name without a dot is kept whole.
            attach.setName(StringUtils.substringBeforeLast(fDesc.getName(), "."));
            attach.setFile(fDesc);
            // Uses the combo's type, or the default type when the combo is empty.
            attach.setAttachType(MoreObjects.firstNonNull(attachTypeCombo.getValue(), defaultAttachType));

            // Records the descriptor against its uploaded file id.
            descriptors.put(fDesc, upload.getKey());
            attachDs.includeItem(attach);

        }
    }
}

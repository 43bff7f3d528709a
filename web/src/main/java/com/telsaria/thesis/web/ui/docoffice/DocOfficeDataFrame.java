package com.telsaria.thesis.web.ui.docoffice;

import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;
import com.telsaria.thesis.web.ui.docoffice.basic.AddresseesFrame;
import com.telsaria.thesis.web.ui.docoffice.basic.OfficeDataFrame;
import com.telsaria.thesis.web.ui.docoffice.basic.OfficeDataFrameImpl;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * The registration (office) data of a document as a frame inside a form: the document's kind,
 * numbers, dates, office file and addressees, worked by {@link OfficeDataFrameImpl}. The form
 * decides which fields are required, whether the number button and the numbers are offered, and
 * asks whether the data is valid (the reason is {@link #getMessage()}).
 */
public class DocOfficeDataFrame extends AbstractFrame implements OfficeDataFrame<DocOfficeData> {

    @Inject
    protected Metadata metadata;

    protected Doc doc;
    protected DocOfficeData docOfficeData;
    protected DefaultDocAccessData<Doc> accessData;
    protected OfficeDataFrameImpl<DocOfficeData> implementation;

    protected boolean editable = true;
    protected boolean docNumButtonVisible = true;
    protected boolean numbersVisibilityProcessingAllowed = true;
    protected boolean numbersRequirementProcessingAllowed = true;
    /** The fields that must be filled, by id, with the message shown when one is not. */
    protected final Map<String, String> requiredFields = new LinkedHashMap<>();
    protected String message;

    /** Shows the document's registration data (made empty where it has none). */
    @SuppressWarnings("unchecked")
    public void init(Doc doc) {
        this.doc = doc;
        docOfficeData = doc.getDocOfficeData();
        if (docOfficeData == null) {
            docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
        }
        Datasource<DocOfficeData> docOfficeDataDs = getDsContext().get("docOfficeDataDs");
        if (docOfficeDataDs != null) {
            docOfficeDataDs.setItem(docOfficeData);
        }
        Object accessDataParam = getContext() == null ? null : getContext().getParamValue("accessData");
        if (accessDataParam instanceof DefaultDocAccessData) {
            accessData = (DefaultDocAccessData<Doc>) accessDataParam;
        }
        implementation = new OfficeDataFrameImpl<>(this);
        implementation.initOfficeFrameComponents();
        Component docNumButton = getComponent("docNumButton");
        if (docNumButton != null) {
            docNumButton.setVisible(docNumButtonVisible);
        }
        for (Map.Entry<String, String> e : requiredFields.entrySet()) {
            applyRequired(e.getKey(), true, e.getValue());
        }
    }

    /** Makes the field of that id required (or not); message is shown when it is left empty. */
    public void defineRequiredField(String id, boolean required, String message) {
        if (required) {
            requiredFields.put(id, message);
        } else {
            requiredFields.remove(id);
        }
        applyRequired(id, required, message);
    }

    protected void applyRequired(String id, boolean required, String message) {
        Component component = getComponent(id);
        if (component instanceof Field) {
            ((Field) component).setRequired(required);
            if (message != null) {
                ((Field) component).setRequiredMessage(message);
            }
        }
    }

    public void setDocNumButtonVisible(boolean visible) {
        this.docNumButtonVisible = visible;
        Component docNumButton = getComponent("docNumButton");
        if (docNumButton != null) {
            docNumButton.setVisible(visible);
        }
    }

    public void setNumbersRequirementProcessingAllowed(boolean allowed) {
        this.numbersRequirementProcessingAllowed = allowed;
    }

    public void setNumbersVisibilityProcessingAllowed(boolean allowed) {
        this.numbersVisibilityProcessingAllowed = allowed;
    }

    /** Lets the addressees be edited as far as the frame is editable, also in the rows drawn again for a new kind. */
    public void setAddresseesEditable() {
        Component addresseesFrame = getComponent("addresseesFrame");
        if (addresseesFrame instanceof AddresseesFrame) {
            ((AddresseesFrame) addresseesFrame).setEditable(editable);
        }
    }

    public boolean isDuplicateDocNo() {
        return implementation != null && implementation.isDuplicateDocNo();
    }

    public boolean isReservationNumber() {
        return implementation != null && implementation.isReservationNumber();
    }

    public void openRegistrationValidationForm(OfficeDataFrameImpl.RegistrationValidationFormCloseListener closeListener) {
        implementation.openRegistrationValidationForm(closeListener);
    }

    /** Every required field is filled; otherwise {@link #getMessage()} names the first empty one. */
    @Override
    public boolean isValid() {
        message = null;
        for (Map.Entry<String, String> e : requiredFields.entrySet()) {
            Component component = getComponent(e.getKey());
            if (component instanceof Field && component.isVisible() && isEmpty(((Field) component).getValue())) {
                message = e.getValue() != null ? e.getValue() : StringUtils.defaultString(((Field) component).getCaption(), getMessage(e.getKey()));
                return false;
            }
        }
        // the fields the office data frame made required (the office kind, the numbers and dates of that kind)
        for (Component component : getComponents()) {
            if (component instanceof Field && component.isVisible() && ((Field) component).isRequired()
                    && isEmpty(((Field) component).getValue())) {
                // the fields captioned by a label of their own are named by the pack's message of their id
                message = StringUtils.defaultIfEmpty(((Field) component).getRequiredMessage(),
                        StringUtils.defaultString(((Field) component).getCaption(), getMessage(component.getId())));
                return false;
            }
        }
        return true;
    }

    protected boolean isEmpty(Object value) {
        return value == null || (value instanceof String && StringUtils.isBlank((String) value));
    }

    /** Why the data is not valid (after {@link #isValid()}). */
    public String getMessage() {
        return message;
    }

    @Override
    public Doc getDoc() {
        return doc;
    }

    @Override
    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    @Override
    public void setDocOfficeData(DocOfficeData docOfficeData) {
        this.docOfficeData = docOfficeData;
    }

    @Override
    public WindowManager.OpenType getLookupOpenType() {
        return WindowManager.OpenType.DIALOG;
    }

    @Override
    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean getNumbersVisibilityProcessingAllowed() {
        return numbersVisibilityProcessingAllowed;
    }

    @Override
    public boolean getNumbersRequirementProcessingAllowed() {
        return numbersRequirementProcessingAllowed;
    }

    @Override
    public DefaultDocAccessData<Doc> getAccessData() {
        return accessData;
    }
}

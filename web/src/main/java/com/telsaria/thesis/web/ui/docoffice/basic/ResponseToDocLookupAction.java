package com.telsaria.thesis.web.ui.docoffice.basic;

import com.telsaria.cuba.gui.components.PickerField;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The lookup of the registration data's "in response to" field: the documents' browser, opened as the office data
 * frame opens its lookups; the picked document becomes the field's value.
 */
@Component(ResponseToDocLookupAction.NAME)
@Scope("prototype")
public class ResponseToDocLookupAction extends PickerField.LookupAction {

    public static final String NAME = "thesis_ResponseToDocLookupAction";

    public ResponseToDocLookupAction(PickerField pickerField, OfficeDataFrame officeDataFrame) {
        super(pickerField);
        setLookupScreen("df$Doc.browse");
        setLookupScreenOpenType(officeDataFrame.getLookupOpenType());
    }

    @Override
    public String getCaption() {
        return null;
    }
}

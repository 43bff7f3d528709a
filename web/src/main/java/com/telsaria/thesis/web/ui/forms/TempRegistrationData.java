/*
 * Holds the document kind, office data and post tracking number while the registration form
 * reloads its card. The form fills it from the old instance and writes its values onto the new
 * one. A subclass can add fields by overriding the form's factory method.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

public class TempRegistrationData {

    protected DocOfficeData docOfficeData;
    protected DocOfficeDocKind docOfficeDocKind;
    protected String postTrackingNumber;

    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    public void setDocOfficeData(DocOfficeData docOfficeData) {
        this.docOfficeData = docOfficeData;
    }

    public DocOfficeDocKind getDocOfficeDocKind() {
        return docOfficeDocKind;
    }

    public void setDocOfficeDocKind(DocOfficeDocKind docOfficeDocKind) {
        this.docOfficeDocKind = docOfficeDocKind;
    }

    public String getPostTrackingNumber() {
        return postTrackingNumber;
    }

    public void setPostTrackingNumber(String postTrackingNumber) {
        this.postTrackingNumber = postTrackingNumber;
    }
}

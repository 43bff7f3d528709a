/*
 * Makes the file upload field use a ThesisUpload widget and keeps a reference to it, so callers
 * can reach its specific API.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebFileUploadField;
import com.telsaria.cuba.web.widgets.CubaFileUpload;
import com.telsaria.thesis.web.toolkit.ui.ThesisUpload;

public class ThesisWebFileUploadField extends WebFileUploadField{
    /**
     * Assigned only when createComponent runs, and null before that.
     */
    private ThesisUpload thesisUpload;

    @Override
    protected CubaFileUpload createComponent() {
        // The widget is created and remembered in the same call, so the getter returns the same
        // instance that the field uses.
        thesisUpload = new ThesisUpload();
        return thesisUpload;
    }

    public ThesisUpload getThesisUpload() {
        return thesisUpload;
    }

}

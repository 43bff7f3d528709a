package com.telsaria.thesis.web.ui.docoffice.basic;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;

/**
 * A screen or frame that shows the registration (office) data of a document; its
 * {@link OfficeDataFrameImpl} does the work through it.
 */
public interface OfficeDataFrame<T extends DocOfficeData> extends Frame {

    Doc getDoc();

    T getDocOfficeData();

    void setDocOfficeData(T docOfficeData);

    WindowManager.OpenType getLookupOpenType();

    boolean isEditable();

    boolean getNumbersVisibilityProcessingAllowed();

    boolean getNumbersRequirementProcessingAllowed();

    DefaultDocAccessData<Doc> getAccessData();
}

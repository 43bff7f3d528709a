package com.telsaria.thesis.web.ui.docoffice.basic;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.context.annotation.Scope;

/**
 * The registration data's "Number" button: the next number of the frame's numerator (the office file's, else the
 * default one of the document's office kind) becomes the document's outgoing number for an outgoing document, else its
 * registration number; the button is enabled again when the kind or the office file changes.
 */
@org.springframework.stereotype.Component(GetRegistrationNumberAction.NAME)
@Scope("prototype")
public class GetRegistrationNumberAction extends AbstractAction {

    public static final String NAME = "thesis_getRegistrationNumberAction";

    @Inject
    protected NumerationService numerationService;
    @Inject
    protected Messages messages;

    protected final OfficeDataFrameImpl officeDataFrame;

    public GetRegistrationNumberAction(OfficeDataFrameImpl officeDataFrame) {
        super("getRegistrationNumber");
        this.officeDataFrame = officeDataFrame;
    }

    @Override
    public void actionPerform(Component component) {
        Numerator numerator = officeDataFrame.getNumerator();
        if (numerator == null)
            return;
        Doc doc = officeDataFrame.getDoc();
        Map<String, Object> params = new HashMap<>();
        params.put("entity", doc);
        params.put("doc", doc);
        String number = numerationService.getNextNumber(numerator, params);
        if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind()))
            doc.setOutcomeNo(number);
        else
            doc.setIncomeNo(number);
        if (component != null)
            component.setEnabled(false);
    }

    @Override
    public String getCaption() {
        return messages.getMessage(officeDataFrame.getOfficeDataFrame().getMessagesPack(), "docNumButton");
    }
}

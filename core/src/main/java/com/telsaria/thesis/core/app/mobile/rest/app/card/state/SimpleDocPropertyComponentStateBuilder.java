/*
 * Sets property states for SimpleDoc cards, and for other document types through subclasses that
 * change getEntityClass. fillStates casts the card to Doc and makes two independent adjustments:
 * one depends on whether the document sits in a package document, the other on whether it is in
 * the resolution processing state of the "Resolution" process.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.state;

import com.telsaria.thesis.core.app.mobile.rest.dto.state.PropertyComponentState;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import org.springframework.stereotype.Component;

@Component(SimpleDocPropertyComponentStateBuilder.NAME)
public class SimpleDocPropertyComponentStateBuilder extends AbstractCardPropertyComponentStateBuilder {

    public static final String NAME = "thesis_SimpleDocPropertyComponentStateBuilder";

    @Override
    protected Class<?> getEntityClass() {
        return SimpleDoc.class;
    }

    @Override
    public void fillStates(Card card, List<PropertyComponentState> states, CardAccessManager accessManager) {
        Doc doc = (Doc) card;

        adjustPropsForPackageDocDocument(doc, states);

        hideResolutionProcessingProps(doc, states);
    }

    protected void adjustPropsForPackageDocDocument(Doc doc, List<PropertyComponentState> states) {
        // we need to disable some props if card is at package doc
        boolean isCardAtPackageDoc = doc.getPackageDoc() != null;
        // The packageDoc state is always written, and its last flag equals whether a package
        // document is set.
        propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                new PropertyComponentState("packageDoc", false, isCardAtPackageDoc));

        // Inside a package document the contractor property is also made non-editable.
        if (isCardAtPackageDoc) {
            propertyComponentStateHelper.setPropertyEditable(states, "contractor", false);
        }
    }

    protected void hideResolutionProcessingProps(Doc doc, List<PropertyComponentState> states) {
        // A null proc, another process code or any other state all count as not being in
        // resolution processing.
        boolean isDocOnResolutionProcessingState = (doc.getProc() != null
                && "Resolution".equals(doc.getProc().getCode())
                && WfUtils.isCardInState(doc, "ResolutionProcessing"));

        // Outside that state, resolution and finishDatePlan both get a state with both flags
        // false.
        if (!isDocOnResolutionProcessingState) {
            propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                    new PropertyComponentState("resolution", false, false));
            propertyComponentStateHelper.createOrUpdatePropertyComponentState(states,
                    new PropertyComponentState("finishDatePlan", false, false));
        }
    }
}

/*
 * Fallback menu builder that ProcessPopupMenu creates as a new prototype each time. isApplicable
 * returns false, so it never wins the applicability check and is reached as the explicit fallback.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.telsaria.workflow.core.entity.Card;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;

@org.springframework.stereotype.Component(SimpleProcessMenuBuilderAction.NAME)
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class SimpleProcessMenuBuilderAction extends  AbstractProcessMenuBuilderAction {

    public static final String NAME = "thesis_SimpleProcessMenuBuilderAction";

    @Override
    public boolean isApplicable(Card card) {
        return false;
    }
}

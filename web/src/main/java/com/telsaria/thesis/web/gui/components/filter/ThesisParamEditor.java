/*
 * Parameter editor that, once the base layout is built, registers the caption label's text as the
 * voice command for the parameter's edit component, and that never asks for the edit component to
 * expand.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.gui.components.FilterDataContext;
import com.telsaria.cuba.gui.components.filter.ParamEditor;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

public class ThesisParamEditor extends ParamEditor {
    public ThesisParamEditor(AbstractCondition filterCondition, FilterDataContext filterDataContext, boolean removeButtonVisible, boolean operationEditable) {
        super(filterCondition, filterDataContext, removeButtonVisible, operationEditable);
    }

    @Override
    public void createParamEditLayout() {
        super.createParamEditLayout();
        VoiceCompanionsRepository.voiceCompanion(paramEditComponent).setComponentCommand(captionLbl.getValue());
    }

    /**
     * Returns false for any condition.
     */
    protected boolean paramEditComponentExpandRequired(AbstractCondition condition) {
        return false;
    }
}

/*
 * Minimal mobile form with a single comment field, required unless the screen's `commentRequired`
 * param has a value other than "true" (for example, value="false" makes it optional); the commit
 * is inherited and only stores the comment.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Lists;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class MobileClientResolutionForm extends AbstractMobileClientProcessForm {

    @Override
    public List<Map<String, Object>> buildFormFields(Proc proc, Element screenElement) {
        boolean commentRequired = getBooleanParameterValue(getCommentRequiredElement(screenElement), true);
        List<Map<String, Object>> result = Lists.newArrayList();
        addCommentField(result, commentRequired);
        return result;
    }
}

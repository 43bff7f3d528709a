/*
 * Contract for mobile process forms: describe the input fields and signature settings for a
 * process screen, then handle the submitted values.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public interface MobileClientProcessForm {
    List<Map<String, Object>> buildFormFields(Proc process, Element screenElement);

    Map<String, Object> buildSignatureSettings(Proc process, Element screenElement);

    boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement);
}

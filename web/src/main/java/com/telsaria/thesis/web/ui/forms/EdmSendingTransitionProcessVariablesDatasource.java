/*
 * Adds Boolean types for the sendToEdm and responseSignatureRequired process variables to those
 * declared by the parent datasource.
 */
package com.telsaria.thesis.web.ui.forms;

import java.util.Map;

public class EdmSendingTransitionProcessVariablesDatasource extends TsTransitionProcessVariablesDatasource {
    @Override
    protected Map<String, Class> getVariableTypes() {
        Map<String, Class> variableTypes = super.getVariableTypes();
        variableTypes.put("sendToEdm", Boolean.class);
        variableTypes.put("responseSignatureRequired", Boolean.class);
        return variableTypes;
    }
}

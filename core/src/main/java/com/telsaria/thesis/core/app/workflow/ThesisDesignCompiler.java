/*
 * Extends design compilation with a check on module names. After the base class builds the
 * modules, and only if it reported no errors, every named module is checked against a fixed list
 * of reserved names. Each module whose name ends with a reserved name adds a design error carrying
 * the HTML-escaped caption, name and reserved part. The errors list returned by the base class is
 * appended to in place.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.DesignCompiler;
import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.error.DesignCompilationError;
import com.telsaria.workflow.core.error.DesignError;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;

public class ThesisDesignCompiler extends DesignCompiler {

    @Override
    protected List<DesignCompilationError> createModules(Design design, List<Module> modules) throws JSONException, DesignCompilationException {
        List<DesignCompilationError> errors = super.createModules(design, modules);

        // The name check runs only on an error-free build, so a design with base errors reports
        // those errors alone.
        if (errors.isEmpty()) {
            validateModuleNames(errors, modules);
        }

        return errors;
    }

    /**
     * Check that the nodes on the diagram do not have the names of service modules
     */
    protected void validateModuleNames(List<DesignCompilationError> errors, List<Module> modules) {
        for (Module module : modules) {
            if (module.getName() != null) {
                // postfix is true here, so suffix matching applies. For example, a module named
                // MyEdmSending matches no earlier list entry and is reported with the reserved
                // part EdmSending.
                String reservedNamePart = checkModuleNameIsReserved(module.getName(), true);

                if (reservedNamePart != null) {
                    errors.add(new DesignError(messages.formatMessage(getClass(), "exception.reservedModuleName",
                            StringEscapeUtils.escapeHtml(module.getCaption()),
                            StringEscapeUtils.escapeHtml(module.getName()),
                            StringEscapeUtils.escapeHtml(reservedNamePart)
                    )));
                }
            }
        }
    }

    @Nullable
    protected String checkModuleNameIsReserved(String moduleName, boolean postfix) {
        List<String> reservedNames = getSystemReservedModuleNames();
        for (String reservedName : reservedNames) {
            // && binds tighter than ||, so the test is an exact match when postfix is false and a
            // suffix match when it is true. The first matching name in list order is returned.
            if (!postfix && moduleName.equals(reservedName) || postfix && moduleName.endsWith(reservedName)) {
                return reservedName;
            }
        }
        return null;
    }

    protected List<String> getSystemReservedModuleNames() {
        // A new fixed-size list is built on each call, so callers cannot add entries to it.
        return Arrays.asList(
                "EdmResponseSigningPreparation",
                "EdmResponseSigningPreparationRetry",
                "EdmResponseSigningAttachmentsGeneration",
                "EdmResponseSigningAttachmentsGenerationRetry",
                "ResponseSignatureWaiting",
                "EdmOperatorConfirmationWaiting",
                "RecipientReceiptWaiting",
                "WaitingEdmSending",
                "EdmSendingRetry",
                "ResponseSigning",
                "EdmSendingSigningPreparation",
                "EdmSendingSigningPreparationRetry",
                "EdmSending"
        );
    }


}

/*
 * Configures an assignment module that switches its activity to the signing assigner when the
 * module options set digitalSignature; without options, or with the flag false, the activity class
 * is left as it was.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.app.design.modules.AssignmentModule;
import com.telsaria.workflow.core.exception.DesignCompilationException;

public class ApprovalModule extends AssignmentModule {

    /**
     * Defaults to false and stays false when options are absent.
     */
    private boolean digitalSignature;

    @Override
    public void init(Module.Context context) throws DesignCompilationException {
        super.init(context);
        if (jsOptions != null) {
            digitalSignature = jsOptions.optBoolean("digitalSignature", false);
        }
        if (digitalSignature) {
            activityClassName = "com.telsaria.thesis.core.activity.doc.SigningAssigner";
        }
    }
}

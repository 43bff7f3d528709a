/*
 * Configures a parallel-assignment workflow module whose activity class is replaced by a signing
 * assigner when the module's JSON options ask for a digital signature.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.app.design.modules.ParallelAssignmentModule;
import com.telsaria.workflow.core.exception.DesignCompilationException;

public class EndorsementModule extends ParallelAssignmentModule {
    protected boolean digitalSignature;

    public EndorsementModule() {
    }

    @Override
    public void init(Module.Context context) throws DesignCompilationException {
        super.init(context);

        // With no options object the field keeps its default of false, so the activity class set
        // by super.init stays.
        if (jsOptions != null) {
            digitalSignature = jsOptions.optBoolean("digitalSignature", false);
        }
        if (digitalSignature) {
            activityClassName = "com.telsaria.thesis.core.activity.doc.SigningUniversalAssigner";
        }
    }
}

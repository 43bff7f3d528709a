/*
 * Configures a sequential endorsement node. After the EndorsementModule setup, it picks the
 * signing assigner or the plain sequential assigner as its activity class, depending on the
 * digitalSignature option.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.Module;
import com.telsaria.workflow.core.exception.DesignCompilationException;

public class SequentialEndorsementModule extends EndorsementModule {

    @Override
    public void init(Module.Context context) throws DesignCompilationException {
        super.init(context);

        // Without options the inherited digitalSignature value is kept. With options, a missing
        // key gives false.
        if (jsOptions != null) {
            digitalSignature = jsOptions.optBoolean("digitalSignature", false);
        }

        if (digitalSignature) {
            activityClassName = "com.telsaria.thesis.core.activity.doc.SigningSequentialAssigner";
        } else {
            activityClassName = "com.telsaria.workflow.core.activity.SequentialAssigner";
        }
    }
}

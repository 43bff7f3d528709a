/*
 * Declares a workflow module whose activity is the document version creator, fixed at
 * construction.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.workflow.core.app.design.Module;

public class DocVersionCreationModule extends Module {
    public DocVersionCreationModule() {
        activityClassName = "com.telsaria.thesis.core.activity.doc.VersionCreator";
    }
}

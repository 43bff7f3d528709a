/*
 * A design node with no properties of its own that only binds to UploadFilesActivity and inherits
 * all other behaviour.
 */
package com.telsaria.thesis.core.app.workflow.remoting;

import com.telsaria.workflow.core.app.design.Module;

public class UploadFilesModule extends Module
{
    public UploadFilesModule() {
        super();
        activityClassName = "com.telsaria.thesis.core.activity.doc.UploadFilesActivity";
    }
}

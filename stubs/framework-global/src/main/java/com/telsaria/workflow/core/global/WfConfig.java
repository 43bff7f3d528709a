/* Stand-in for the framework's global tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.global;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

/** Settings of the workflow add-on. */
@Source(type = SourceType.APP)
public interface WfConfig extends Config {

    /** Whether attachments are uploaded one at a time (instead of the multi-file uploader). */
    @Property("workflow.oneAttachmentUploaderEnabled")
    @DefaultBoolean(false)
    boolean getOneAttachmentUploaderEnabled();
}

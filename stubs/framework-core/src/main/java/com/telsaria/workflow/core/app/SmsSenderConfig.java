/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultInt;

/** Settings of the SMS sending. */
@Source(type = SourceType.DATABASE)
public interface SmsSenderConfig extends Config {

    /** The most parts one long message may be split into. */
    @Property("workflow.sms.maxParts")
    @DefaultInt(3)
    int getSmsMaxParts();
}

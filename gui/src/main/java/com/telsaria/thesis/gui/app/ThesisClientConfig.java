/*
 * Application-level setting read from thesis.web.multiLanguageStringsSortEnabled through
 * isMultiLanguageStringsSortEnabled, and true when the property is not set.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;

@Source(type= SourceType.APP)
public interface ThesisClientConfig extends Config {

    @Property("thesis.web.multiLanguageStringsSortEnabled")
    @DefaultBoolean(true)
    boolean isMultiLanguageStringsSortEnabled();
}

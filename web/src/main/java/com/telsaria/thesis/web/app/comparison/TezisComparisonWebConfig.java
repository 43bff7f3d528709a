package com.telsaria.thesis.web.app.comparison;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

/**
 * Config interface for handling the integration with
 * the TezisComparison web server
 */
@Source(type = SourceType.APP)
public interface TezisComparisonWebConfig extends Config {

    /**
     * @return flag whether integration is enabled/disabled
     */
    @DefaultBoolean(false)
    @Property("thesis.comparison.enabled")
    boolean isEnabled();

    /**
     * @return url of the comparison result page
     */
    @Property("thesis.comparison.resultUrl")
    String getResultUrl();

    /**
     * Parsed as a list of strings by StringListTypeFactory; no default is declared, so the value
     * depends entirely on the configured property.
     */
    @Factory(factory = StringListTypeFactory.class)
    @Property("thesis.comparison.whiteListCatalogsClasses")
    List<String> getWhiteListCatalogsClasses();
}

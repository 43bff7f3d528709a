/*
 * Application-level settings for the card deadline component, with defaults used when no value is
 * set: a row count and two date patterns.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.defaults.DefaultString;

@Source(type = SourceType.APP)
public interface CardDeadlineComponentConfig extends Config {

    @Property("thesis.web.cardDeadline.displayedRowsCount")
    @DefaultInt(5)
    int getDisplayedRowsCount();

    /**
     * Pattern for the shorter display, day and full month name only; the full pattern below adds
     * year and time.
     */
    @Property("thesis.web.cardDeadline.shortDateFormat")
    @DefaultString("dd MMMM")
    String getShortDateFormat();

    @Property("thesis.web.cardDeadline.fullDateFormat")
    @DefaultString("dd.MM.yyyy HH:mm")
    String getFullDateFormat();
}

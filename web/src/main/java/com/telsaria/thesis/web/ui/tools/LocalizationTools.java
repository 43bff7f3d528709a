/*
 * Reads localized values from the main message pack, whose name comes from the
 * cuba.mainMessagePack app property, and turns them into string arrays or integers. Both public
 * getters look the key up for the given locale through one shared private lookup, and both return
 * null when the value is blank or absent.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.sys.AppContext;

import java.util.Locale;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean(LocalizationTools.NAME)
public class LocalizationTools {

    public static final String NAME = "thesis_LocalizationTools";

    @Inject
    protected Messages messages;

    protected static Log log = LogFactory.getLog(LocalizationTools.class);

    public static final String DAY_NAMES_PROPERTY = "localization.dayNames";
    public static final String SHORT_DAY_NAMES_PROPERTY = "localization.shortDayNames";
    public static final String MONTH_NAMES_PROPERTY = "localization.monthNames";
    public static final String SHORT_MONTH_NAMES_PROPERTY = "localization.shortMonthNames";
    public static final String FIRST_DAY_OF_WEEK_PROPERTY = "localization.firstDayOfWeek";

    /**
     * Read once per instance, when the bean is constructed, so every lookup uses the same pack
     * name.
     */
    private String mainMessagePack = AppContext.getProperty("cuba.mainMessagePack");

    /**
     * Spaces are stripped before splitting on commas, so "Mon, Tue, Wed" gives
     * ["Mon","Tue","Wed"]. Spaces inside an item are removed too. A blank or null message gives
     * null, not an empty array.
     */
    public String[] getStringArrayProperty(String propertyName, Locale locale) {
        String propertyValue = getMainMessage(propertyName, locale);
        if (StringUtils.isNotBlank(propertyValue)) {
            propertyValue = propertyValue.replaceAll(" ", "");
            return propertyValue.split(",");
        }
        return null;
    }

    /**
     * A value that does not parse, such as "1a", is logged with the property name and returns
     * null. That is the same result as a blank value, so callers cannot tell the two cases apart.
     */
    public Integer getIntegerProperty(String propertyName, Locale locale) {
        String propertyValue = getMainMessage(propertyName, locale);
        if (StringUtils.isNotBlank(propertyValue)) {
            try {
                return Integer.parseInt(propertyValue);
            } catch (NumberFormatException ex) {
                log.error(String.format("Property '%s' parse error", propertyName), ex);
                return null;
            }
        }
        return null;
    }

    private String getMainMessage(String key, Locale locale) {
        return messages.findMessage(mainMessagePack, key, locale);
    }
}

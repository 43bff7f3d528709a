/*
 * Renders the stored value of one entity log attribute as display text. The log item's entity name
 * and the attribute name resolve to a meta property through the effective meta class, and that
 * property's range picks the rendering: localized Boolean captions, enum captions, or plain text
 * with bracketed lists reformatted. getProcRole separately takes the text after procRole= from a
 * log item's change text.
 */
package com.telsaria.thesis.core.app.formatters;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;

import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component(EntityLogAttrFormatter.NAME)
public class EntityLogAttrFormatter {

    public static final String NAME = "thesis_EntityLogAttrFormatter";

    @Inject
    protected Metadata metadata;

    @Inject
    protected Messages messages;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Uses the current user session's locale.
     */
    public String format(EntityLogAttr entityLogAttr){
        return format(entityLogAttr, userSessionSource.getLocale());
    }

    public String format(EntityLogAttr entityLogAttr, Locale loc) {
        String entityName = entityLogAttr.getLogItem().getEntity();
        MetaClass meta = metadata.getSession().getClass(entityName);
        // Switches to the effective meta class so attributes of an extended entity can be found; a
        // failed lookup stays null.
        meta = meta == null ? null : metadata.getExtendedEntities().getEffectiveMetaClass(meta);
        MetaProperty property = meta != null ? meta.getProperty(entityLogAttr.getName()) : null;
        if (property != null) {
            String value = entityLogAttr.getValue();
            // The strings true and false are checked before the range, so any property holding
            // them, whatever its type, gets the Boolean.true or Boolean.false caption.
            if ("true".equals(value)) {
                return messages.getMessage(EntityLogAttrFormatter.class, "Boolean.true", loc);
            } else if ("false".equals(value)) {
                return messages.getMessage(EntityLogAttrFormatter.class, "Boolean.false", loc);
            } else if (property.getRange().isDatatype()) {
                return getSimpleValue(entityLogAttr.getValue());
            } else if (property.getRange().isEnum()) {
                if (StringUtils.isNotBlank(value)) {
                    Class javaEnumClass = property.getRange().asEnumeration().getJavaClass();
                    // The key is the enum's simple class name plus the stored value, e.g.
                    // Status.ACTIVE, read from the enum class's own message pack.
                    String nameKey = property.getRange().asEnumeration().getJavaClass().getSimpleName() + "." + entityLogAttr.getValue();
                    return messages.getMessage(javaEnumClass, nameKey, loc);
                } else {
                    return value;
                }
            } else {
                return getSimpleValue(entityLogAttr.getValue());
            }
        } else {
            // An unresolvable entity or an attribute missing from the meta class renders as an
            // empty string.
            return "";
        }
    }


    /**
     * A value wrapped in square brackets, e.g. [a,b], loses the brackets, each comma-separated
     * part is passed through this method again, and a space is put after each comma, giving a, b;
     * [] gives an empty string. Any other value, including blank or null, comes back unchanged.
     */
    protected String getSimpleValue(String value) {
        String result = value;
        if (StringUtils.isNotBlank(result)) {
            if (result.indexOf("[") == 0 && result.lastIndexOf("]") == result.length() -1) {
                result = StringUtils.substring(result, result.indexOf("[") + 1, result.lastIndexOf("]"));
                String[] oldValues = result.split(",");
                for (String str : oldValues)
                    result = result.replace(str, getSimpleValue(str));
            } else
                result = null;
            if (StringUtils.isNotBlank(result))
                return StringUtils.replace(result, ",", ", ");
            else if (result != null) {
                return "";
            }
        }
        return value;
    }

    public String getProcRole(EntityLogItem entityLogItem) {
        String beginString = "procRole=";
        int pos = entityLogItem.getChanges().indexOf(beginString);
        if (pos == -1)
            return "";
        String str = entityLogItem.getChanges().substring(pos);
        // Keeps only the rest of the line that holds procRole=, so changes with procRole=Initiator
        // followed by a newline give Initiator.
        String firstLine = str.split("\r\n|\r|\n")[0];
        return StringUtils.substring(firstLine, beginString.length());
    }


}

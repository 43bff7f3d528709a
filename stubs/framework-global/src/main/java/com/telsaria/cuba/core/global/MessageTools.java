/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.sys.AppContext;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/** Captions of entities and properties, and "msg://" references. */
@Component(MessageTools.NAME)
public class MessageTools {

    public static final String NAME = "cuba_MessageTools";
    public static final String MARK = "msg://";
    public static final String MAIN_MARK = "mainMsg://";

    protected final Messages messages;

    public MessageTools(Messages messages) {
        this.messages = messages;
    }

    /** As {@link #loadString(String, String)} with no default pack: only "msg://pack/key" and "mainMsg://key" refs resolve. */
    public String loadString(String ref) {
        return loadString(null, ref);
    }

    /** A "msg://pack/key", "msg://key" (in the given pack) or "mainMsg://key" reference, or the text itself. */
    public String loadString(@Nullable String messagesPack, String ref) {
        if (ref != null) {
            if (ref.startsWith(MAIN_MARK)) {
                return messages.getMainMessage(ref.substring(MAIN_MARK.length()));
            }
            if (ref.startsWith(MARK)) {
                String path = ref.substring(MARK.length());
                int slash = path.lastIndexOf('/');
                if (slash > 0) {
                    return messages.getMessage(path.substring(0, slash), path.substring(slash + 1));
                }
                if (messagesPack != null) {
                    return messages.getMessage(messagesPack, path);
                }
            }
        }
        return ref;
    }

    /** The entity's caption followed by its name, e.g. "Document (df$Doc)". */
    public String getDetailedEntityCaption(MetaClass metaClass) {
        return getEntityCaption(metaClass) + " (" + metaClass.getName() + ")";
    }

    public String getEntityCaption(MetaClass metaClass) {
        return getEntityCaption(metaClass, null);
    }

    /** The message "ClassName" of the entity's package, looked up along its ancestors. */
    public String getEntityCaption(MetaClass metaClass, @Nullable Locale locale) {
        for (MetaClass mc = metaClass; mc != null; mc = mc.getAncestor()) {
            Class<?> javaClass = mc.getJavaClass();
            String message = messages.findMessage(javaClass.getPackage().getName(), javaClass.getSimpleName(), locale);
            if (message != null) {
                return message;
            }
        }
        return metaClass.getName();
    }

    public String getPropertyCaption(MetaClass metaClass, String propertyName) {
        return getPropertyCaption(metaClass, propertyName, null);
    }

    /** The message "ClassName.property", looked up from the class up through its ancestors. */
    public String getPropertyCaption(MetaClass metaClass, String propertyName, @Nullable Locale locale) {
        for (MetaClass mc = metaClass; mc != null; mc = mc.getAncestor()) {
            Class<?> javaClass = mc.getJavaClass();
            String message = messages.findMessage(javaClass.getPackage().getName(),
                    javaClass.getSimpleName() + "." + propertyName, locale);
            if (message != null) {
                return message;
            }
        }
        return propertyName;
    }

    public String getPropertyCaption(MetaProperty property) {
        return getPropertyCaption(property.getDomain(), property.getName());
    }

    public Locale getDefaultLocale() {
        String locales = AppContext.getProperty("cuba.availableLocales");
        if (locales != null) {
            for (String item : locales.split(";")) {
                int pos = item.indexOf('|');
                if (pos > 0) {
                    return Locale.forLanguageTag(item.substring(pos + 1).trim().replace('_', '-'));
                }
            }
        }
        return Locale.getDefault();
    }

    /** The code a locale is named by in the settings: language, with "_" and the country where there is one. */
    public String localeToString(Locale locale) {
        if (locale == null) {
            return null;
        }
        return locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "_" + locale.getCountry();
    }
}

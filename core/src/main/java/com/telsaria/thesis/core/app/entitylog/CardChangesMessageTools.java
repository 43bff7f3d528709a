/*
 * Builds localized, HTML-formatted descriptions of entity log changes for cards.
 * getCardChangesMessage loads the log items that the current user produced for a card within a few
 * seconds of now, and joins one message per item with line breaks. Each item message comes from
 * the first custom generator that accepts the loaded entity. Otherwise it uses the default layout:
 * a bold create, delete or modify heading naming the entity type, then one line per logged
 * attribute with its localized caption and formatted value. The generator list starts empty and is
 * refilled after injection from getCustomChangesMessageGenerators, which subclasses can override.
 */
package com.telsaria.thesis.core.app.entitylog;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.FormatStrings;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.thesis.core.app.ThesisEntityLogWorker;
import com.telsaria.thesis.core.app.formatters.ClassNameFormatter;
import com.telsaria.thesis.core.app.formatters.EntityLogAttrFormatter;
import com.telsaria.workflow.core.entity.Card;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.persistence.TemporalType;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component(CardChangesMessageTools.NAME)
public class CardChangesMessageTools {

    public static final String NAME = "thesis_CardChangesMessageTools";

    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected ThesisEntityLogWorker thesisEntityLogWorker;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected EntityLogAttrFormatter entityLogAttrFormatter;
    @Inject
    protected Messages messages;
    @Inject
    protected ExtendedEntities extendedEntities;
    @Inject
    protected TimeSource timeSource;

    protected ClassNameFormatter classNameFormatter;

    protected Collection<ChangesMessageGenerator> customChangesMessageGenerators;

    /**
     * Both fields are set here so the instance is usable before init runs; init then replaces the
     * generator list.
     */
    public CardChangesMessageTools() {
        classNameFormatter = new ClassNameFormatter();
        customChangesMessageGenerators = Lists.newArrayList();
    }

    @PostConstruct
    public void init() {
        // This runs after injection, so an overriding getCustomChangesMessageGenerators can
        // already use the injected beans.
        customChangesMessageGenerators = getCustomChangesMessageGenerators();
    }

    public String getCardChangesMessage(Card card, Locale locale) {
        StringBuilder messageSb = new StringBuilder();

        List<EntityLogItem> items = loadEntityLogItems(card);

        for (EntityLogItem item : items) {
            String change = getEntityLogChangesMessage(item, locale);
            messageSb.append(change);
            messageSb.append("<br/>");
        }

        // This removes the trailing separator, because 5 is the length of "<br/>". Items giving
        // "A" and "B" leave "A<br/>B<br/>", which ends as "A<br/>B". With no items the builder
        // stays empty, nothing is deleted and an empty string is returned.
        if (messageSb.length() > 0) {
            messageSb.delete(messageSb.length()-5, messageSb.length());
        }

        return messageSb.toString();
    }

    protected List<EntityLogItem> loadEntityLogItems(Card card) {
        // The window reaches 7 seconds either side of now, so only changes the current user logged
        // just now are picked up. At 12:00:10 it spans 12:00:03 to 12:00:17.
        Date ts = timeSource.currentTimestamp();
        return thesisEntityLogWorker.loadItems(
                (Entity) card,
                userSessionSource.getUserSession().getUser(),
                DateUtils.addSeconds(ts, -7),
                DateUtils.addSeconds(ts, 7));
    }

    public String getEntityLogChangesMessage(EntityLogItem item, Locale locale) {
        StringBuilder messageSb = new StringBuilder();

        // The entity is loaded so that custom generators can test and use it. It is final because
        // the anonymous predicate captures it.
        final Entity entity = loadEntity(item);

        ChangesMessageGenerator customGenerator = null;
        if (CollectionUtils.isNotEmpty(customChangesMessageGenerators)) {
            // tryFind yields the first generator, in collection order, whose isApplicableTo
            // returns true; orNull turns "none found" into null.
            customGenerator = Iterables.tryFind(customChangesMessageGenerators,
                    new Predicate<ChangesMessageGenerator>() {
                        @Override
                        public boolean apply(ChangesMessageGenerator generator) {
                            return generator.isApplicableTo(entity);
                        }
                    }).orNull();
        }

        if (customGenerator != null) {
            messageSb.append(customGenerator.getChangesMessage(item, entity, locale));
        } else {
            String msg = "";
            // If the type matches none of these cases, msg stays an empty key.
            switch (item.getType()) {
                case CREATE: {
                    msg = "createMsg";
                    break;
                }
                case DELETE: {
                    msg = "deleteMsg";
                    break;
                }
                case MODIFY: {
                    msg = "changeMsg";
                    break;
                }
            }

            String entityName = classNameFormatter.format(item.getEntity(), locale);
            // The localized text serves as a format pattern with the entity's display name as its
            // argument, and is wrapped in a bold heading.
            messageSb.append("<b>")
                    .append(String.format(messages.getMessage(getClass(), msg, locale), entityName))
                    .append("</b><br>");

            MetaClass metaClass = metadata.getSession().getClassNN(item.getEntity());
            // Logged date values are parsed with this fixed pattern before being re-rendered for
            // the locale.
            SimpleDateFormat stdFormatter = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            for (EntityLogAttr attr : getEntityLogItemAttributes(item)) {
                messageSb.append(" - ")
                        .append(getLocalizeAttrDisplayName(attr, metaClass, locale))
                        .append(": ");
                // Any exception in this block, such as a value that does not match the fixed
                // pattern, falls back to the generic attribute formatter, so one bad value does
                // not abort the whole message.
                try {
                    MetaPropertyPath propertyPath = metaClass.getPropertyPath(attr.getName());
                    // Only Date-typed properties are reformatted: a value stored as dd/MM/yyyy
                    // HH:mm is parsed and printed again with the date or date-time pattern chosen
                    // by getDateFormatString.
                    if (propertyPath != null && propertyPath.getMetaProperty().getJavaType().equals(Date.class)) {
                        SimpleDateFormat resultFormat = new SimpleDateFormat(getDateFormatString(propertyPath, locale));
                        messageSb.append(resultFormat.format(stdFormatter.parse(attr.getValue()))).append("<br>");
                    } else {
                        messageSb.append(entityLogAttrFormatter.format(attr, locale)).append("<br>");
                    }
                } catch (Exception ex) {
                    messageSb.append(entityLogAttrFormatter.format(attr, locale)).append("<br>");
                }
            }
        }

        return messageSb.toString();
    }

    protected Entity loadEntity(EntityLogItem item) {
        // Only the minimal view is loaded, by the logged object id.
        MetaClass metaClass = metadata.getSession().getClassNN(item.getEntity());
        return dataService.load(new LoadContext(metaClass)
                .setView(View.MINIMAL).setId(item.getObjectEntityId()));
    }

    /**
     * Attributes with null values are dropped. Blank values are kept only for MODIFY items: a
     * CREATE item's attribute with "" is skipped, while a MODIFY item's attribute with "" is
     * listed.
     */
    protected List<EntityLogAttr> getEntityLogItemAttributes(EntityLogItem item) {
        List<EntityLogAttr> entityLogAttrs = new ArrayList<>();
        for (EntityLogAttr logAttr : item.getAttributes()) {
            if (logAttr.getValue() == null) {
                continue;
            }

            if (item.getType().equals(EntityLogItem.Type.MODIFY) ||
                    StringUtils.isNotBlank(logAttr.getValue())) {
                entityLogAttrs.add(logAttr);
            }
        }

        return entityLogAttrs;
    }

    protected String getDateFormatString(MetaPropertyPath propertyPath, Locale locale) {
        FormatStrings formatStrings = Datatypes.getFormatStringsNN(locale);
        // The property's "temporal" annotation chooses the pattern. DATE gives the date-only
        // format; anything else, including no annotation, gives the date-time format.
        TemporalType tt = (TemporalType) propertyPath.getMetaProperty().getAnnotations().get("temporal");
        if (tt == TemporalType.DATE)
            return formatStrings.getDateFormat();
        else
            return formatStrings.getDateTimeFormat();
    }

    protected String getLocalizeAttrDisplayName(EntityLogAttr attr, MetaClass metaClass, Locale locale) {
        // Without a meta class, the raw attribute name is shown.
        if (metaClass != null) {
            return getPropertyCaption(metaClass, attr.getName(), locale);
        } else {
            return attr.getName();
        }
    }

    protected String getPropertyCaption(MetaClass metaClass, String propertyName, Locale locale) {
        // When getOriginalClass returns a class, captions are looked up against it instead of the
        // meta class's own Java class.
        Class originalClass = extendedEntities.getOriginalClass(metaClass);
        Class<?> ownClass = originalClass != null ? originalClass : metaClass.getJavaClass();
        String className = ownClass.getName();
        // The key is the simple class name plus the property, so class a.b.Task with property
        // "name" gives "Task.name".
        int i = className.lastIndexOf('.');
        if (i > -1)
            className = className.substring(i + 1);
        String key = className + "." + propertyName;
        String message = messages.getMessage(ownClass, key, locale);
        // A result equal to the key is taken as "not found", and the lookup falls through to the
        // class that declares the property.
        if (!message.equals(key))
            return message;

        MetaPropertyPath propertyPath = metaClass.getPropertyPath(propertyName);
        if (propertyPath != null) {
            return getPropertyCaption(propertyPath.getMetaProperty(), locale);
        } else {
            // If no property path resolves, the unmatched key itself is returned as the caption.
            return message;
        }
    }

    protected String getPropertyCaption(MetaProperty property, Locale locale) {
        Class<?> declaringClass = property.getDeclaringClass();
        // A property without a declaring class is shown by its plain name.
        if (declaringClass == null)
            return property.getName();
        String className = declaringClass.getName();
        int i = className.lastIndexOf('.');
        if (i > -1)
            className = className.substring(i + 1);
        return messages.getMessage(declaringClass, className + "." + property.getName(), locale);
    }

    /**
     * This returns an empty list, so only the default layout is used unless a subclass overrides
     * it.
     */
    protected Collection<ChangesMessageGenerator> getCustomChangesMessageGenerators() {
        return new ArrayList<>();
    }

    /**
     * This is a per-entity message builder. isApplicableTo selects it, and getChangesMessage then
     * supplies the whole message for the item in place of the default layout.
     */
    public interface ChangesMessageGenerator {
        boolean isApplicableTo(Entity entity);

        String getChangesMessage(EntityLogItem item, Entity entity, Locale locale);
    }
}

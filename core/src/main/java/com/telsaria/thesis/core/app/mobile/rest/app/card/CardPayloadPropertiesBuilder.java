/*
 * Converts a card's attributes into typed value DTOs for the mobile REST client, and parses values
 * sent back as JSON into entity attribute values. createCardProperties fetches the property list
 * and filters it by the card's kind. It then reads each attribute and converts it through
 * createCardPropertyValue, which splits collections and dispatches each element by entity, enum or
 * datatype type. Entity values recurse into their related properties. parseCardPropertyValue is
 * the reverse path, chosen by the meta-property's range. Both directions share the per-thread date
 * format, so dates are written and read with the same configured pattern.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.Enumeration;
import com.telsaria.chile.core.datatypes.impl.BooleanDatatype;
import com.telsaria.chile.core.datatypes.impl.DateDatatype;
import com.telsaria.chile.core.datatypes.impl.DateTimeDatatype;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.chile.core.datatypes.impl.NumberDatatype;
import com.telsaria.chile.core.model.Instance;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EntityPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.EnumPropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.type.PropertyType;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.BooleanPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CollectionPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.EntityPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.FormattedNumberPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.StringPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardPropertyParseException;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.enums.MobileClientPropertyCardinality;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.workflow.core.entity.Card;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(CardPayloadPropertiesBuilder.NAME)
public class CardPayloadPropertiesBuilder {

    public static final String NAME = "thesis_cardPayloadPropertiesBuilder";
    /**
     * Prefix and suffix wrap an avatar id. For an employee without an avatar, the description
     * starts with "<rowIcon><avatar></avatar></rowIcon>".
     */
    public static final String EMPLOYEE_AVATAR_PREFIX = "<rowIcon><avatar>";
    public static final String EMPLOYEE_AVATAR_SUFFIX = "</avatar></rowIcon>";

    @Inject
    protected Scripting scripting;

    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;

    @Inject
    protected MobileRestAPIConfig config;

    @Inject
    protected Persistence persistence;

    @Inject
    protected Messages messages;

    @Inject
    protected MetadataTools metadataTools;

    protected ThreadLocal<SimpleDateFormat> dateFormat;

    protected Log log = LogFactory.getLog(CardPayloadPropertiesBuilder.class);

    @PostConstruct
    public void init() {
        // SimpleDateFormat is not thread-safe, so each thread that calls the bean gets its own
        // instance of the format configured at start.
        String datePattern = config.getDateFormat();
        dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(datePattern));
    }

    /**
     * Returns the manager's list with views and values filled in. The empty list is returned only
     * when the metadata is null.
     */
    public List<CardProperty> createCardProperties(Card card, CardMobileClientMetadata mobileClientMetadata) {
        List<CardProperty> result = Lists.newArrayList();
        if (mobileClientMetadata == null) {
            log.warn("Card mobile client metadata is not found for card " + card);
            return result;
        }
        List<CardProperty> metadataProperties = mobileClientMetadataManager.getCardPropertiesAvailableToUnload(mobileClientMetadata.getEntityName());
        processProperties(card, metadataProperties, mobileClientMetadata);
        return metadataProperties;
    }

    protected void processProperties(final Card card, List<CardProperty> properties, CardMobileClientMetadata mobileClientMetadata) {
        FieldInfoContainer cardKind = getCardKind(card);
        // Collects the names of the properties that the card kind lists for this entity.
        final Set<String> propertiesVisibleByCardKind = Sets.newHashSet();
        if (cardKind != null) {
            List<CardProperty> cardKindProperties = mobileClientMetadataManager.getCardKindProperties(cardKind, mobileClientMetadata.getEntityName());
            for (CardProperty cardKindProperty : cardKindProperties) {
                propertiesVisibleByCardKind.add(cardKindProperty.getProperty());
            }
        }
        // Filters only when the kind lists at least one property. If the kind lists "number" and
        // "date", every other property is removed from the list in place. A card without a kind
        // keeps all of its properties.
        if (CollectionUtils.isNotEmpty(propertiesVisibleByCardKind)) {
            Iterables.removeIf(properties, new Predicate<CardProperty>() {
                @Override
                public boolean apply(CardProperty input) {
                    return !propertiesVisibleByCardKind.contains(input.getProperty());
                }
            });
        }

        for (CardProperty property : properties) {
            property.setView(CardProperty.CARD_VIEW);
            // A failure while reading is logged, and the value becomes an empty string instead of
            // stopping the card.
            Object value = getEntityPropertyValue(card, property);
            property.setValue(createCardPropertyValue(value, property));
        }
    }

    /**
     * Only Doc and Task supply a kind; for any other card the result is null and nothing is
     * filtered.
     */
    protected FieldInfoContainer getCardKind(Card card) {
        if (card instanceof Doc) {
            return ((Doc) card).getDocKind();
        } else if (card instanceof Task) {
            return ((Task) card).getTaskType();
        }
        return null;
    }

    /**
     * A null value yields null. For MANY cardinality the value must be Iterable, and each element
     * is converted on its own, so a null element yields a null entry.
     */
    public CardPropertyValue createCardPropertyValue(Object value, CardProperty cardProperty) {
        if (value == null) {
            return null;
        }
        if (cardProperty.getCardinality() == MobileClientPropertyCardinality.MANY) {
            if (!(value instanceof Iterable)) {
                throw new IllegalArgumentException(String.format("Can not process value %s as collection property", value));
            }

            CollectionPropertyValue cardPropertyValue = new CollectionPropertyValue();
            for (Object collectionValue : ((Iterable) value)) {
                cardPropertyValue.getElements().add(getSingleCardPropertyValue(cardProperty, collectionValue));
            }

            return cardPropertyValue;
        } else {
            return getSingleCardPropertyValue(cardProperty, value);
        }
    }

    protected Object getEntityPropertyValue(Instance entity, CardProperty property) {
        try {
            // Reads the value through the property path stored in the CardProperty.
            return entity.getValueEx(property.getProperty());
        } catch (Exception e) {
            log.error("Exception during property value calculating " + ExceptionUtils.getStackTrace(e));
            return "";
        }
    }

    protected CardPropertyValue getSingleCardPropertyValue(CardProperty cardProperty, Object value) {
        PropertyType type = cardProperty.getType();
        // The value is cast to Instance, so an entity-typed property must hold an entity or null.
        if (type instanceof EntityPropertyType) {
            return getEntityCardPropertyValue((Instance) value, cardProperty);
        } else if (type instanceof EnumPropertyType) {
            if (value == null) {
                return null;
            }
            // An EnumClass is sent as its id in text form, and a plain Java enum as its constant
            // name.
            return new StringPropertyValue(value instanceof EnumClass ? ((EnumClass) value).getId().toString() : ((Enum) value).name());
        } else {
            return getDataTypePropertyValue(value, type.getName());
        }
    }

    protected CardPropertyValue getDataTypePropertyValue(Object value, String dataTypeName) {
        Datatype datatype;
        try {
            // An unknown datatype name is treated as no datatype, and the value is sent as its
            // toString.
            datatype = Datatypes.get(dataTypeName);
        } catch (Exception ignored) {
            datatype = null;
        }
        if (datatype instanceof NumberDatatype) {
            return new FormattedNumberPropertyValue(datatype.format(value));
        } else if (datatype instanceof BooleanDatatype) {
            return new BooleanPropertyValue((Boolean) value);
        } else if (datatype instanceof DateDatatype || datatype instanceof DateTimeDatatype) {
            // Date and date-time values use the configured pattern, not the datatype's own format.
            return new StringPropertyValue(dateFormat.get().format(value));
        } else {
            return new StringPropertyValue(datatype == null ? value.toString() : datatype.format(value));
        }
    }

    protected CardPropertyValue getEntityCardPropertyValue(Instance entity, CardProperty property) {
        if (entity == null) {
            return null;
        }
        EntityPropertyValue value = new EntityPropertyValue();
        // The entity id is sent as a string so that the client can refer back to it.
        value.setEntityId(((Entity) entity).getId().toString());
        value.setDescription(getEntityDescription(entity, property));
        value.setTitle(metadataTools.getInstanceName(entity));
        // A LinkedHashMap keeps related values in the order the related properties are listed.
        Map<String, CardPropertyValue> relatedPropertyValues = Maps.newLinkedHashMap();
        value.setRelatedPropertyValues(relatedPropertyValues);

        List<CardProperty> compositionProperties = property.getRelatedProperties();
        if (CollectionUtils.isNotEmpty(compositionProperties)) {
            for (CardProperty compositionProperty : compositionProperties) {
                Object compositionPropertyValue = getEntityPropertyValue(entity, compositionProperty);
                // Recursion through createCardPropertyValue lets a related property be an entity
                // or a collection with its own related properties.
                relatedPropertyValues.put(compositionProperty.getProperty(), createCardPropertyValue(compositionPropertyValue, compositionProperty));
            }
        }
        return value;
    }

    protected String getEntityDescription(Instance entity, CardProperty property) {
        // The script sees the entity under the name "entity", and its result is used as is,
        // without the avatar prefix. If the script throws or its result is not a String, the
        // instance name with the avatar prefix is used instead.
        if (StringUtils.isNotBlank(property.getDescriptionScript())) {
            try {
                Map<String, Object> scriptParams = Maps.newHashMap();
                scriptParams.put("entity", entity);
                return (String) scripting.evaluateGroovy(property.getDescriptionScript(), scriptParams);
            } catch (Exception e) {
                log.error("Error while executing description script", e);
            }
        }

        return addEmployeeAvatarToDescription(entity, metadataTools.getInstanceName(entity));
    }

    protected String addEmployeeAvatarToDescription(Instance entity, String description) {
        String avatarPrefix = "";
        // A user's avatar comes from its first employee. Users and employees always get the tags,
        // even when there is no avatar id; any other entity gets only the trimmed description.
        if (entity instanceof TsUser) {
            Employee employee = getEmployee((TsUser) entity);
            avatarPrefix = getAvatarPrefix(getAvatarId(employee));
        } else if (entity instanceof Employee) {
            avatarPrefix = getAvatarPrefix(getAvatarId((Employee) entity));
        }
        return avatarPrefix + StringUtils.trimToEmpty(description);
    }

    protected Employee getEmployee(TsUser user) {
        // The employees collection is read only when the helper reports it accessible; otherwise
        // there is no employee and the avatar tag is empty.
        if (TsPersistenceHelper.isPropertyAccessible(user, "employees") && CollectionUtils.isNotEmpty(user.getEmployees())) {
            return Iterables.getFirst(user.getEmployees(), null);
        }

        return null;
    }

    protected String getAvatarId(Employee employee) {
        if (employee != null && TsPersistenceHelper.isPropertyAccessible(employee, "mobileAvatar")) {
            // The avatar id is read only when the helper reports mobileAvatar accessible; a
            // missing avatar gives null, which getAvatarPrefix turns into empty.
            return employee.getMobileAvatar() == null ? null : employee.getMobileAvatar().getId().toString();
        } else {
            return null;
        }
    }

    protected String getAvatarPrefix(String avatarId) {
        return  EMPLOYEE_AVATAR_PREFIX + StringUtils.trimToEmpty(avatarId) + EMPLOYEE_AVATAR_SUFFIX;
    }

    /**
     * A null input yields null. Any exception from the branches below, including a cast failure
     * from a JSON value of the wrong type, becomes a CardPropertyParseException with status 400
     * and a localized message naming the property.
     */
    public Object parseCardPropertyValue(MetaProperty metaProperty, Object valueFromJson, boolean loadReferenceValue) {
        if (valueFromJson == null) {
            return null;
        }
        try {
            if (metaProperty.getRange().isClass()) {
                return loadReferencePropertyValue(metaProperty, valueFromJson, loadReferenceValue);
            } else if (metaProperty.getRange().isEnum()) {
                return parseEnumPropertyValue(metaProperty, valueFromJson);
            } else {
                return parseDataTypePropertyValue(metaProperty, valueFromJson);
            }
        } catch (Exception e) {
            // 400 - bad request
            throw new CardPropertyParseException(messages.formatMessage(CardPayloadPropertiesBuilder.class, "CardPropertyParsing.wrongFormat", metaProperty.getName()), 400);
        }
    }


    protected Object loadReferencePropertyValue(MetaProperty metaProperty, Object value, boolean loadReferenceValue) {
        // The JSON value must be a UUID string. Without loadReferenceValue, only the UUID is
        // returned and there is no database access.
        final UUID refId = UUID.fromString((String) value);
        if (!loadReferenceValue) {
            return refId;
        }
        final Class refEntityClass = metaProperty.getRange().asClass().getJavaClass();

        // Loads the referenced entity by id inside a transaction and returns whatever the lookup
        // returns.
        return persistence.getTransaction().execute(new Transaction.Callable<Entity>() {
            @Override
            public Entity call(EntityManager em) {
                return (Entity) persistence.getEntityManager().find(refEntityClass, refId);
            }
        });
    }

    protected Object parseDataTypePropertyValue(MetaProperty metaProperty, Object value) throws ParseException {
        Datatype dataType = metaProperty.getRange().asDatatype();
        // Only numeric datatypes backed by BigDecimal go through parseBigDecimal. Other numeric
        // datatypes are parsed only when they arrive as strings.
        if ((dataType instanceof NumberDatatype) && BigDecimal.class.equals(dataType.getJavaClass())) {
            value = parseBigDecimal(value);
        } else if (dataType instanceof DateDatatype || dataType instanceof DateTimeDatatype) {
            // A blank date string is turned into null, not a parse error.
            value = StringUtils.isNotBlank((String) value) ? dateFormat.get().parse((String) value) : null;
        } else if (value instanceof String && dataType != null &&
                !(dataType instanceof BooleanDatatype)) {
            // Values that are not strings, values with no datatype, and booleans are returned as
            // they came from JSON.
            value = dataType.parse((String) value);
        }
        return value;
    }

    protected BigDecimal parseBigDecimal(Object value) {
        // JSON numbers arrive as Long, Integer or Double. BigDecimal.valueOf turns the double 12.5
        // into the decimal 12.5, and any other type fails the cast and surfaces as a 400.
        if (value instanceof Long) {
            return new BigDecimal((Long) value);
        } else if (value instanceof Integer) {
            return new BigDecimal((Integer) value);
        } else {
            return BigDecimal.valueOf((Double) value);
        }
    }

    protected Object parseEnumPropertyValue(MetaProperty metaProperty, Object value) throws ParseException {
        Enumeration enumeration = metaProperty.getRange().asEnumeration();
        // The value must be a string that the enumeration can parse; anything else surfaces as a
        // 400.
        return enumeration.parse((String) value);
    }
}

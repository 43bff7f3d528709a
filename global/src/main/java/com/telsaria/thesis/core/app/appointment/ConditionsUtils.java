/*
 * Evaluates appointment conditions against entity property values. conditionSatisfied finds the
 * appointment type's entity meta class and resolves the condition's property path on it with
 * resolvePropertyPath. It then takes the Java type of the final property and dispatches on the
 * operation to checkEquals, checkGreater, checkLess, checkInList or the UUID set builders. Each
 * helper parses the stored condition string into that type before comparing: numbers go through
 * parseDouble, dates through createDateForProperty, and list and collection values are split with
 * the configured in-list delimiter. The static config is read once at class load and shared by
 * every call.
 */
package com.telsaria.thesis.core.app.appointment;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.entity.appointment.ConditionValue;
import com.telsaria.thesis.core.enums.Operation;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.persistence.TemporalType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConditionsUtils {

    private static Log log = LogFactory.getLog(ConditionsUtils.class);

    /**
     * Obtained through AppBeans during class initialisation, so the bean container must already be
     * running when this class is first touched; its getters are then called anew each time a
     * delimiter or date format is needed.
     */
    private static AppointmentConfig config = AppBeans.get(Configuration.class).getConfig(AppointmentConfig.class);

    /**
     * Returns java class for condition property object (from entity)
     * @param condition condition
     */
    public static Class getJavaClassForPropertyInCondition(Condition condition) {
        String entityName = condition.getAppointmentType().getEntityName();
        // Only the first space-separated token of the entity name is used as the meta class name,
        // so "a b" looks up "a".
        MetaClass entityMetaClass = AppBeans.get(Metadata.class).getClassNN(entityName.split(" ")[0]);
        String propertyToString = condition.getProperty();
        MetaPropertyPath mpp = resolvePropertyPath(entityMetaClass, propertyToString);
        // Returns the range class of the path's final property, or null when resolvePropertyPath
        // yields null.
        return mpp == null ? null : mpp.getRangeJavaClass();
    }

    public static MetaPropertyPath resolvePropertyPath(MetaClass metaClass, String path) {
        // Whether the whole path is a dynamic attribute decides the route. Such a path is resolved
        // here, in one step for a single segment or segment by segment below; every other path
        // goes to MetadataTools.resolveMetaPropertyPath.
        if (DynamicAttributesUtils.isDynamicAttribute(path)) {
            String[] paths = path.split("\\.");
            if (paths.length == 1) {
                return DynamicAttributesUtils.getMetaPropertyPath(metaClass, path);
            }
            // resolve the path segment by segment, so that dynamic attributes are supported at any level
            MetaProperty[] mpp = new MetaProperty[paths.length];
            MetaClass currentMetaClass = metaClass;
            for (int i = 0; i < paths.length; i++) {
                String mpName = paths[i];
                MetaProperty mp;
                if (DynamicAttributesUtils.isDynamicAttribute(mpName)) {
                    MetaPropertyPath dynamicPath = DynamicAttributesUtils.getMetaPropertyPath(currentMetaClass, mpName);
                    mp = dynamicPath.getMetaProperty();
                } else {
                    mp = currentMetaClass.getProperty(mpName);
                }
                mpp[i] = mp;
                // Each segment except the last must be a reference, because the next segment is
                // looked up on this range class; after a datatype segment currentMetaClass is null
                // and a following segment cannot be resolved.
                currentMetaClass = mp.getRange().isClass() ? mp.getRange().asClass() : null;
            }
            // The path is rooted at the meta class passed in, not at the last class visited.
            return new MetaPropertyPath(metaClass, mpp);
        } else {
            return AppBeans.get(MetadataTools.class).resolveMetaPropertyPath(metaClass, path);
        }
    }

    /**
     * Builds a display caption by joining each segment's caption with dots, so a two-segment path
     * gives "captionA.captionB"; a null path gives an empty string.
     */
    public static String resolveCaption(MetaPropertyPath propertyPath) {
        MessageTools messageTools = AppBeans.get(MessageTools.class);
        if (propertyPath == null)
            return "";
        MetaProperty[] metaProperties = propertyPath.getMetaProperties();
        StringBuilder sb = new StringBuilder();
        List<String> metaPropertyNames = new ArrayList<>();
        for (int i = 0; i < metaProperties.length; i++) {
            MetaProperty metaProperty = metaProperties[i];
            metaPropertyNames.add(metaProperty.getName());
            // Dynamic attribute segments show the category attribute's name, and ordinary segments
            // show the localized caption that MessageTools gives for the declaring class and
            // property name.
            if (DynamicAttributesUtils.isDynamicAttribute(metaProperty)) {
                CategoryAttribute attr = DynamicAttributesUtils.getCategoryAttribute(metaProperty);
                sb.append(attr.getName());
            } else {
                sb.append(messageTools.getPropertyCaption(metaProperty.getDomain(), metaProperty.getName()));
            }
            if (i < metaProperties.length - 1)
                sb.append(".");
        }
        return sb.toString();
    }

    /**
     * Returns TRUE - if appointment satisfies condition, else - FALSE.
     * @param cardValue    entity property value
     * @param conditionValue condition value
     */
    public static boolean conditionSatisfied (Object cardValue,
                                            ConditionValue conditionValue) {
        Condition condition = conditionValue.getCondition();
        Operation operation = condition.getOperation();
        MetaClass metaClass = AppBeans.get(Metadata.class).getClassNN(conditionValue.getAppointment().getAppointmentType().getEntityName().split(" ")[0]);
        MetaPropertyPath metaPropertyPath = resolvePropertyPath(metaClass, condition.getProperty());
        MetaProperty metaProperty = metaPropertyPath == null ? null : metaPropertyPath.getMetaProperty();
        String property = condition.getProperty();
        // The final property's Java type drives the type branch in every helper; the COLLECTION_*
        // cases do not use it.
        Class propertyClass = getConditionPropertyDataType(metaClass, property);
        String condValue = conditionValue.getValue();
        // A blank condition value places no restriction, so it is satisfied before the card value
        // is looked at, even when the card value is null.
        if (StringUtils.isBlank(condValue)) {
            return true;
        }
        if (StringUtils.isNotBlank(condValue)) {
            // Lowercasing both sides, and trimming a card string, makes string, enum and UUID
            // comparisons ignore case; the condition text itself is not trimmed.
            condValue = condValue.toLowerCase();
        }
        cardValue = cardValue instanceof String ? ((String) cardValue).toLowerCase().trim() : cardValue;

        // A null card value fails every operation, including NOT_EQUALS and NOT_IN_LIST.
        if (cardValue == null) {
            return false;
        }
        try {
            // Negated operations invert the helper result inside the try block, so a parse or cast
            // exception leaves them false. A helper that logs an unsupported type and returns
            // false makes them true. GREATER_EQUALS is computed as not-less, and LESS_EQUALS as
            // not-greater.
            switch (operation) {
                case EQUALS: return checkEquals(propertyClass, metaProperty, condValue, cardValue);
                case NOT_EQUALS: return !checkEquals(propertyClass, metaProperty, condValue, cardValue);
                case CONTAINS:
                    if (String.class.equals(propertyClass)) {
                        String conditionString = condValue;
                        String cardString = (String) cardValue;
                        // Substring match on lowercased values: card "Main Office" contains
                        // condition "office".
                        return cardString.contains(conditionString);
                    } else {
                        log.error("Illegal data type : " + propertyClass);
                        return false;
                    }
                case GREATER: return checkGreater(propertyClass, metaProperty, condValue, cardValue);
                case GREATER_EQUALS: return !checkLess(propertyClass, metaProperty, condValue, cardValue);
                case LESS: return checkLess(propertyClass, metaProperty, condValue, cardValue);
                case LESS_EQUALS: return !checkGreater(propertyClass, metaProperty, condValue, cardValue);
                case IN_LIST: return checkInList(propertyClass, condValue, cardValue);
                case NOT_IN_LIST: return !checkInList(propertyClass, condValue, cardValue);
                // Collection operations compare sets of entity ids, so order and duplicates do not
                // matter: card ids {a, b} equal the condition "b<delimiter>a".
                case COLLECTION_EQUALS: {
                        Set<UUID> cardValuesCollection = generateUUIDsSetFromCardCollectionPropertyValue(cardValue);
                        Set<UUID> conditionValueCollections = generateUUIDsSetFromConditionCollectionValue(condValue);
                        return cardValuesCollection.equals(conditionValueCollections);
                }
                case COLLECTION_NOT_EQUALS: {
                    Set<UUID> cardValuesCollection = generateUUIDsSetFromCardCollectionPropertyValue(cardValue);
                    Set<UUID> conditionValueCollections = generateUUIDsSetFromConditionCollectionValue(condValue);
                    return !cardValuesCollection.equals(conditionValueCollections);
                }
                case COLLECTION_CONTAINS_ALL: {
                    Set<UUID> cardValuesCollection = generateUUIDsSetFromCardCollectionPropertyValue(cardValue);
                    Set<UUID> conditionValueCollections = generateUUIDsSetFromConditionCollectionValue(condValue);
                    return cardValuesCollection.containsAll(conditionValueCollections);
                }
                case COLLECTION_CONTAINS_ONE: {
                    Set<UUID> cardValuesCollection = generateUUIDsSetFromCardCollectionPropertyValue(cardValue);
                    Set<UUID> conditionValueCollections = generateUUIDsSetFromConditionCollectionValue(condValue);
                    // Satisfied when the two id sets share at least one id.
                    return !Collections.disjoint(cardValuesCollection, conditionValueCollections);
                }
                default: return false;
            }
        } catch (Exception ex) {
            log.error("Error while trying to check appointment conditions. Possible incorrect data types.");
            log.error(ex.getMessage());
            return false;
        }
    }
    
    private static Class getConditionPropertyDataType(MetaClass clazz, String property) {
        MetaPropertyPath mpp = resolvePropertyPath(clazz, property);
        // Uses the Java type of the path's last property, unlike
        // getJavaClassForPropertyInCondition, which uses the range class.
        return mpp == null ? null : mpp.getMetaProperty().getJavaType();
    }

    /**
     * Types are tried in the order below. The Date branch also accepts Date subclasses, whereas
     * checkGreater and checkLess require exactly Date. An unsupported type is logged and returns
     * false.
     */
    private static boolean checkEquals(Class propertyClass, MetaProperty metaProperty, String condValue, Object cardValue) throws ParseException {
        if (Integer.class.equals(propertyClass)) {
            Integer conditionInt = Integer.parseInt(condValue);
            Integer appointedInt = (Integer) cardValue;
            return appointedInt.compareTo(conditionInt) == 0;
        } else if (Double.class.equals(propertyClass)) {
            Double condDouble = parseDouble(condValue);
            Double appointedDouble = (Double) cardValue;
            return appointedDouble.compareTo(condDouble) == 0;
        } else if (Date.class.isAssignableFrom(propertyClass)) {
            Date condDate = createDateForProperty(metaProperty, condValue);
            Date appointedDate = (Date) cardValue;
            return appointedDate.equals(condDate);
        } else if (BigDecimal.class.equals(propertyClass)) {
            // The condition goes through parseDouble and BigDecimal.valueOf, and compareTo ignores
            // scale, so a card value of 10.50 equals the condition "10.5".
            BigDecimal condBigDecimal = BigDecimal.valueOf(parseDouble(condValue));
            BigDecimal appointedBigDecimal = (BigDecimal) cardValue;
            return appointedBigDecimal.compareTo(condBigDecimal) == 0;
        } else if (Boolean.class.equals(propertyClass)) {
            // Boolean.parseBoolean gives true only for "true" in any case, so every other text
            // compares as false.
            Boolean condBoolean = Boolean.parseBoolean(condValue);
            Boolean appointedBoolean = (Boolean) cardValue;
            return condBoolean.compareTo(appointedBoolean) == 0;
        } else if (String.class.equals(propertyClass)) {
            String condString = condValue;
            String appointedString = (String) cardValue;
            return condString.equals(appointedString);
        } else if (propertyClass.isEnum()) {
            // An enum matches when its toString, lowercased, equals the condition text.
            String enumValue = cardValue.toString().toLowerCase();
            return enumValue.equals(condValue);
        } else if (Entity.class.isAssignableFrom(propertyClass)) {
            try {
                // The condition holds the referenced entity's UUID. Unparsable text is logged and
                // gives false here rather than reaching the handler in conditionSatisfied.
                UUID condId = UUID.fromString(condValue);
                UUID cardValueId = (UUID) ((Entity) cardValue).getId();
                return condId.equals(cardValueId);
            } catch(IllegalArgumentException e) {
                log.error("Can not parse entity id from condition value: " + condValue);
                return false;
            }
        } else {
            log.error("Illegal data type : " + propertyClass);
            return false;
        }
    }

    /**
     * Accepts '.' or ',' as the decimal separator and spaces as grouping, and the whole string
     * must be consumed. "1 234.5" gives 1234.5 on the first pass. "12,5" stops at the comma, fails
     * the length check and is reparsed to 12.5. If neither pass consumes everything, a
     * RuntimeException is thrown.
     */
    protected static double parseDouble(String condValue) {
        // tries '.' as the decimal separator first, then ','
        DecimalFormat df = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        symbols.setGroupingSeparator(' ');
        ParsePosition parsePosition = new ParsePosition(0);

        df.setDecimalFormatSymbols(symbols);

        Number result;
        try {
            result = df.parse(condValue, parsePosition);
            // Parsing with a ParsePosition does not throw on trailing text, so the end index is
            // compared with the length to reject partial parses such as "12abc".
            if (parsePosition.getIndex() != condValue.length())
                throw new ParseException(String.format("Unable to fully parse condition value: %s", condValue), parsePosition.getIndex());
        } catch (ParseException e) {
            symbols.setDecimalSeparator(',');
            df.setDecimalFormatSymbols(symbols);
            // The position must return to the start before the second attempt, or that parse would
            // begin where the first stopped.
            parsePosition.setIndex(0);
            try {
                result = df.parse(condValue, parsePosition);
                if (parsePosition.getIndex() != condValue.length())
                    throw new ParseException(String.format("Unable to fully parse condition value: %s", condValue), parsePosition.getIndex());
            } catch (ParseException parseException) {
                throw new RuntimeException(String.format("Error while parsing double condition value: %s", condValue));
            }
        }

        return result.doubleValue();
    }

    /**
     * Only Integer, Double, exactly Date and BigDecimal are ordered here; any other type is logged
     * and gives false.
     */
    private static boolean checkGreater(Class propertyClass, MetaProperty metaProperty, String condValue, Object cardValue) throws ParseException {
        if (Integer.class.equals(propertyClass)) {
            Integer conditionInt = Integer.parseInt(condValue);
            Integer appointedInt = (Integer) cardValue;
            return appointedInt > conditionInt;
        } else if (Double.class.equals(propertyClass)) {
            Double condDouble = parseDouble(condValue);
            Double appointedDouble = (Double) cardValue;
            return appointedDouble > condDouble;
        } else if (Date.class.equals(propertyClass)) {
            Date condDate = createDateForProperty(metaProperty, condValue);
            Date appointedDate = (Date) cardValue;
            // Date.after is strict, so an equal instant is not greater.
            return appointedDate.after(condDate);
        } else if (BigDecimal.class.equals(propertyClass)) {
            BigDecimal condBigDecimal = BigDecimal.valueOf(parseDouble(condValue));
            BigDecimal appointedBigDecimal = (BigDecimal) cardValue;
            return appointedBigDecimal.compareTo(condBigDecimal) > 0;
        } else {
            log.error("Illegal data type : " + propertyClass);
            return false;
        }
    }

    /**
     * Mirror of checkGreater with strict less-than; Date.before likewise rejects equal instants.
     */
    private static boolean checkLess(Class propertyClass, MetaProperty metaProperty, String condValue, Object cardValue) throws ParseException {
        if (Integer.class.equals(propertyClass)) {
            Integer conditionInt = Integer.parseInt(condValue);
            Integer appointedInt = (Integer) cardValue;
            return appointedInt < conditionInt;
        } else if (Double.class.equals(propertyClass)) {
            Double condDouble = parseDouble(condValue);
            Double appointedDouble = (Double) cardValue;
            return appointedDouble < condDouble;
        } else if (Date.class.equals(propertyClass)) {
            Date condDate = createDateForProperty(metaProperty, condValue);
                Date appointedDate = (Date) cardValue;
                return appointedDate.before(condDate);
            }
        else if (BigDecimal.class.equals(propertyClass)) {
            BigDecimal condBigDecimal = BigDecimal.valueOf(parseDouble(condValue));
            BigDecimal appointedBigDecimal = (BigDecimal) cardValue;
            return appointedBigDecimal.compareTo(condBigDecimal) < 0;
        } else {
            log.error("Illegal data type : " + propertyClass);
            return false;
        }
    }

    private static boolean checkInList(Class propertyClass, String condValue, Object cardValue) throws ParseException {
        // The configured delimiter is applied as a regular expression by String.split, and the
        // entries are not trimmed.
        String[] conditionValues = condValue.split(config.getInListConditionDelimiter());
        if (Integer.class.equals(propertyClass)) {
            Integer cardInt = (Integer) cardValue;
            for (String conditionValue : conditionValues) {
                // A non-integer entry throws NumberFormatException, which conditionSatisfied turns
                // into false even if a later entry would have matched.
                Integer i = Integer.valueOf(conditionValue);
                if (i.equals(cardInt)) {
                    return true;
                }
            }
        } else if (Double.class.equals(propertyClass)) {
            Double cardDouble = (Double) cardValue;
            // Doubles are compared as text, so the card value 5.0 becomes "5.0" and matches the
            // entry "5.0" but not "5".
            String cardString = String.valueOf(cardDouble);
            for (String conditionValue : conditionValues) {
                if (cardString.equals(conditionValue)) {
                    return true;
                }
            }
        } else if (Date.class.equals(propertyClass)) {
            Date cardDate = (Date) cardValue;
            for (String conditionValue : conditionValues) {
                // Entries are always parsed with the date format, whatever the property's temporal
                // type, and must equal the card instant exactly.
                if (cardDate.equals(new SimpleDateFormat(config.getDateFormat()).parse(conditionValue))) {
                    return true;
                }
            }
        } else if (BigDecimal.class.equals(propertyClass)) {
            BigDecimal cardDecimal = (BigDecimal) cardValue;
            for (String conditionValue : conditionValues) {
                // Each entry is parsed like a single numeric condition and compared ignoring
                // scale.
                BigDecimal bd = BigDecimal.valueOf(parseDouble(conditionValue));
                if (bd.compareTo(cardDecimal) == 0) {
                    return true;
                }
            }
        } else if (String.class.equals(propertyClass)) {
            String cardString = (String) cardValue;
            for (String conditionValue : conditionValues) {
                if (conditionValue.equals(cardString)) {
                    return true;
                }
            }
        } else if (propertyClass.isEnum()) {
            String enumName = cardValue.toString().toLowerCase();
            for (String conditionValue : conditionValues) {
                if (enumName.equals(conditionValue)) {
                    return true;
                }
            }
        } else if (Entity.class.isAssignableFrom(propertyClass)) {
            // Each entry must be a UUID; the first unparsable entry ends the scan with false.
            try {
                UUID cardValueId = (UUID) ((Entity) cardValue).getId();
                for (String conditionValue : conditionValues) {
                    UUID condId = UUID.fromString(conditionValue);
                    if (condId.equals(cardValueId)) {
                        return true;
                    }
                }
            } catch(IllegalArgumentException e) {
                log.error("Can not parse entity id from condition values: " + condValue);
                return false;
            }
        } else {
            log.error("Illegal data type : " + propertyClass);
        }
        return false;
    }

    /**
     * Collects the ids of a card collection of entities into a set. A null element contributes a
     * null id. Ids are cast to UUID, so an entity with another id type throws ClassCastException.
     * The HashSet constructor reads the transformed view once.
     */
    protected static Set<UUID> generateUUIDsSetFromCardCollectionPropertyValue(Object cardCollectionPropertyValue) {
        return new HashSet<>(Lists.transform(new ArrayList((Collection<? extends Entity>)cardCollectionPropertyValue),
                new Function<Entity, UUID>() {
                    @Nullable
                    @Override
                    public UUID apply(@Nullable Entity input) {
                        return input != null ? (UUID) input.getId() : null;
                    }
                }));
    }

    /**
     * Splits the condition with the configured delimiter and parses each part as a UUID. A part
     * that is not a UUID throws IllegalArgumentException, which conditionSatisfied turns into
     * false.
     */
    protected static Set<UUID> generateUUIDsSetFromConditionCollectionValue(String conditionCollectionValue) {
        List<String> conditionValuesList = Arrays.asList(conditionCollectionValue.split(config.getInListConditionDelimiter()));

        return new HashSet<>(Lists.transform(conditionValuesList,
                new Function<String, UUID>() {
                    @Nullable
                    @Override
                    public UUID apply(@Nullable String input) {
                        return input != null ? UUID.fromString(input) : null;
                    }
                }));
    }

    private static Date createDateForProperty(MetaProperty metaProperty, String condValue) throws ParseException {
        // The pattern comes from the property's "cuba.temporal" annotation: DATE uses the
        // configured date format, while any other temporal type, or no annotation, uses the
        // date-time format. A new SimpleDateFormat is built on each call.
        TemporalType temporalType = (TemporalType) metaProperty.getAnnotations().getOrDefault("cuba.temporal", TemporalType.TIMESTAMP);
        if (temporalType.equals(TemporalType.DATE)) {
            return new SimpleDateFormat(config.getDateFormat()).parse(condValue);
        } else {
            return new SimpleDateFormat(config.getDateTimeFormat()).parse(condValue);
        }
    }
}

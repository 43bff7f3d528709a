/*
 * Maps a meta property to the condition operations it allows, using a constant array per data
 * type. getAllowedOperations tests for a to-many reference first, then the property's Java type,
 * and returns a fixed-size list view over the matching array.
 */
package com.telsaria.thesis.core.app.appointment;

import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.enums.Operation;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class OperationsUtils {
    public static final Operation[] INTEGER_OPERATIONS = new Operation[]{
            Operation.EQUALS,
            Operation.GREATER,
            Operation.GREATER_EQUALS,
            Operation.LESS,
            Operation.LESS_EQUALS,
            Operation.NOT_EQUALS,
            Operation.IN_LIST,
            Operation.NOT_IN_LIST
    };

    /**
     * Double, date and BigDecimal operations are the very same array instance as
     * INTEGER_OPERATIONS, so changing an element of any of them changes all four.
     */
    public static final Operation[] DOUBLE_OPERATIONS = INTEGER_OPERATIONS;

    public static final Operation[] STRING_OPERATIONS = new Operation[]{
            Operation.EQUALS,
            Operation.NOT_EQUALS,
            Operation.CONTAINS,
            Operation.IN_LIST,
            Operation.NOT_IN_LIST
    };

    public static final Operation[] BOOLEAN_OPERATIONS = new Operation[]{
            Operation.EQUALS,
            Operation.NOT_EQUALS };

    public static final Operation[] DATE_OPERATIONS = INTEGER_OPERATIONS;

    public static final Operation[] UUID_OPERATIONS = new Operation[] {
            Operation.NOT_EQUALS,
            Operation.EQUALS
    };

    public static final Operation[] ENTITY_OPERATIONS = new Operation[] {
            Operation.NOT_EQUALS,
            Operation.EQUALS,
            Operation.IN_LIST,
            Operation.NOT_IN_LIST
    };

    public static final Operation[] ENTITY_COLLECTION_OPERATIONS = new Operation[] {
            Operation.COLLECTION_EQUALS,
            Operation.COLLECTION_NOT_EQUALS,
            Operation.COLLECTION_CONTAINS_ALL,
            Operation.COLLECTION_CONTAINS_ONE
    };

    public static final Operation[] BIG_DECIMAL_OPERATIONS = INTEGER_OPERATIONS;

    public static final Operation[] ENUM_OPERATIONS = new Operation[] {
            Operation.EQUALS,
            Operation.NOT_EQUALS,
            Operation.IN_LIST,
            Operation.NOT_IN_LIST
    };

    public static List<Operation> getAllowedOperations(MetaProperty metaProperty) {
        // The to-many reference test comes before the Java type checks so that entity collections
        // get only the COLLECTION_* operations.
        if (metaProperty.getRange().getCardinality().isMany() && metaProperty.getRange().isClass())
            return Arrays.asList(ENTITY_COLLECTION_OPERATIONS);
        Class clazz = metaProperty.getJavaType();
        // A single entity reference allows equality and list membership by id.
        if (Entity.class.isAssignableFrom(clazz)) {
            return Arrays.asList(ENTITY_OPERATIONS);
        } else if (clazz.equals(Integer.class)) {
            return Arrays.asList(INTEGER_OPERATIONS);
        } else if (clazz.equals(Double.class)) {
            return Arrays.asList(DOUBLE_OPERATIONS);
        } else if (clazz.equals(Boolean.class)) {
            return Arrays.asList(BOOLEAN_OPERATIONS);
        } else if (clazz.equals(String.class)) {
            return Arrays.asList(STRING_OPERATIONS);
        } else if (clazz.equals(Date.class) || clazz.equals(LocalDate.class)) {
            return Arrays.asList(DATE_OPERATIONS);
        } else if (clazz.equals(UUID.class)) {
            return Arrays.asList(UUID_OPERATIONS);
        } else if (clazz.equals(BigDecimal.class)) {
            return Arrays.asList(BIG_DECIMAL_OPERATIONS);
        } else if (clazz.isEnum()) {
            return Arrays.asList(ENUM_OPERATIONS);
        } else {
            // An unsupported type gets an empty, modifiable list, so no operation can be chosen
            // for it. The other branches return views backed by the shared arrays, and calling set
            // on them would change the constants.
            return new ArrayList<>();
        }
    }
}

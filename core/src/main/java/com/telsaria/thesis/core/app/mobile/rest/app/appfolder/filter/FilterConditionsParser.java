/*
 * Turns a saved filter's XML tree into JPQL join and where fragments plus bound parameter values.
 * The root's first child is walked recursively: each "c" element becomes one parenthesised
 * condition whose ":name" placeholders are replaced by parameter references with parsed values,
 * while "and"/"or" elements collect their children into a nested QueryClauses joined by that word
 * and merge it into the parent. String values for like-style operations are escaped and wrapped
 * with % and a case-insensitive marker, and other types are parsed through their datatype. All
 * levels share one parameter map, so a later parameter with the same name overwrites an earlier
 * one.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.core.entity.BaseUuidEntity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

@ManagedBean(FilterConditionsParser.NAME)
public class FilterConditionsParser {
    public static final String NAME = "thesis_filterConditionsParser";

    /**
     * Prefix put on string values wrapped for like matching; a value that already starts with it
     * is left unchanged.
     */
    protected static final String CASE_INSENSITIVE_MARKER = "(?i)";

    /**
     * A single backslash, used to escape itself, % and _ inside like values.
     */
    protected static String ESCAPE_CHARACTER = "\\";

    protected Log log = LogFactory.getLog(FilterConditionsParser.class);

    public QueryClauses calculateQueryClauses(Element filterElement) {
        // Only the first child is used and any further top-level children are ignored; an element
        // with no children makes get(0) throw.
        Element rootElem = filterElement.elements().get(0);
        return calculateQueryClauses(rootElem, new QueryClauses(""));
    }

    /**
     * Dispatches on the element name, throwing for anything other than c, and, or; the holder
     * passed in is filled and returned.
     */
    protected QueryClauses calculateQueryClauses(Element conditionEl, QueryClauses clauses) {
        String elementName = conditionEl.getName();
        if ("c".equals(elementName)) {
            parseSimpleClause(conditionEl, clauses);
        } else if ("and".equals(elementName) || "or".equals(elementName)) {
            parseLogicalClause(conditionEl, clauses);
        } else {
            throw new UnsupportedOperationException("Unknown element: " + elementName);
        }
        return clauses;
    }

    protected void parseSimpleClause(Element simpleFilterConditionEl, QueryClauses clauses) {
        ConditionType conditionType = getConditionType(simpleFilterConditionEl);
        OperationType operationType = getOperationType(simpleFilterConditionEl);

        // The element text is the where fragment with placeholders; a param named "filter.p1"
        // matches ":filter.p1" in it.
        String whereClause = StringUtils.trimToEmpty(simpleFilterConditionEl.getText());

        List<Element> paramElements = Dom4j.elements(simpleFilterConditionEl, "param");

        // Placeholders are replaced only when there is both text and at least one param element.
        if (StringUtils.isNotEmpty(whereClause) && CollectionUtils.isNotEmpty(paramElements)) {
            for (Element paramElement : paramElements) {
                String name = paramElement.attributeValue("name");
                if (StringUtils.isBlank(name)) {
                    continue;
                }

                name = ":" + name;

                String value = StringUtils.trimToNull(paramElement.getText());

                // A missing or "NULL" value returns before the where and join are added, so this
                // whole condition drops out of the filter.
                if (value == null || "NULL".equals(value)) {
                    return;
                }

                // The bound name is the part after the first dot, so ":filter.p1" is stored as
                // "p1"; a name with no dot gives an empty name.
                if (whereClause.contains(name)) {
                    String paramName = StringUtils.substringAfter(name, ".");
                    // The param's javaClass takes precedence over the condition's class attribute.
                    String paramJavaClass = paramElement.attributeValue("javaClass");
                    if (paramJavaClass == null) {
                        paramJavaClass = simpleFilterConditionEl.attributeValue("class");
                    }

                    // Each $ is escaped because replaceAll reads the name as a pattern; every
                    // occurrence is replaced, and the parsed value is put into the shared params
                    // map as a side effect.
                    whereClause = whereClause.replaceAll(name.replaceAll("\\$", "\\\\\\$"),
                            getWhereClauseReplacement(value, paramJavaClass, paramName, operationType, conditionType, clauses.getParams()));
                }
            }
        }

        if (StringUtils.isNotEmpty(whereClause)) {
            // Parentheses keep this condition intact when joined with "and" or "or" neighbours.
            whereClause = "(" + whereClause + ")";
        }

        clauses.addWhereClause(whereClause);
        // Join text comes from a child join element or else the join attribute; a null or blank
        // result is ignored by addJoinClause.
        clauses.addJoinClause(getJoinValue(simpleFilterConditionEl));
    }

    protected void parseLogicalClause(Element logicalFilterConditionEl, QueryClauses clauses) {
        String logicalSeparator = logicalFilterConditionEl.getName();
        // The nested holder uses the element name as separator, so <and><c>a</c><c>b</c></and>
        // becomes "((a) and (b))": the second fragment gets the "and" prefix and two fragments
        // trigger the outer parentheses.
        QueryClauses logicalGroupClauses = new QueryClauses(logicalSeparator);
        for (Element conditionEl : Dom4j.elements(logicalFilterConditionEl)) {
            // Children other than c, and, or are skipped here.
            if (Lists.newArrayList("c", "and", "or").contains(conditionEl.getName())) {
                calculateQueryClauses(conditionEl, logicalGroupClauses);
            }
        }

        clauses.addJoinClause(logicalGroupClauses.getJoinClause());
        // The whole group becomes one where entry in the parent, which prefixes its own separator
        // if it already has entries.
        clauses.addWhereClause(logicalGroupClauses.getWhereClause());
        clauses.getParams().putAll(logicalGroupClauses.getParams());
    }

    protected String getJoinValue(Element conditionElement) {
        String join;
        // A join element takes precedence over the join attribute; the result may be null.
        Element joinElement = conditionElement.element("join");
        if (joinElement != null) {
            join = joinElement.getText();
        } else {
            join = conditionElement.attributeValue("join");
        }
        return join;
    }

    protected String getWhereClauseReplacement(String value, String javaClass, String paramName, OperationType operationType,
                                               ConditionType conditionType, Map<String, Object> queryParams) {
        Class<?> paramType;
        try {
            // If the class is not found, the raw value is returned and written straight into the
            // where text, and no parameter is bound.
            paramType = Class.forName(javaClass);
        } catch (ClassNotFoundException e) {
            log.error(String.format("Java class %s for filter param not found - return %s", javaClass, value));
            return value;
        }
        // IN and NOT_IN values are comma-separated lists, each item parsed on its own.
        boolean isListParam = OperationType.IN == operationType || OperationType.NOT_IN == operationType;

        if (String.class.equals(paramType)) {
            if (isListParam) {
                queryParams.put(paramName, getParam(value, String.class, true));
            } else {
                // Only single, non-empty strings not already carrying the marker are wrapped;
                // CONTAINS on "50%" becomes "(?i)%50\%%".
                if (!StringUtils.isEmpty(value) && !value.startsWith(CASE_INSENSITIVE_MARKER)) {
                    if (ConditionType.PROPERTY == conditionType) {
                        if (OperationType.CONTAINS == operationType || OperationType.DOES_NOT_CONTAIN == operationType) {
                            value = wrapValueForLike(escapeValueForLike(value));
                        } else if (OperationType.STARTS_WITH == operationType) {
                            value = wrapValueForLike(escapeValueForLike(value), false, true);
                        } else if (OperationType.ENDS_WITH == operationType) {
                            value = wrapValueForLike(escapeValueForLike(value), true, false);
                        }
                    } else if (ConditionType.CUSTOM == conditionType) {
                        if (OperationType.STARTS_WITH == operationType) {
                            value = wrapValueForLike(escapeValueForLike(value), false, true);
                        } else if (OperationType.ENDS_WITH == operationType) {
                            value = wrapValueForLike(escapeValueForLike(value), true, false);
                        } else {
                            value = wrapValueForLike(escapeValueForLike(value));
                        }
                    }
                }
                queryParams.put(paramName, value);
            }
        } else {
            // Non-string types are parsed, singly or as a list, by getParam.
            queryParams.put(paramName, getParam(value, paramType, isListParam));
        }
        // The reference that replaces the placeholder in the where text.
        return ":" + paramName;
    }

    protected Object getParam(String value, Class<?> clazz) {
        // Enums implementing EnumClass are looked up by constant name and stored as their id; a
        // name that is not found logs and returns the raw string.
        if (EnumClass.class.isAssignableFrom(clazz) && clazz.isEnum()) {
            try {
                @SuppressWarnings({"rawtypes", "unchecked"})
                Class<Enum> enumClass = (Class<Enum>) clazz;
                //noinspection unchecked
                Enum enumConstant = Enum.valueOf(enumClass, value);
                @SuppressWarnings("unchecked")
                Object enumValue = ((EnumClass) enumConstant).getId();
                return enumValue;
            } catch (Exception e) {
                log.error("Could not get enum param value - return " + value);
                return value;
            }
        }
        // Entity classes are parsed as UUID, so the value is expected to be the entity's id.
        if (BaseUuidEntity.class.isAssignableFrom(clazz)) {
            clazz = UUID.class;
        }
        // With no datatype, or when parsing fails, the raw string is logged and used as the value.
        Datatype<?> datatype = Datatypes.get(clazz);
        if (datatype == null) {
            log.warn(String.format("Datatype for %s not found - return %s", clazz, value));
            return value;
        }
        try {
            return datatype.parse(value);
        } catch (Exception e) {
            log.error(String.format("Datatype %s parse error for %s", datatype, value));
            return value;
        }
    }

    protected Object getParam(String value, Class<?> clazz, boolean isList) {
        if (!isList) {
            return getParam(value, clazz);
        } else {
            List<Object> params = Lists.newArrayList();
            // StringUtils.split treats adjacent commas as one, so "a,,b" gives two items; items
            // are not trimmed, so "a, b" gives " b".
            String[] values = StringUtils.split(value, ",");
            for (String val : values) {
                params.add(getParam(val, clazz));
            }
            return params;
        }
    }

    /**
     * A missing or unknown operatorType makes valueOf throw, so null is returned.
     */
    protected OperationType getOperationType(Element conditionEl) {
        try {
            return OperationType.valueOf(conditionEl.attributeValue("operatorType"));
        } catch (Exception e) {
            return null;
        }
    }

    protected ConditionType getConditionType(Element conditionEl) {
        try {
            // As with the operation, a missing or unknown type gives null.
            return ConditionType.valueOf(conditionEl.attributeValue("type"));
        } catch (Exception e) {
            return null;
        }
    }

    protected String wrapValueForLike(Object value) {
        return wrapValueForLike(value, true, true);
    }

    /**
     * before and after choose the % sides, so STARTS_WITH on "ab" becomes "(?i)ab%".
     */
    protected String wrapValueForLike(Object value, boolean before, boolean after) {
        return CASE_INSENSITIVE_MARKER + (before ? "%" : "") + value + (after ? "%" : "");
    }

    protected String escapeValueForLike(Object value) {
        // Backslashes are doubled first so the escapes added for % and _ are not doubled again;
        // "a_b" becomes "a\_b".
        return value.toString().replace(ESCAPE_CHARACTER, ESCAPE_CHARACTER + ESCAPE_CHARACTER)
                .replace("%", ESCAPE_CHARACTER + "%")
                .replace("_", ESCAPE_CHARACTER + "_");
    }

    /**
     * Collects where fragments, join fragments and parameter values; linked sets keep insertion
     * order and drop exact duplicate fragments.
     */
    public static class QueryClauses {
        private Set<String> whereClauses = Sets.newLinkedHashSet();
        private Set<String> joinClauses = Sets.newLinkedHashSet();
        private Map<String, Object> params = Maps.newHashMap();
        private String whereClausesSeparator;

        public QueryClauses(String whereClausesSeparator) {
            this.whereClausesSeparator = whereClausesSeparator;
        }

        public void addWhereClause(String whereClause) {
            // Null or blank fragments are ignored, so empty conditions never add a separator.
            whereClause = StringUtils.trimToNull(whereClause);
            if (whereClause == null) {
                return;
            }
            if (CollectionUtils.isNotEmpty(whereClauses)) {
                // Every fragment after the first gets the separator as a prefix; with an empty
                // separator only a leading space is added.
                whereClause = whereClausesSeparator + " " + whereClause;
            }
            whereClauses.add(whereClause);
        }

        public void addJoinClause(String joinClause) {
            joinClause = StringUtils.trimToNull(joinClause);
            if (joinClause == null) {
                return;
            }
            joinClauses.add(joinClause);
        }

        public String getWhereClause() {
            StringBuilder sb = new StringBuilder();
            // Several fragments are wrapped in one pair of parentheses so the group acts as a
            // single operand in its parent.
            if (whereClauses.size() > 1) {
                sb.append("(");
            }

            sb.append(Joiner.on(" ").join(whereClauses));

            if (whereClauses.size() > 1) {
                sb.append(")");
            }
            return sb.toString();
        }

        public String getJoinClause() {
            // Joins are concatenated with spaces and no separator, so each must carry its own
            // comma or join keyword.
            return Joiner.on(" ").join(joinClauses);
        }

        /**
         * The live map is returned, and callers add entries to it directly.
         */
        public Map<String, Object> getParams() {
            return params;
        }
    }
}

package com.telsaria.thesis.mobile.rest.json.adapters.helper;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.databind.JsonNode;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(JsonAdapterHelper.NAME)
public class JsonAdapterHelper {

    public static final String NAME = "thesis_JsonAdapterHelper";

    @Inject
    protected MobileRestAPIConfig config;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance instead of sharing
     * one across concurrent requests.
     */
    protected ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            // Runs lazily on a thread's first get(), after injection, so config is already set;
            // the pattern is read once per thread and later config changes are not picked up by
            // that thread.
            return new SimpleDateFormat(config.getDateFormat());
        }
    };

    /**
     * Formats {@link BaseUuidEntity#getId()} value as string or returns {@code null} if entity is null
     *
     * @param entity entity
     * @return string representation for entity id
     */
    public String formatId(BaseUuidEntity entity) {
        return formatId(entity, null);
    }

    /**
     * Formats {@link BaseUuidEntity#getId()} value as string or returns {@code defaultValue} if entity is null
     *
     * @param entity entity
     * @return string representation for entity id or default value
     */
    public String formatId(BaseUuidEntity entity, String defaultValue) {
        // A non-null entity is expected to have a non-null id; the UUID is written in its standard
        // hyphenated text form.
        return entity == null ? defaultValue : entity.getId().toString();
    }

    /**
     * Formats date using defined in application config properties format or returns {@code null} if date is null.
     *
     * @param date date
     * @return string representation for date or null if date is null
     */
    public String formatDate(Date date) {
        // Null passes through as null so optional date fields serialize as JSON null rather than
        // failing.
        return date == null ? null : dateFormat.get().format(date);
    }

    /**
     * Parses the date string
     * @param dateString date string
     * @return parsed date
     * @throws ParseException if provided string cannot be parsed as a date
     */
    public Date parseDate(String dateString) throws ParseException {
        // Unlike formatDate, a null argument is not mapped to null here; a string that does not
        // match the configured pattern throws ParseException.
        return dateFormat.get().parse(dateString);
    }

    /**
     * Returns string representation of subnode value by provided name or null if subnode value is null or subnode is
     * not found
     * @param rootNode root node
     * @param nodeName name of node to get value from
     * @return string representation of subnode value by provided name or null if subnode value is null or subnode is
     * not found
     */
    public String getStringNodeValue(TreeNode rootNode, String nodeName) {
        // The cast assumes the tree was built by Jackson's databind, where every TreeNode is a
        // JsonNode.
        JsonNode node = (JsonNode) rootNode.get(nodeName);
        // A missing field and an explicit JSON null both give null; any other node, including
        // numbers and booleans, is returned as its text form.
        return node != null && !node.isNull() ? node.asText() : null;
    }

    /**
     * Returns string representation of subnode value by provided name. Throws {@link IllegalArgumentException}
     * if subnode value is null or subnode is not found
     * @param rootNode root node
     * @param nodeName name of node to get value from
     * @return string representation of subnode value by provided name
     * @throws IllegalArgumentException if subnode value is null or subnode is not found
     */
    public String getRequiredStringNodeValue(TreeNode rootNode, String nodeName) {
        // Same lookup as getStringNodeValue, but the two absent cases throw with distinct messages
        // so the caller can tell a missing field from a null one.
        JsonNode node = (JsonNode) rootNode.get(nodeName);
        if (node == null)
            throw new IllegalArgumentException(String.format("Required '%s' node is not found", nodeName));
        if (node.isNull())
            throw new IllegalArgumentException(String.format("'%s' node value is null", nodeName));
        return node.asText();
    }

    /**
     * Returns value of the given node or null if it is not a supported value node
     * @param node node to get value from
     * @return value of the node
     */
    public Object getJsonNodeValue(JsonNode node) {
        // Objects, arrays and missing nodes fall through to null, as do value nodes of other kinds
        // such as big integers or binary.
        if (node.isValueNode()) {
            if (node.isTextual()) {
                // Blank or whitespace-only text becomes null, and other text is trimmed, so "  a "
                // yields "a".
                return StringUtils.trimToNull(node.asText());
            }
            else if (node.isBoolean()) {
                return node.asBoolean();
            }
            else if (node.isInt()) {
                // The order matters: an int-sized number is returned as Integer and only larger
                // integral values as Long, so callers see the narrowest type the parser produced.
                return node.asInt();
            }
            else if (node.isLong()) {
                return node.asLong();
            }
            else if (node.isBigDecimal()) {
                // Exact decimals are kept as BigDecimal; only nodes parsed as floating point reach
                // the double and float branches.
                return node.decimalValue();
            }
            else if (node.isDouble()) {
                return node.doubleValue();
            }
            else if (node.isFloat()) {
                return node.floatValue();
            }
        }
        return null;
    }
}

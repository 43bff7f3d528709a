/*
 * An activity node pairs a name and a StateType with a map of properties. The "role" property is
 * parsed on the way in, and the role getters read it back. addProperty must have stored "role"
 * before getRoles or getRoleForRoleDecision is called, since both read that key.
 */
package com.telsaria.thesis.core.entity.processinfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ActivityNode implements Serializable {

    protected String name;

    protected StateType stateType;

    protected HashMap<String, Serializable> properties = new HashMap<>();

    public ActivityNode(String name, StateType stateType) {
        this.name = name;
        this.stateType = stateType;
    }

    public Map<String, Serializable> getProperties() {
        return properties;
    }

    public String getName() {
        return name;
    }

    public void addProperty(String key, Serializable property) {
        // the "role" property is a comma-separated list, stored as a list of non-empty role names
        if (key.equals("role")) {
            ArrayList<String> result = new ArrayList<>();
            // Role values must be Strings, or this cast throws ClassCastException.
            String prop = (String) property;
            // Parts are not trimmed. "a,,b" yields [a, b], but "a, b" yields ["a", " b"].
            String[] roles = prop.split(",");
            for (String role : roles) {
                if (StringUtils.isNotEmpty(role))
                    result.add(role);
            }
            properties.put(key, result);
        } else {
            properties.put(key, property);
        }
    }

    public boolean isSuccessfulTransition(String transition) {
        // The check is true only when "successTransition" is present and equal to the given name.
        return properties.containsKey("successTransition")
                && properties.get("successTransition").equals(transition);
    }

    public String getStringProperty(String key) {
        return (String) properties.get(key);
    }

    public List<String> getRoles() {
        // The result is null when no "role" property has been added.
        return (List<String>) properties.get("role");
    }

    public String getRoleForRoleDecision() {
        // This throws if "role" is absent or parsed to an empty list, for example from ",,".
        return ((List<String>) properties.get("role")).get(0);
    }

    public void setName(String name) {
        this.name = name;
    }

    public StateType getStateType() {
        return stateType;
    }

    public void setStateType(StateType stateType) {
        this.stateType = stateType;
    }

    @Override
    public String toString() {
        return "ActivityNode{" +
                "stateType=" + stateType +
                ", name='" + name + '\'' +
                '}';
    }
}

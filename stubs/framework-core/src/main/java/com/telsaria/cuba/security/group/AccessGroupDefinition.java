/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.group;

import com.telsaria.cuba.security.entity.Constraint;

import java.io.Serializable;
import java.util.*;

/**
 * What a user's access group (with its ancestors) gives a session: the active constraints and the
 * session attributes, the nearer group's attribute winning over an ancestor's.
 */
public class AccessGroupDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final String groupName;
    protected final List<Constraint> constraints = new ArrayList<>();
    protected final Map<String, Serializable> sessionAttributes = new LinkedHashMap<>();

    public AccessGroupDefinition(String groupName) {
        this.groupName = groupName;
    }

    public List<Constraint> getConstraints() {
        return constraints;
    }

    public Map<String, Serializable> getSessionAttributes() {
        return sessionAttributes;
    }
}

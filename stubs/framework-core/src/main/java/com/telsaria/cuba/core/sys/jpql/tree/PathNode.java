/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.jpql.tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A path such as {@code ca.department.id}: a variable and the attributes followed from it. */
public class PathNode extends TokenNode {

    protected final String entityVariableName;
    protected final List<String> fields;

    public PathNode(String entityVariableName, List<String> fields, String space) {
        this.entityVariableName = entityVariableName;
        this.fields = new ArrayList<>(fields);
        this.space = space;
    }

    public PathNode(String entityVariableName, String... fields) {
        this(entityVariableName, Arrays.asList(fields), " ");
    }

    public List<String> getFields() {
        return fields;
    }

    public String asPathString() {
        StringBuilder sb = new StringBuilder(entityVariableName);
        for (String field : fields)
            sb.append('.').append(field);
        return sb.toString();
    }

    @Override
    protected String ownText() {
        return space + asPathString();
    }
}

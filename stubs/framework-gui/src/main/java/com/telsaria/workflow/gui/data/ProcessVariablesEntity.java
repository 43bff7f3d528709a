/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.data;

import com.telsaria.cuba.core.entity.KeyValueEntity;

import java.util.HashMap;
import java.util.Map;

/**
 * The process variables of a card as one entity: a value per variable name; the values set since loading are its changes.
 * Its meta-class offers the due date, the variable the forms' date fields are bound to.
 */
@com.telsaria.chile.core.annotations.MetaClass(name = "wf$ProcessVariables")
public class ProcessVariablesEntity extends KeyValueEntity {

    private static final long serialVersionUID = 1L;

    protected final Map<String, Object> changed = new HashMap<>();

    public ProcessVariablesEntity(Map<String, Object> values) {
        properties.putAll(values);
    }

    @Override
    public void setValue(String name, Object value, boolean checkEquals) {
        Object old = properties.get(name);
        super.setValue(name, value, checkEquals);
        if (!checkEquals || (old == null ? value != null : !old.equals(value))) {
            changed.put(name, value);
        }
    }

    @com.telsaria.chile.core.annotations.MetaProperty
    public java.util.Date getDueDate() {
        return getValue("dueDate");
    }

    public void setDueDate(java.util.Date dueDate) {
        setValue("dueDate", dueDate);
    }

    /** The variables set since loading (name to new value); a live map. */
    public Map<String, Object> getChanged() {
        return changed;
    }
}

/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.jmx.entity;

import java.util.ArrayList;
import java.util.List;

/** A managed bean as the JMX console shows it: its operations. */
public class ManagedBeanInfo {

    protected List<ManagedBeanOperation> operations = new ArrayList<>();

    protected String objectName;

    /** The bean's JMX object name. */
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public List<ManagedBeanOperation> getOperations() {
        return operations;
    }
}

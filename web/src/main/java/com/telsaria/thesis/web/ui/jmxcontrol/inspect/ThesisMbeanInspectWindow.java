/*
 * Extends the JMX bean inspection window so that operations named initDefault are listed ahead of
 * the others. The rest are ordered by name, and the sorted list is then handed to the parent
 * layout code.
 */
package com.telsaria.thesis.web.ui.jmxcontrol.inspect;

import com.telsaria.cuba.web.app.ui.jmxcontrol.inspect.MbeanInspectWindow;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;

import java.io.Serializable;
import java.util.Comparator;

public class ThesisMbeanInspectWindow extends MbeanInspectWindow {

    protected static final String INIT_DEFAULT = "initDefault";

    /**
     * Sorts operation list, so {@code initDefault} operations always go first
     */
    @Override
    protected void initOperationsLayout(ManagedBeanInfo mbean) {
        //noinspection ComparatorCombinators
        mbean.getOperations().sort(new OperationComparator());

        // The sort runs first and reorders the list from getOperations in place, so the parent
        // builds its layout from the sorted order.
        super.initOperationsLayout(mbean);
    }

    protected static class OperationComparator implements Comparator<ManagedBeanOperation>, Serializable {

        @Override
        public int compare(ManagedBeanOperation o1, ManagedBeanOperation o2) {
            // If both operations are initDefault they compare as equal.
            if (o1 != null && INIT_DEFAULT.equals(o1.getName()))
                return o2 != null && INIT_DEFAULT.equals(o2.getName()) ? 0 : -1;
            // Example: comparing initDefault with reset returns -1, so initDefault goes first.
            // Comparing reset with apply falls through to String.compareTo, which puts apply
            // before reset.
            if (o2 != null && INIT_DEFAULT.equals(o2.getName()))
                return 1;
            if (o1 != null && o1.getName() != null) {
                return o2 == null ? 1 : o1.getName().compareTo(o2.getName());
            } else {
                return o2 == null || o2.getName() == null ? 0 : 1;
            }
        }
    }
}

/*
 * Orders entities by their Priority. A null priority sorts first when ascending and last when
 * descending; among non-null priorities, one without an order number is placed the same way.
 */
package com.telsaria.thesis.gui.data;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.model.impl.EntityValuesComparator;
import com.telsaria.thesis.core.entity.HasPriority;
import com.telsaria.thesis.core.entity.Priority;

public class PriorityComparator<T extends HasPriority & Entity> extends EntityValuesComparator<T> {

    public PriorityComparator(boolean asc) {
        super(asc);
    }

    @Override
    public int compare(T o1, T o2) {
        Priority priority1 = o1.getPriority();
        Priority priority2 = o2.getPriority();

        // For example, with asc true, an o1 without a priority and an o2 with one gives -1, so o1
        // comes first. Two null priorities compare equal.
        if (priority1 == null) {
            if (priority2 != null)
                return asc ? -1 : 1;
            else
                return 0;
        } else {
            if (priority2 == null)
                return asc ? 1 : -1;
            else {
                // When both order numbers are missing, names are compared with the arguments
                // swapped. When both are present, the inherited comparison of the order numbers is
                // negated.
                if (priority1.getOrderNo() == null) {
                    if (priority2.getOrderNo() != null)
                        return asc ? -1 : 1;
                    else
                        return __compare(priority2.getName(), priority1.getName());
                } else {
                    if (priority2.getOrderNo() != null)
                        return -__compare(priority1.getOrderNo(), priority2.getOrderNo());
                    else
                        return asc ? 1 : -1;
                }
            }
        }
    }

}

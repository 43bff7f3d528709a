/*
 * Maps an entity log change type to a caption from the main message pack, returning null for any
 * other input.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.cuba.security.entity.EntityLogItem;

public class EntityLogFormatter implements Formatter {

    @Override
    public String format(Object value) {
        // Null and any other type skip the switch, giving null.
        if (value instanceof EntityLogItem.Type) {
            switch ((EntityLogItem.Type) value) {
                case CREATE:
                    return getMessage("EntityLogItem.create");
                case MODIFY:
                    return getMessage("EntityLogItem.modify");
                case DELETE:
                    return getMessage("EntityLogItem.delete");
                case RESTORE:
                    return getMessage("EntityLogItem.restore");
                // Reached only by a constant outside the four handled ones.
                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Resolves the key in the main pack, not a per-class one.
     */
    protected String getMessage(String key) {
        return AppBeans.get(Messages.class).getMainMessage(key);
    }
}

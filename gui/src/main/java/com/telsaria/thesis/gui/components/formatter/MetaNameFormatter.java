/*
 * Turns an entity name into its localized entity caption through a metadata lookup.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.Formatter;

public class MetaNameFormatter implements Formatter {

    /**
     * Both beans are fetched once, when the formatter is constructed.
     */
    Metadata metadata = AppBeans.get(Metadata.NAME);
    MessageTools tools = AppBeans.get(MessageTools.NAME);

    @Override
    public String format(Object o) {
        String name = (String)o;
        // A null name yields null instead of a caption.
        if (name != null)
            return tools.getEntityCaption(metadata.getClassNN(name));
        else
            return null;
    }
}

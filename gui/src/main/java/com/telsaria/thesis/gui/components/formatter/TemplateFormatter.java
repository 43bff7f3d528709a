/*
 * Extracts the template name from task patterns, simple documents and contracts for display.
 */
package com.telsaria.thesis.gui.components.formatter;

import com.telsaria.cuba.gui.components.Formatter;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.TaskPattern;

public class TemplateFormatter implements Formatter {

    @Override
    public String format(Object o) {
        // Checks run in this order; any other object, or null, falls through to a null result.
        if (o instanceof TaskPattern)
            return ((TaskPattern)o).getPatternName();
        else if (o instanceof SimpleDoc)
            return ((SimpleDoc)o).getTemplateName();
        else if (o instanceof Contract)
            return ((Contract)o).getTemplateName();
        return null;
    }
}

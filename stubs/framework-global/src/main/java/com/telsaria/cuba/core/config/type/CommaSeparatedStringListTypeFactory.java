/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config.type;

import java.util.ArrayList;
import java.util.List;

/** "a,b,c" to a list of strings (blank items dropped). */
public class CommaSeparatedStringListTypeFactory extends TypeFactory {

    @Override
    public Object build(String string) {
        List<String> result = new ArrayList<>();
        if (string != null) {
            for (String item : string.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }
}

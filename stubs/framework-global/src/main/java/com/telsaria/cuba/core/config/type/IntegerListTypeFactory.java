/* Stand-in for the framework (cuba config), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.config.type;

import java.util.ArrayList;
import java.util.List;

/** "1|2|3" (or comma- or space-separated) to a list of integers. */
public class IntegerListTypeFactory extends TypeFactory {

    @Override
    public Object build(String string) {
        List<Integer> result = new ArrayList<>();
        if (string != null) {
            for (String item : string.split("[|,\\s]+")) {
                if (!item.isEmpty()) {
                    result.add(Integer.valueOf(item));
                }
            }
        }
        return result;
    }
}

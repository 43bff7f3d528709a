/*
 * Supplies enum constants as options for UI components, either those the parent derives from the
 * class or only an explicit subset.
 */
package com.telsaria.thesis.gui.components.data.options;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.gui.components.data.options.EnumOptions;

import java.util.Arrays;

public class TsEnumOptions<I extends EnumClass> extends EnumOptions<I> {

    public TsEnumOptions(Class<I> enumClass) {
        super(enumClass);
    }

    @SafeVarargs
    public TsEnumOptions(Class<I> enumClass, I... enumValue) {
        super(enumClass);
        Preconditions.checkNotNullArgument(enumValue);
        // Replaces the parent's list; order and duplicates follow the arguments, and an empty call
        // gives no options.
        options = Arrays.asList(enumValue);
    }
}

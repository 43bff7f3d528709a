/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.data.options;

import com.telsaria.chile.core.datatypes.impl.EnumClass;
import com.telsaria.cuba.gui.components.data.Options;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/** The constants of an enum as options. */
public class EnumOptions<I extends EnumClass> implements Options<I> {

    protected final Class<I> enumClass;
    protected List<I> options;

    public EnumOptions(Class<I> enumClass) {
        this.enumClass = enumClass;
        this.options = Arrays.asList(enumClass.getEnumConstants());
    }

    public Class<I> getEnumClass() {
        return enumClass;
    }

    @Override
    public Stream<I> getOptions() {
        return options.stream();
    }
}

/* Stand-in for the framework (cuba global tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import com.telsaria.chile.core.datatypes.Datatypes;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/** Formats values by their datatype in the current user's locale. */
@Component(DatatypeFormatter.NAME)
public class DatatypeFormatter {

    public static final String NAME = "cuba_DatatypeFormatter";

    @Inject
    protected UserSessionSource userSessionSource;

    public String formatBoolean(@Nullable Boolean value) {
        return Datatypes.getNN(Boolean.class).format(value, userSessionSource.getLocale());
    }
}

/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.io.InputStream;

import javax.annotation.Nullable;

/** Resources by location: the conf directory first, then the classpath. */
public interface Resources {

    String NAME = "cuba_Resources";

    @Nullable
    InputStream getResourceAsStream(String location);

    @Nullable
    String getResourceAsString(String location);
}

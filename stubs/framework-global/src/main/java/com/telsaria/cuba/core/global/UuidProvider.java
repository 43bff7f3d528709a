/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import java.util.UUID;

/** Makes and parses UUIDs. */
public final class UuidProvider {

    private UuidProvider() {
    }

    public static UUID createUuid() {
        return UUID.randomUUID();
    }

    public static UUID fromString(String str) {
        return UUID.fromString(str);
    }
}

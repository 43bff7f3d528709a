/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import java.util.UUID;

public interface HasUuid {
    UUID getUuid();

    void setUuid(UUID uuid);
}

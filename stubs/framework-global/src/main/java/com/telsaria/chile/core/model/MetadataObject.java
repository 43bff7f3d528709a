/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

import java.util.Map;

public interface MetadataObject {
    String getName();

    Map<String, Object> getAnnotations();
}

/* Stand-in for the framework (chile metadata layer), written from the project's callers. */
package com.telsaria.chile.core.model;

public interface MetaModel {
    String getName();
}

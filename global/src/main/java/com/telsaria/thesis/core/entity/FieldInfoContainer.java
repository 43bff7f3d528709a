/*
 * Returns a list of FieldInfo entries; implementations decide what processGroups changes.
 */
package com.telsaria.thesis.core.entity;

import java.util.List;

public interface FieldInfoContainer {
    List<FieldInfo> getFields(boolean processGroups);
}

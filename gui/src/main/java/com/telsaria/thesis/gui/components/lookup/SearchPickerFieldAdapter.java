/*
 * Lookup picker field extended with an initial query, extra parameters and default actions, built
 * by the lookup loaders in place of a plain field.
 */
package com.telsaria.thesis.gui.components.lookup;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.LookupPickerField;

import java.util.Map;

/**
 * Класс для совместной работы мегаполей и лукап-компонентов
 */
public interface SearchPickerFieldAdapter<V extends Entity>
        extends LookupPickerField<V> {

    String NAME = "searchPickerAdapter";

    String getInitialDataSourceQuery();

    void setInitialDataSourceQuery(String initialDataSourceQuery);

    /**
     * The lookup loaders call this with true.
     */
    void addDefaultActions(boolean remove);

    void setExtParams(Map<String, Object> extParams);
}

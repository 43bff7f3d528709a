/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.data;

import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.BaseUuidEntity;

/**
 * The item of a runtime-properties datasource: its properties are the dynamic attributes ({@code +code}) of the
 * main entity, read and written on that entity.
 */
public class DynamicAttributesEntity extends BaseUuidEntity {

    private static final long serialVersionUID = 1L;

    protected final BaseGenericIdEntity<?> mainItem;

    public DynamicAttributesEntity(BaseGenericIdEntity<?> mainItem) {
        this.mainItem = mainItem;
    }

    @Override
    public <V> V getValue(String name) {
        return mainItem.getValue(name);
    }

    @Override
    public void setValue(String name, Object value, boolean checkEquals) {
        Object oldValue = mainItem.getValue(name);
        mainItem.setValue(name, value, checkEquals);
        propertyChanged(name, oldValue, value);
    }
}

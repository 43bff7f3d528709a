/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.showinfo;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.KeyValueEntity;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;

import java.util.Map;

/**
 * The properties of one entity instance as rows of name and value (the "show info" screen); the
 * instance is reloaded first (see reloadInstance).
 */
public class EntityParamsDatasource extends CollectionDatasourceImpl<KeyValueEntity, Object> {

    protected Entity instance;

    public Entity getInstance() {
        return instance;
    }

    /** The instance as it is stored. */
    protected Entity reloadInstance(Entity instance) {
        return dataSupplier.reload(instance, (com.telsaria.cuba.core.global.View) null);
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        if (instance == null) {
            return;
        }
        Entity entity = reloadInstance(instance);
        if (entity == null) {
            entity = instance;
        }
        MetaClass metaClass = entity.getMetaClass();
        for (MetaProperty property : metaClass.getProperties()) {
            KeyValueEntity row = new KeyValueEntity();
            row.setIdName("name");
            row.setValue("name", property.getName());
            Object value = entity.getValue(property.getName());
            row.setValue("value", value == null ? null : value instanceof com.telsaria.chile.core.model.Instance
                    ? ((com.telsaria.chile.core.model.Instance) value).getInstanceName() : value.toString());
            data.put(row.getId(), row);
        }
    }
}

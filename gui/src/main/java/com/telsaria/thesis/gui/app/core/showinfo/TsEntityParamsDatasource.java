/*
 * Reloads an entity for the info screen by its id. The view is built for the entity's class and
 * extended with whichever of the six audit properties listed below the entity's meta class
 * actually declares. Soft deletion is turned off, so a soft-deleted instance can still be loaded.
 */
package com.telsaria.thesis.gui.app.core.showinfo;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.app.core.showinfo.EntityParamsDatasource;

import java.util.stream.Stream;

public class TsEntityParamsDatasource extends EntityParamsDatasource {

    protected Entity reloadInstance(Entity instance) {
        final MetaClass metaClass = instance.getMetaClass();
        View reloadView = new View(metaClass.getJavaClass(), true);
        Stream.of(new String[] {
                "createTs", "createdBy",
                "updateTs", "updatedBy",
                "deleteTs", "deletedBy"
        }).forEach(property -> {
            // Checking the meta class first means a property the entity does not declare is never
            // added to the view.
            if (metaClass.getProperty(property) != null)
                reloadView.addProperty(property);
        });
        LoadContext loadContext = new LoadContext(metaClass);
        // With soft deletion off, rows that are marked deleted are still returned by the load.
        loadContext.setSoftDeletion(false);
        loadContext.setId(instance.getId());
        loadContext.setView(reloadView);
        return getDataSupplier().load(loadContext);
    }
}

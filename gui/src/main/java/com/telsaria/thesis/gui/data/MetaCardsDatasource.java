/*
 * Fills a collection datasource with one MetaClassEntity for each concrete card type instead of
 * loading stored entities. setup fixes the base class to Card and looks up the licensing service,
 * so it has to run before loadData. loadData walks the descendants of Card's meta-class and keeps
 * those with no descendants of their own. It skips any type that is TaskPattern or a supertype of
 * it, and drops types the license disables.
 */
package com.telsaria.thesis.gui.data;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.appointment.meta.MetaClassEntity;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import javax.annotation.Nullable;

public class MetaCardsDatasource extends CollectionDatasourceImpl<MetaClassEntity, String> {

    /**
     * The root whose descendant meta-classes are listed. When it is null, loadData leaves the
     * datasource empty.
     */
    protected Class baseClass;

    protected LicensingService licensingService;

    @Override
    public void setup(DsContext dsContext, DataSupplier dataSupplier, String id, MetaClass metaClass, @Nullable View view) {
        super.setup(dsContext, dataSupplier, id, metaClass, view);
        baseClass = Card.class;
        licensingService = AppBeans.get("taskman_LicensingService");
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        // Listeners are detached while the old items are still in the map; once it is cleared they
        // can no longer be reached.
        detachListener(data.values());
        data.clear();

        if (baseClass != null) {
            // The params argument is not consulted; the item list depends only on metadata and
            // licensing.
            for (MetaClass metaClass : metadata.getClassNN(baseClass).getDescendants()) {
                if (isTerminal(metaClass) &&
                        !metaClass.getJavaClass().isAssignableFrom(TaskPattern.class) &&
                        isEnabledByLicense(metaClass)) {
                    MetaClassEntity item = metadata.create(MetaClassEntity.class);
                    item.setMetaClass(metaClass);
                    // Items are keyed by the id of the newly created wrapper entity.
                    data.put(item.getId(), item);
                    attachListener(item);
                }
            }
        }
    }

    protected boolean isEnabledByLicense(MetaClass metaClass) {
        // When legal document integration is off, account and package documents and their subtypes
        // are hidden. Otherwise every type passes.
        if (!licensingService.getLegalDocIntegrationEnabled()) {
            return !(AccountDoc.class.isAssignableFrom(metaClass.getJavaClass()) ||
                    PackageDoc.class.isAssignableFrom(metaClass.getJavaClass()));
        } else return true;
    }

    private boolean isTerminal(MetaClass metaClass) {
        return metaClass.getDescendants().isEmpty();
    }
}

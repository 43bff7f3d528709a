/*
 * When the global test mode is on, builds a view named "test" for each persistent entity class and
 * hands it to the caller's ViewHandler. The view holds the common audit properties the entity
 * declares, plus every property without the MetaProperty annotation. References get the referenced
 * class's View.LOCAL view, obtained from the same handler. Views are built and stored under the
 * effective, possibly extended, meta-class.
 */
package com.telsaria.thesis.core.testmode;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

public class TestViewsCreator {

    public static void createTestViews(ViewHandler retriever) {

        Metadata metadata = AppBeans.get(Metadata.class);
        MetadataTools metadataTools = AppBeans.get(MetadataTools.class);
        boolean testMode = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class).getTestMode();
        // Outside test mode nothing is created or stored.
        if (testMode) {
            Collection<MetaClass> classes = metadata.getSession().getClasses();
            List<MetaClass> effectiveClasses = new ArrayList<>();
            for (MetaClass clazz : classes) {
                // effectiveClasses lists the effective classes already given a view.
                // Non-persistent classes are skipped.
                if (effectiveClasses.contains(clazz) || !metadataTools.isPersistent(clazz)) {
                    continue;
                }
                View view;
                // The view targets the effective class, so an extended entity's own properties are
                // included.
                clazz = metadata.getExtendedEntities().getEffectiveMetaClass(clazz);
                view = new View(clazz.getJavaClass(), "test", true);
                //add commonly required properties
                MetaClass finalClazz = clazz;
                Stream.of("createTs", "createdBy", "updateTs", "updatedBy", "deleteTs", "deletedBy")
                        .forEach(property -> {
                            // Only the audit properties that the entity actually declares are
                            // added, since adding an unknown name would not match the class.
                            if (finalClazz.getProperty(property) != null) {
                                view.addProperty(property);
                            }
                        });
                for (MetaProperty metaProperty : clazz.getProperties()) {
                    // Properties carrying the MetaProperty annotation are left out of the view.
                    if (!metaProperty.getAnnotatedElement().isAnnotationPresent(com.telsaria.chile.core.annotations.MetaProperty.class)) {
                        if (metaProperty.getRange().isClass()) {
                            // For a reference, the nested view is the handler's View.LOCAL view of
                            // the referenced class.
                            view.addProperty(metaProperty.getName(), retriever.retrieveView(metaProperty.getRange().asClass(), View.LOCAL));
                        } else {
                            view.addProperty(metaProperty.getName());
                        }
                    }
                }
                // Stored under the effective class, and that class is then recorded so that it is
                // skipped later in the loop.
                retriever.storeView(clazz, view);
                effectiveClasses.add(clazz);
            }
        }
    }

    /**
     * Callback that supplies existing views by class and name and receives each newly built test
     * view.
     */
    public interface ViewHandler {
        View retrieveView(MetaClass clazz, String viewName);
        void storeView(MetaClass clazz, View view);
    }
}

/*
 * Loads important cards into a collection datasource. It gathers the descendant entity classes of
 * Card, skips those named in the thesis.excludedFromImportantTypes property, and maps each
 * remaining one to its effective class, keeping no duplicates. It then asks the card service for
 * important cards of those classes and stores them keyed by id.
 */
package com.telsaria.thesis.web.ui.important;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ImportantCardsDatasource extends CollectionDatasourceImpl {

    @Override
    protected void loadData(Map params) {
        // Cleared first so that each load replaces the contents instead of adding to them.
        data.clear();

        Metadata metadata = AppBeans.get(Metadata.class);

        List<MetaClass> metaClasses = new ArrayList<>();
        List<String> excludedMetaClassesNames = getExcludedMetaClassesNames();

        for (MetaClass metaClazz : metadata.getClassNN(Card.class).getDescendants()) {
            if (excludedMetaClassesNames.contains(metaClazz.getName())) {
                continue;
            }

            // Several descendants can resolve to the same effective class, so the list is checked
            // before adding.
            MetaClass original = metadata.getExtendedEntities().getEffectiveMetaClass(metaClazz);
            if (!metaClasses.contains(original))
                metaClasses.add(original);
        }

        for (Entity object : AppBeans.get(CardService.class).getImportantCards(metaClasses)) {
            data.put(object.getId(), object);
        }
    }

    /**
     * Entries are split on commas without trimming, so each name must match exactly, with no
     * surrounding spaces.
     */
    protected List<String> getExcludedMetaClassesNames() {
        return Arrays.asList(AppContext.getProperty("thesis.excludedFromImportantTypes").split(","));
    }
}

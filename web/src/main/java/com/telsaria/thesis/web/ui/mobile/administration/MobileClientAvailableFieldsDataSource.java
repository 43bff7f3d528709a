/*
 * Datasource holding the CardProperty rows of one card type, where each row's number field is its
 * display order. Loading takes the list from the "selectedProperties" param when present,
 * otherwise asks the metadata service for the properties available to unload for the entity, and
 * numbers the rows 0..n-1 in list order. getSortedItems returns a copy ordered by number; commit
 * renumbers and only flags the datasource modified, persisting nothing itself.
 */
package com.telsaria.thesis.web.ui.mobile.administration;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.json.JSONException;

public class MobileClientAvailableFieldsDataSource<T extends CardProperty> extends CollectionDatasourceImpl<T, UUID> {
    @Override
    protected void loadData(Map params) throws JSONException {
        String entityName = (String) params.get("entityName");
        // Without an entity name no rows are loaded.
        if (StringUtils.isBlank(entityName)) {
            return;
        }

        List<CardProperty> properties;
        if (params.containsKey("selectedProperties")) {
            // The supplied list's own elements are renumbered below, not copies of them.
            properties = (List) params.get("selectedProperties");
        } else {
            properties = AppBeans.get(MobileClientMetadataService.class).getCardPropertiesAvailableToUnload(entityName);
        }

        for (int i = 0; i < properties.size(); i++) {
            CardProperty cardProperty = properties.get(i);
            cardProperty.setNumber(i);
            // Rows are keyed by id, so an entry with a duplicate id replaces the earlier one while
            // keeping its own later number.
            data.put(cardProperty.getId(), (T) cardProperty);
        }
    }

    public List<T> getSortedItems() {
        List<T> items = Lists.newArrayList(getItems());
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T cardProperty1, T cardProperty2) {
                return cardProperty1.getNumber().compareTo(cardProperty2.getNumber());
            }
        });
        return items;
    }

    @Override
    public void commit() {
        // Renumbers in the datasource's iteration order from 0, then marks it modified; nothing is
        // written anywhere else.
        int counter = 0;
        for (CardProperty property : getItems()) {
            property.setNumber(counter++);
        }
        setModified(true);
    }
}

/*
 * Collection datasource that, after the base class selects an item, also attaches its listener to
 * that item.
 */
package com.telsaria.thesis.web.ui.simpledoc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;

public class SimpleDocCollectionDatasource extends CollectionDatasourceImpl {
    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        attachListener(item);
    }
}

/*
 * Sets the inherited FieldInfoDatasource's main datasource to the one registered as "categoryDs"
 * in dsContext.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.web.ui.FieldInfoDatasource;

public class DocKindFieldInfoDatasource<FieldInfo, UUID> extends FieldInfoDatasource {

    @Override
    protected Datasource getMainDs() {
        return dsContext.get("categoryDs");
    }
}

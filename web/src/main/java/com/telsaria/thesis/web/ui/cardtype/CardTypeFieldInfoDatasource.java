/*
 * Points the shared field info datasource logic at the screen's cardtypeDs as its main datasource.
 */
package com.telsaria.thesis.web.ui.cardtype;

import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.web.ui.FieldInfoDatasource;

public class CardTypeFieldInfoDatasource extends FieldInfoDatasource {

    @Override
    protected Datasource getMainDs() {
        return dsContext.get("cardtypeDs");
    }
}

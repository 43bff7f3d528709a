package com.telsaria.thesis.web.ui.appointments;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.web.app.UnsecuredReadDataSupplier;

import java.util.UUID;

/**
 * Users read through {@link UnsecuredReadDataSupplier}, so the list is not narrowed by the current user's
 * access constraints (an appointment may name users of any access group).
 */
public class UnsecuredUserDatasource extends CollectionDatasourceImpl<User, UUID> {

    @Override
    public void setup(DsContext dsContext, DataSupplier dataSupplier, String id, MetaClass metaClass, View view) {
        super.setup(dsContext, new UnsecuredReadDataSupplier(), id, metaClass, view);
    }
}

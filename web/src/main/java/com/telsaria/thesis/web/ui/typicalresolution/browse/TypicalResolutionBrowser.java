/*
 * Lookup screen for typical resolutions that enables or disables the remove action as the selected
 * row changes. Removal is enabled when the current or substituted user is the row's substituted
 * creator, or when the user may delete the entity type.
 */
package com.telsaria.thesis.web.ui.typicalresolution.browse;

import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TypicalResolution;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

public class TypicalResolutionBrowser extends AbstractLookup {

    private Button remove;

    @Inject
    protected Security security;

    @Inject
    protected Table table;

    @Named("table.remove")
    protected RemoveAction removeResolutionAction;

    @Inject
    protected CollectionDatasource<TypicalResolution, UUID> typicalResolutionDs;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    public void init(Map<String, Object> params) {
        // Looked up by id. If the button is absent or hidden, the listener never touches the
        // action's enabled state.
        remove = (Button) getComponent("remove");
        // A change to no selection leaves the action as it was for the previous row.
        typicalResolutionDs.addItemChangeListener(e -> {
            if (e.getItem() != null && remove != null && remove.isVisible()) {
                // Example: user A selects a row whose substituted creator is B. Without DELETE
                // permission on the entity, removal is disabled. With it, removal is enabled.
                removeResolutionAction.setEnabled(userSessionSource.getUserSession().getCurrentOrSubstitutedUser()
                        .equals(e.getItem().getSubstitutedCreator())
                        || security.isEntityOpPermitted(e.getDs().getMetaClass(), EntityOp.DELETE));
            }
        });
    }
}

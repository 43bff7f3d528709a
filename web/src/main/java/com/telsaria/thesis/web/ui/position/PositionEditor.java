/*
 * Edits a single position. When an existing position's name is changed and saved, it asks
 * PositionService to carry the name over to users holding the old one. The name seen when the item
 * was set is kept as the reference for detecting that rename.
 */
package com.telsaria.thesis.web.ui.position;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.app.PositionService;
import com.telsaria.thesis.core.entity.Position;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class PositionEditor extends AbstractEditor {
    @Inject
    protected Datasource positionDs;

    @Inject
    private PositionService positionService;

    /**
     * Name as loaded in setItem, before any edits. It is passed as the old name to the user
     * update.
     */
    private String positionName;

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        positionName = ((Position) getItem()).getName();
    }

    @Override
    public void init(Map<String, Object> params) {
    }

    @Override
    public void commitAndClose() {
        Position position = ((Position) getItem());
        // A rename counts only for a persisted position with pending changes whose new name is
        // non-blank and differs from the loaded one, for example "Clerk" to "Senior clerk". A new
        // position never triggers the user update.
        boolean renamed = !PersistenceHelper.isNew(position) && positionDs.isModified() && StringUtils.isNotBlank(position.getName()) && !position.getName().equals(positionName);
        // The user update runs only after the position itself has been committed.
        super.commitAndClose();
        // If the commit did not go through, the datasource still reports changes and the user
        // update is skipped.
        if (renamed && !positionDs.isModified()) {
            positionService.updateUsersPosition(position.getName(), this.positionName);
        }
    }
}

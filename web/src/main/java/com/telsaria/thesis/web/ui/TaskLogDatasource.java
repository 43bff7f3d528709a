/*
 * A tree-table datasource with no caption items whose loadTree returns null, so it builds no tree
 * of its own.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;

import java.util.Map;

public class TaskLogDatasource extends AbstractTreeTableDatasource {

    @Override
    public boolean isCaption(Object itemId) {
        return false;
    }

    @Override
    public String getCaption(Object itemId) {
        return null;
    }

    @Override
    protected Tree loadTree(Map params) {
        return null;
    }
}

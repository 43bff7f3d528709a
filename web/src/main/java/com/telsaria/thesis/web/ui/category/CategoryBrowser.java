/*
 * Lookup screen whose init only forwards parameters to the base AbstractLookup.
 */
package com.telsaria.thesis.web.ui.category;

import com.telsaria.cuba.gui.components.AbstractLookup;

import java.util.Map;

public class CategoryBrowser extends AbstractLookup {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
    }

}

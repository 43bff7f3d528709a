/*
 * Lookup screen for organizations; init only delegates to the base lookup initialization.
 */
package com.telsaria.thesis.web.ui.organization;

import com.telsaria.cuba.gui.components.AbstractLookup;

import java.util.Map;

public class OrganizationBrowser extends AbstractLookup {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
    }
}

/*
 * Lookup screen with no behaviour of its own; init only delegates to the base class.
 */
package com.telsaria.thesis.web.ui.twincolumnexample;

import com.telsaria.cuba.gui.components.AbstractLookup;

import java.util.Map;

public class ThesisTwinColumnExampleBrowse extends AbstractLookup {
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
    }

}

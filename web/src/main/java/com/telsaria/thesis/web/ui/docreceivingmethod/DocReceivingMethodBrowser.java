/*
 * Lookup screen that adds no behaviour of its own: init only passes its parameters on to
 * AbstractLookup.
 */
package com.telsaria.thesis.web.ui.docreceivingmethod;

import com.telsaria.cuba.gui.components.AbstractLookup;

import java.util.Map;

public class DocReceivingMethodBrowser extends AbstractLookup {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
    }

}

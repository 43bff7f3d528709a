package com.telsaria.thesis.web.toolkit.ui;

import com.telsaria.cuba.web.widgets.CubaRowsCount;

/**
 * Rows counter of the project's tables: the framework's Vaadin rows counter with its own style.
 */
public class ThesisRowsCount extends CubaRowsCount {

    public ThesisRowsCount() {
        addStyleName("thesis-rows-count");
    }
}

/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin group box: a captioned panel (clicks on it can be listened to). */
public class CubaGroupBox extends com.vaadin.ui.Panel {
}

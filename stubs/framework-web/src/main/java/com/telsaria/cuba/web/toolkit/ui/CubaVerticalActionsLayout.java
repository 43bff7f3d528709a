/* Stand-in for the framework's Vaadin web tier (its older widget package), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.toolkit.ui;

/** The vertical actions layout under the older widget package: the layout a lookup window is built in. */
public class CubaVerticalActionsLayout extends com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout {
}

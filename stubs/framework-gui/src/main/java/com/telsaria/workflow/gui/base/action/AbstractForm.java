/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import com.telsaria.cuba.gui.components.AbstractWindow;

/**
 * A form a process action's chain opens (a comment, a date, a choice): a window that closes with
 * "commit" to go on with the action or with "cancel" to stop it.
 */
public class AbstractForm extends AbstractWindow {

    public static final String COMMIT_ACTION = "commit";
    public static final String CANCEL_ACTION = "cancel";

    @javax.inject.Inject
    protected com.telsaria.cuba.core.global.Configuration configuration;
}

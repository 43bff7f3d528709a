/*
 * A lookup screen that adds nothing to AbstractLookup; all its behaviour is inherited.
 */
package com.telsaria.thesis.web.ui.legaldoc.edmsending;

import com.telsaria.cuba.gui.components.AbstractLookup;

public class EdmSendingBrowse extends AbstractLookup {
}

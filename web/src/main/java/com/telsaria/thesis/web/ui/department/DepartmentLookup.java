/*
 * Lookup screen for departments that adds nothing to AbstractLookup.
 */
package com.telsaria.thesis.web.ui.department;

import com.telsaria.cuba.gui.components.AbstractLookup;

public class DepartmentLookup extends AbstractLookup {
}

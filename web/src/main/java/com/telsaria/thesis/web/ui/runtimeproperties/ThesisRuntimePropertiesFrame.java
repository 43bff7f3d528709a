/*
 * Subclass of the runtime properties frame that adds no behaviour of its own.
 */
package com.telsaria.thesis.web.ui.runtimeproperties;

import com.telsaria.cuba.gui.components.RuntimePropertiesFrame;

public class ThesisRuntimePropertiesFrame extends RuntimePropertiesFrame {
}

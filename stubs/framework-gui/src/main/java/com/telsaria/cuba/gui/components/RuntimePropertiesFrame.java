/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The frame that shows an entity's runtime (dynamic attribute) properties; loaded from its XML template. */
public class RuntimePropertiesFrame extends AbstractFrame {
}

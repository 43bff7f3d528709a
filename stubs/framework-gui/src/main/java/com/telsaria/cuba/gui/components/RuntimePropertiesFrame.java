/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** The frame that shows an entity's runtime (dynamic attribute) properties; loaded from its XML template. */
public class RuntimePropertiesFrame extends AbstractFrame {

    /** The id of the frame's category picker; its caption is "categoryLabel". */
    public static final String CATEGORY_FIELD_ID = "categoryField";
    public static final String CATEGORY_LABEL_ID = "categoryLabel";

    protected boolean requiredControlEnabled = true;

    /** Shows or hides the category picker and its caption. */
    public void setCategoryFieldVisible(boolean visible) {
        for (String id : new String[]{CATEGORY_FIELD_ID, CATEGORY_LABEL_ID}) {
            Component component = getComponent(id);
            if (component != null) {
                component.setVisible(visible);
            }
        }
    }

    /** Lets the user change the category, or not. */
    public void setCategoryFieldEditable(boolean editable) {
        Component component = getComponent(CATEGORY_FIELD_ID);
        if (component instanceof Component.Editable) {
            ((Component.Editable) component).setEditable(editable);
        }
    }

    /**
     * Whether the required properties must be filled: when off, none of the frame's property
     * fields is required.
     */
    public void setRequiredControlEnabled(boolean requiredControlEnabled) {
        this.requiredControlEnabled = requiredControlEnabled;
        if (!requiredControlEnabled) {
            for (Component component : getComponents()) {
                if (component instanceof Field && !CATEGORY_FIELD_ID.equals(component.getId())) {
                    ((Field) component).setRequired(false);
                }
            }
        }
    }
}

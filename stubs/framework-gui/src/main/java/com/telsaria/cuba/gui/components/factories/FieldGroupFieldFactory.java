/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.factories;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FieldGroup;

/** Makes the component of a field group's field from its configuration. */
public interface FieldGroupFieldFactory {

    String NAME = "cuba_FieldGroupFieldFactory";

    GeneratedField createField(FieldGroup.FieldConfig fc);

    /** The component made for a field. */
    class GeneratedField {
        protected final Component component;

        public GeneratedField(Component component) {
            this.component = component;
        }

        public Component getComponent() {
            return component;
        }
    }
}

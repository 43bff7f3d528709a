/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Validatable;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.ValidationException;

import java.util.Collection;

/** Validates the visible, enabled validatable components of a screen and shows what failed. */
@org.springframework.stereotype.Component(ScreenValidation.NAME)
public class ScreenValidation {

    public static final String NAME = "cuba_ScreenValidation";

    public ValidationErrors validateUiComponents(Component.Container container) {
        return validateUiComponents(container.getComponents());
    }

    public ValidationErrors validateUiComponents(Collection<Component> components) {
        ValidationErrors errors = new ValidationErrors();
        for (Component c : components) {
            if (c instanceof Validatable && c.isVisible() && c.isEnabled()) {
                try {
                    ((Validatable) c).validate();
                } catch (ValidationException e) {
                    errors.add(c, e.getMessage());
                }
            }
        }
        return errors;
    }

    /** Shows the errors, one a line, as a tray notification of the owner's window. */
    public void showValidationErrors(FrameOwner origin, ValidationErrors errors) {
        if (errors.isEmpty()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (ValidationErrors.Item item : errors.getAll()) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(item.description);
        }
        Frame frame = origin instanceof ScreenFragment ? ((ScreenFragment) origin).getFragment()
                : UiControllerUtils.getScreen(origin).getWindow();
        frame.showNotification(sb.toString(), Frame.NotificationType.TRAY);
    }
}

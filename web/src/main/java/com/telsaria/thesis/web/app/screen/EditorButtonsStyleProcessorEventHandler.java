/*
 * Restyles the commit and close buttons of a fixed set of editor and dialog screens, chosen by
 * screen id in isApplicable. When a screen opens, handleScreenOpenedEvent removes the icon from
 * both buttons and marks the commit button with the c-primary-action style. A button is changed
 * only if it is a WebButton. A missing component is null and fails the instanceof test, so that
 * button is skipped.
 */
package com.telsaria.thesis.web.app.screen;

import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.gui.components.WebButton;

import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

@Component(EditorButtonsStyleProcessorEventHandler.NAME)
public class EditorButtonsStyleProcessorEventHandler implements ScreenOpenedEventHandler {

    public static final String NAME = "thesis_editorButtonsStyleProcessorEventHandler";

    protected final List<String> screensToReplaceEditorButtonsStyle = Arrays.asList(
            "sec$Constraint.edit",
            "sec$User.changePassword",
            "sec$Group.edit",
            "sec$SessionAttribute.edit",
            "report$Report.importDialog"
    );

    @Override
    public boolean isApplicable(Screen screen) {
        return screensToReplaceEditorButtonsStyle.contains(screen.getId());
    }

    @Override
    public void handleScreenOpenedEvent(Screen screen) {
        com.telsaria.cuba.gui.components.Component commitButton = screen.getWindow().getComponent("windowCommit");
        com.telsaria.cuba.gui.components.Component closeButton = screen.getWindow().getComponent("windowClose");
        if (commitButton instanceof WebButton) {
            ((WebButton) commitButton).setIcon("");
            commitButton.addStyleName("c-primary-action");
        }
        if (closeButton instanceof WebButton) {
            ((WebButton) closeButton).setIcon("");
        }
    }
}

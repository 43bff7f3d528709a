/*
 * A button with the "thesis-buttons-panel" style that keeps icon-only buttons icon-only. If the
 * button has an icon and no caption, a non-blank caption arriving later is moved into the
 * description (the tooltip) and the caption stays null.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.web.gui.components.WebButton;
import com.telsaria.cuba.web.toolkit.ui.CubaButton;

import org.apache.commons.lang.StringUtils;

public class WebButtonsPanelButton extends WebButton {
    public static final String NAME = "thesis_webButtonsPanelButton";

    public WebButtonsPanelButton() {
        ((CubaButton) component).addStyleName("thesis-buttons-panel");
    }

    @Override
    public void setCaption(String caption) {
        boolean wasEmptyCaption = StringUtils.isBlank(getCaption());

        // For example, with an icon set and no caption, setCaption("Save") gives description
        // "Save" and caption null. Once a caption exists, later captions are set normally.
        if(wasEmptyCaption && !StringUtils.isBlank(getIcon()) && !StringUtils.isBlank(caption)) {
            setDescription(caption);
            // The super call bypasses this override, so clearing the caption does not re-enter
            // this logic.
            super.setCaption(null);
        } else {
            super.setCaption(caption);
        }
    }

    @Override
    public void setAction(Action action) {
        boolean wasEmptyCaption = StringUtils.isBlank(getCaption());
        String oldDesc = getDescription();

        super.setAction(action);

        if(wasEmptyCaption && !StringUtils.isBlank(getIcon()) && !StringUtils.isBlank(getCaption())) {
            // A description that was set before the action is kept; only when none existed does
            // the action's caption become the tooltip.
            String description = oldDesc != null ? oldDesc : getCaption();
            setDescription(description);
            super.setCaption(null);
        }
    }
}

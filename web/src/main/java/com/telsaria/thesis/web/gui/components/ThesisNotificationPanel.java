/*
 * Exposes a NotificationPanel widget as a GUI component and forwards requests to refresh its
 * notification range to that widget.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.thesis.gui.components.NotificationPanelComponent;

public class ThesisNotificationPanel extends WebAbstractComponent<NotificationPanel> implements NotificationPanelComponent {

    public ThesisNotificationPanel() {
        // The widget is created in the constructor through an overridable factory method, so
        // subclasses can supply a different panel.
        component = createComponent();
    }

    protected NotificationPanel createComponent() {
        return new NotificationPanel();
    }

    @Override
    public void updateNotificationRange() {
        component.updateNotificationRange();
    }
}

/*
 * Frame-bound notification panel that can be told to refresh its shown range.
 */
package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Component;

public interface NotificationPanelComponent extends Component.BelongToFrame{
    String NAME = "notificationPane";

    void updateNotificationRange();
}

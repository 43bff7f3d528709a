/*
 * Creates the notification panel under its registered name and the element's id. loadComponent
 * then applies the common attributes and binds it to the frame, so it relies on createComponent
 * having run first.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.NotificationPanelComponent;

/**
 * Loads a {@code notificationPane} element.
 */
public class ThesisNotificationPanelLoader extends AbstractComponentLoader<NotificationPanelComponent> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(NotificationPanelComponent.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);
    }
}

/*
 * Creates the card deadline component under its registered name and the element's id.
 * loadComponent then loads the common attributes and binds it to the frame, using the
 * resultComponent that createComponent must set first.
 */
package com.telsaria.thesis.gui.xml.layout.loaders;

import com.telsaria.cuba.gui.xml.layout.loaders.AbstractComponentLoader;
import com.telsaria.thesis.gui.components.CardDeadlineComponent;

/**
 * Loads a {@code cardDeadlineComponent} element. The screen initializes the component itself.
 */
public class ThesisCardDeadlineComponentLoader extends AbstractComponentLoader<CardDeadlineComponent> {

    @Override
    public void createComponent() {
        resultComponent = factory.createComponent(CardDeadlineComponent.NAME);
        loadId(resultComponent, element);
    }

    @Override
    public void loadComponent() {
        loadCommon(resultComponent, element);
        assignFrame(resultComponent);
    }
}

/*
 * Contract for a builder that creates attachment actions for a card and supplies the popup
 * component holding them.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.Card;

public interface PopupAttachmentActionsBuilder {
    /**
     * Bean name that PopupComponentFactory uses to obtain a prototype instance.
     */
    String NAME = "ts_PopupAttachmentActionsBuilder";

    Component getPopupContent();

    void createActions(Card card);

    void createActions(Card card, CollectionDatasource datasource);

    void addHandler(Window.CloseListener closeListener);
}

package com.telsaria.thesis.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.CollectionDatasource;

/**
 * Component that shows selected cards with deadlines
 */
public interface CardDeadlineComponent extends Component.BelongToFrame {
    /**
     * Component name used to create it.
     */
    String NAME = "cardDeadlineComponent";

    /**
     * Datasource holding the cards shown with their deadlines.
     */
    CollectionDatasource getCardDeadlineDatasource();
}

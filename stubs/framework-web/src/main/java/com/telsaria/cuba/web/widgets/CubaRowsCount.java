/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

/** The Vaadin rows counter of a table: previous page, the rows shown, count of all rows, next page. */
public class CubaRowsCount extends HorizontalLayout {

    protected final Button prevButton = new Button("<");
    protected final Label label = new Label();
    protected final Button countButton = new Button("?");
    protected final Button nextButton = new Button(">");

    public CubaRowsCount() {
        setMargin(false);
        addComponents(prevButton, label, countButton, nextButton);
    }

    public Button getPrevButton() {
        return prevButton;
    }

    public Label getLabel() {
        return label;
    }

    public Button getCountButton() {
        return countButton;
    }

    public Button getNextButton() {
        return nextButton;
    }
}

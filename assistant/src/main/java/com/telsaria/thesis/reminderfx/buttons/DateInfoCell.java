/*
 * Renders the row's Card finish plan date and coming date through
 * ElementCreator.createVBoxDateCreator, ignoring the cell's own Boolean value; empty rows are
 * cleared.
 */
package com.telsaria.thesis.reminderfx.buttons;

import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.layout.HBox;

/**
 * Table cell with finish Date Plan and coming date
 */
public class DateInfoCell extends TableCell<Card, Boolean> {

    @Override
    protected void updateItem(Boolean t, boolean empty) {
        super.updateItem(t, empty);
        if (empty || getTableRow().getItem() == null) {
            setGraphic(null);
            setText("");
        } else {
            if (getTableRow().getItem() instanceof Card) {
                Card card = getTableRow().getItem();
                setGraphic(ElementCreator.createVBoxDateCreator(card.getFinishDatePlan(), card.getComingDate()));
            } else if (((TableRow) getTableRow()).getItem() instanceof Node) {
                // A row holding a Node gets an empty HBox, which replaces any date graphic left in
                // this reused cell.
                setGraphic(new HBox());
            }
        }
    }

}

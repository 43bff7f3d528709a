/*
 * Renders a table cell whose graphic comes from the row's Card rather than the cell's own Boolean
 * value: theme, comment, state message, current column width and new flag are passed to
 * ElementCreator.createVBoxInfo, and empty rows are cleared.
 */
package com.telsaria.thesis.reminderfx.buttons;

import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.utils.ElementCreator;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

/**
 * Table cell with theme information
 */
public class CardInfoCell extends TableCell<Card, Boolean> {

	@Override
	protected void updateItem(Boolean t, boolean empty) {
		super.updateItem(t, empty);
		if (empty || getTableRow().getItem() == null) {
			setGraphic(null);
			setText("");
		} else {
			if (getTableRow().getItem() instanceof Card) {
				Card card = getTableRow().getItem();
				setGraphic(ElementCreator.createVBoxInfo(card.getTheme(),
						card.getCommentMsg(), card.getStateMsg(),
						getTableColumn().getWidth(), card.isNew()));
			} else if (((TableRow) getTableRow()).getItem() instanceof Node) {
				// A row holding a Node instead of a Card shows that Node itself as the graphic.
				setGraphic((Node) ((TableRow) getTableRow()).getItem());
			}
		}

	}


}

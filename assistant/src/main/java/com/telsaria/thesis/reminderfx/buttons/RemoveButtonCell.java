/*
 * Shows a fixed-size remove button in table rows whose Card has a non-null isNew value. A click
 * captures the row's Card and table, then on the JavaFX thread asks WriterController to select the
 * main config matching the card's URL and login; only when that succeeds is the stored card info
 * removed, the card marked as removed from notification in all tasks, dropped from new tasks and
 * the table, and the tray icon refreshed once the table is empty.
 */
package com.telsaria.thesis.reminderfx.buttons;

import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.tray.ReminderTrayIcon;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

/**
 * Table cell with Button for remove notification
 */
public class RemoveButtonCell extends TableCell<Card, Boolean> {
	
	private final Button cellButton = new Button("RemoveAction");
	/**
	 * Edge length 16 scaled by ScalerHelper and truncated to int; every size bound of the button
	 * is pinned to it.
	 */
	private int size = (int) ScalerHelper.scale(16);
	
	/**
	 * Default constructor
	 */
	public RemoveButtonCell() {
		
		cellButton.getStyleClass().add("removeButton");
		ScalerHelper.scaleButton(cellButton);
		cellButton.setPrefHeight(size);
		cellButton.setMinHeight(size);
		cellButton.setMaxHeight(size);
		cellButton.setPrefWidth(size);
		cellButton.setMinWidth(size);
		cellButton.setMaxWidth(size);
		cellButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

		//Button click listener
		cellButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent t) {

				final Object item = RemoveButtonCell.this.getTableRow().getItem();
				final TableView<Card> tableView = RemoveButtonCell.this.getTableView();
				// Rows holding something other than a Card, or a cell not attached to a table,
				// ignore the click.
				if (!(item instanceof Card) || tableView == null) {
					return;
				}
				final Card card = (Card) item;
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// The card may have left the table between the click and this deferred
						// run; in that case nothing is changed.
						if (!tableView.getItems().contains(card)) {
							return;
						}
						WriterController controller = WriterController.getInstance();
						if(controller.selectMainConfigBy(card.getUrl(),
								card.getUserLogin())) {

							// Remove card info
							controller.removeCardInfo(card.getId());
							// indexOf finds the card through equals, so the flag is set on the
							// list's own element, which need not be the same object.
							int index = controller.getAllTasks().indexOf(card);
							if (index >= 0) {
								controller.getAllTasks().get(index).setRemovedFromNotification(true);
							}
							controller.getNewTasks().remove(card);

							// The card captured at click time is removed from the table last.
							tableView.getItems().remove(card);
							if (tableView.getItems().isEmpty()) {
								ReminderTrayIcon.getInstance().updateIcon();
							}
						}
					}
				});
			}
			
		});
	}
	
	
	/* (non-Javadoc)
	 * @see javafx.scene.control.Cell#updateItem(java.lang.Object, boolean)
	 */
	@Override
	protected void updateItem(Boolean t, boolean empty) {
		super.updateItem(t, empty);
		if (empty || getTableRow().getItem() == null) {
			setGraphic(null);
			setText("");
		} else {
			// Outside Java 8 the cell is styled through the removeCell class; on Java 8 it is
			// centred directly.
			if (!WriterController.is8JavaVersion()) {
				getStyleClass().add("removeCell");
			} else {
				this.setAlignment(Pos.CENTER);
			}
			if (getTableRow().getItem() instanceof Card) {
				if (getTableRow().getItem().isNew() != null) {
					setGraphic(cellButton);
				} else {
					setGraphic(null);
				}
			} else if (((TableRow) getTableRow()).getItem() instanceof Node) {
				setGraphic(new HBox());
			}
		}
	}
}

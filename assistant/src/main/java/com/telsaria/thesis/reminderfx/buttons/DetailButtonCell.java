/*
 * Shows a fixed-size button in table rows whose Card has a non-null isNew value; clicking asks
 * WriterController to open that row's card URL, passing false as the second argument, while rows
 * holding a Node get an empty placeholder.
 */
package com.telsaria.thesis.reminderfx.buttons;

import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.utils.ScalerHelper;
import com.telsaria.thesis.reminderfx.utils.WriterController;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.layout.HBox;

/**
 * Table cell with Button for opening the card URL
 */
public class DetailButtonCell extends TableCell<Card, Boolean> {
	
	private final Button cellButton = new Button("InfoAction");
	/**
	 * Edge length is 16 scaled by ScalerHelper and truncated to int; min, pref and max width and
	 * height are all pinned to it, so the button keeps that size whatever the column width.
	 */
	private int size = (int) ScalerHelper.scale(16);
	
	/**
	 * Default constructor
	 */
	public DetailButtonCell() {
		
		cellButton.getStyleClass().add("detailButton");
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
				// The row is read at click time, so the URL belongs to whatever Card this reused
				// cell currently shows.
				WriterController.getInstance().openUrl(DetailButtonCell.this.getTableRow().getItem().getUrl(), false);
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
			this.setAlignment(Pos.CENTER);
			if (getTableRow().getItem() instanceof Card) {
				// Cards whose isNew is null get no button.
				if (getTableRow().getItem().isNew() != null) {
					setGraphic(cellButton);
				} else {
					setGraphic(null);
				}
			} else if (((TableRow) getTableRow()).getItem() instanceof Node) {
				// Rows holding a Node get an empty HBox instead of the button.
				setGraphic(new HBox());
			}
		}
	}
	
}

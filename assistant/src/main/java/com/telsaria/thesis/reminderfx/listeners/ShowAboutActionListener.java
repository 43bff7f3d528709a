/*
 * Tray menu handler that runs the inherited handling, then shows the About view on the JavaFX
 * thread, since AWT menu events arrive on the AWT event thread.
 */
package com.telsaria.thesis.reminderfx.listeners;

import com.telsaria.thesis.reminderfx.tray.TrayController;

import java.awt.event.ActionEvent;

import javafx.application.Platform;

/**
 * About action menu tray
 */
public class ShowAboutActionListener extends WeeknessActionListener{

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				TrayController.getInstance().showAbout();
			}
		});
	}
}

/*
 * Tray menu handler that runs the inherited action handling and then closes the application
 * through TrayController.
 */
package com.telsaria.thesis.reminderfx.listeners;

import com.telsaria.thesis.reminderfx.tray.TrayController;

import java.awt.event.ActionEvent;

/**
 * Exit action menu tray 
 */
public class ExitActionListener extends WeeknessActionListener {

	@Override
	public void actionPerformed(ActionEvent e) {
		super.actionPerformed(e);
		TrayController.getInstance().closeApp();
	}

}

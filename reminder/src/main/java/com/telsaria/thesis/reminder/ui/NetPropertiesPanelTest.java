/*
 * Opens a fixed-size frame with the properties panel and separate Test and Save buttons, which are
 * passed in params and wired to the panel's command listeners.
 */
package com.telsaria.thesis.reminder.ui;

import com.telsaria.thesis.reminder.ui.utils.MessageUtils;

import java.awt.FlowLayout;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;

public class NetPropertiesPanelTest {
	
	public static void main(String[] args) throws Exception {
		final JFrame frame = new JFrame();
		frame.setLayout(new FlowLayout());
	    frame.setSize(330, 510);
	    frame.setResizable(false);
	    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    JButton test = new JButton(MessageUtils.getMessage("test"));
	    JButton save = new JButton(MessageUtils.getMessage("save"));
	    Map<String, Object> params = new HashMap<String, Object>();
	    params.put("test", test);
	    params.put("save", save);
	    // The panel's own "test" button replaces the params "test" entry in its map, so of the
	    // outside buttons only Save is disabled and re-enabled by the panel.
	    final NetPropertiesPanel propertiesPanel = new NetPropertiesPanel(frame, params);
	    save.addActionListener(propertiesPanel.getSaveActionListener());
	    test.addActionListener(propertiesPanel.getTestActionListener());
	    frame.add(propertiesPanel);
	    frame.add(test);
	    frame.add(save);
	    frame.setVisible(true);
	}
}

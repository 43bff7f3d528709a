/*
 * Builds a Swing menu item whose label is looked up in the bundle under menuName. The key itself
 * is set as the component name, and the given listener is attached. On macOS the item also gets a
 * plain 14-point "Sans" font.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.OSValidator;

import java.awt.Font;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JMenuItem;

public class SwingComponentHelper {

  public static JMenuItem createJMenuItem(String menuName, ResourceBundle bundle, ImageIcon imageIcon, ActionListener menuActionListener){
    JMenuItem menuItem = new JMenuItem(bundle.getString(menuName), imageIcon);
    menuItem.setName(menuName);
    menuItem.addActionListener(menuActionListener);
    if (OSValidator.isMac()) {
      menuItem.setFont(new Font("Sans", Font.PLAIN, 14));
    }
    return menuItem;
  }
}

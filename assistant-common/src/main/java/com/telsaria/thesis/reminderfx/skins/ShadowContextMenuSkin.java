/*
 * Skins a ContextMenu by putting a faint drop shadow on its root node: black at 20% opacity,
 * offset 3 right and 3 down, with a 5 by 5 blur.
 */
package com.telsaria.thesis.reminderfx.skins;

import javafx.scene.control.skin.ContextMenuSkin;

import javafx.scene.control.ContextMenu;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;

public class ShadowContextMenuSkin extends ContextMenuSkin {

    public ShadowContextMenuSkin(ContextMenu contextMenu) {
        super(contextMenu);
        DropShadow shadow = new DropShadow();
        shadow.setOffsetY(3.0);
        shadow.setHeight(5.0);
        shadow.setOffsetX(3.0);
        shadow.setWidth(5.0);
        shadow.setColor(new Color(0, 0, 0, 0.2));
        getNode().setEffect(shadow);
    }
}

/*
 * A Vaadin action that opens the card link frame as a dialog of width 400. The frame receives,
 * under the "link" parameter, a link the handler builds from the entity last given to setEntity.
 */
package com.telsaria.thesis.web.actions;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.web.App;
import com.vaadin.event.Action;

import java.util.HashMap;
import java.util.Map;

public class ThesisCardLinkAction extends Action {
    private CardLinkHandler handler = new CardLinkHandler();
    private Entity entity;

    private Messages messages = AppBeans.get(Messages.NAME);

    public ThesisCardLinkAction(String id) {
        super(id);
    }

    public void actionPerform(Component component) {
        // The window info is looked up by the screen id "cardLinkFrame" on every call. The width
        // is set on the dialog options of the window just opened.
        WindowInfo linkFrame = AppBeans.get(WindowConfig.class).getWindowInfo("cardLinkFrame");
        WindowManager manager = App.getInstance().getWindowManager();
        Map<String, Object> params = new HashMap<>();
        params.put("link", handler.makeLink(entity));
        manager.openWindow(linkFrame, WindowManager.OpenType.DIALOG, params).getDialogOptions().setWidth(400f);
    }

    @Override
    public String getCaption() {
        return messages.getMessage(getClass(), "table.showLinkAction");
    }

    /**
     * Call this before actionPerform: the link is made from whatever entity is stored here at that
     * moment.
     */
    public void setEntity(Entity entity) {
        this.entity = entity;
    }
}

/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;

/** A table action that shows a link to the selected entity (the handler makes it) in a message dialog. */
public class ShowLinkAction extends AbstractAction {

    public static final String ACTION_ID = "showLink";

    protected final CollectionDatasource ds;
    protected final Handler handler;

    public ShowLinkAction(CollectionDatasource ds, Handler handler) {
        super(ACTION_ID);
        this.ds = ds;
        this.handler = handler;
    }

    @Override
    public void actionPerform(Component component) {
        Entity item = ds.getItem();
        if (item == null) {
            return;
        }
        App.getInstance().getWindowManager().showMessageDialog(getCaption(), handler.makeLink(item),
                Frame.MessageType.CONFIRMATION);
    }

    /** Makes the link to an entity. */
    public interface Handler {
        String makeLink(Entity entity);
    }
}

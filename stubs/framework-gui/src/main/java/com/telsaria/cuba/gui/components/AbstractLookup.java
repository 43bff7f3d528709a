/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;
import java.util.Collections;

/** The controller of a legacy lookup screen: hands the items picked in its lookup component to the handler. */
public class AbstractLookup extends AbstractWindow implements Window.Lookup {

    protected Component lookupComponent;
    protected Handler lookupHandler;
    protected Validator lookupValidator;

    public AbstractLookup() {
        // not opened to pick (from the menu): the screen is shown in its plain window, which is its own frame
        frame.setFrame(frame);
    }

    @Override
    public Component getLookupComponent() {
        return lookupComponent;
    }

    @Override
    public void setLookupComponent(Component lookupComponent) {
        this.lookupComponent = lookupComponent;
    }

    @Override
    public void setLookupHandler(Handler handler) {
        this.lookupHandler = handler;
        // opened to pick (a handler given), its frame is the lookup itself: getFrame() is a Window.Lookup only then
        frame.setFrame(handler != null ? null : frame);
    }

    @Override
    public void setLookupValidator(Validator validator) {
        this.lookupValidator = validator;
    }

    /** Hands the selected items to the handler and closes. */
    @SuppressWarnings("unchecked")
    public void select() {
        if (lookupValidator != null && !lookupValidator.validate()) {
            return;
        }
        Collection<Entity> selected = lookupComponent instanceof ListComponent
                ? ((ListComponent) lookupComponent).getSelected() : Collections.emptySet();
        close(SELECT_ACTION_ID);
        if (lookupHandler != null) {
            lookupHandler.handleLookup(selected);
        }
    }

    /**
     * Adds the lookup window's select and cancel actions ("lookupSelectAction", "lookupCancelAction") and binds its
     * lookup component.
     */
    public void initLookupLayout() {
        if (lookupComponent != null) {
            setupLookupComponent();
        }
        if (getAction("lookupSelectAction") == null) {
            addAction(new AbstractAction("lookupSelectAction") {
                @Override
                public void actionPerform(Component component) {
                    select();
                }
            });
        }
        if (getAction("lookupCancelAction") == null) {
            addAction(new AbstractAction("lookupCancelAction") {
                @Override
                public void actionPerform(Component component) {
                    close(Window.CLOSE_ACTION_ID);
                }
            });
        }
    }

    /** Binds the lookup component: a double click or Enter on a table row (or a tree item click) selects. */
    protected void setupLookupComponent() {
        Action selectAction = new AbstractAction("lookupSelect") {
            @Override
            public void actionPerform(Component component) {
                select();
            }
        };
        if (lookupComponent instanceof Table) {
            ((Table) lookupComponent).setItemClickAction(selectAction);
            ((Table) lookupComponent).setEnterPressAction(selectAction);
        } else if (lookupComponent instanceof Tree) {
            ((Tree) lookupComponent).setItemClickAction(selectAction);
        }
    }
}

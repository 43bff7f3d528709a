/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.vaadin.ui.Button;
import com.vaadin.ui.CssLayout;
import com.vaadin.ui.Label;

/** The Vaadin token list: a token (caption and remove button) per item, then the picker that adds items. */
public class CubaTokenList<T extends Entity> extends CssLayout {

    protected final WebTokenList<T> owner;

    public CubaTokenList(WebTokenList<T> owner) {
        this.owner = owner;
        setPrimaryStyleName("c-tokenlist");
    }

    /** Rebuilds the tokens and the picker from the owner's items. */
    public void refreshComponent() {
        removeAllComponents();
        CssLayout tokens = new CssLayout();
        tokens.setStyleName("c-tokenlist-scrollbox");
        if (owner.getValue() != null) {
            for (T item : owner.getValue()) {
                CssLayout token = new CssLayout();
                token.setStyleName("c-tokenlist-label");
                Label caption = new Label(owner.getItemCaption(item));
                token.addComponent(caption);
                if (owner.isEditable()) {
                    Button remove = new Button("\u00d7", e -> owner.removeItem(item));
                    remove.setStyleName("c-tokenlist-label-close");
                    token.addComponent(remove);
                }
                String style = owner.getTokenStyle(item);
                if (style != null) {
                    token.addStyleName(style);
                }
                tokens.addComponent(token);
            }
        }
        addComponent(tokens);
        if (owner.isEditable() && owner.lookupPickerField != null) {
            addComponent(WebComponentsHelper.getComposition(owner.lookupPickerField));
        }
    }
}

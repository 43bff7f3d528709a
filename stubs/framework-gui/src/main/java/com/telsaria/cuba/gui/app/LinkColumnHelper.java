/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Table;

/** Shows a table column as links: the cell is a link button with the property's value that hands the row on. */
public class LinkColumnHelper {

    /** What a click on the link of a row does. */
    @FunctionalInterface
    public interface Handler {
        void onClick(Entity entity);
    }

    @SuppressWarnings("unchecked")
    public static void initColumn(Table table, String propertyName, Handler handler) {
        table.addGeneratedColumn(propertyName, entity -> {
            Entity row = entity;
            Object value = row.getValueEx(propertyName);
            Button button = AppBeans.get(UiComponents.class).create(Button.NAME);
            button.setStyleName("link");
            button.setCaption(value == null ? "" : String.valueOf(value));
            button.addClickListener(e -> handler.onClick(row));
            return button;
        });
    }
}

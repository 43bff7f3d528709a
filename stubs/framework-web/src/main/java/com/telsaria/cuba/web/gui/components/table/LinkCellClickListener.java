/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components.table;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;

/**
 * Opens the editor of a link cell's entity (the value at the column, or the row itself) and hands the committed
 * item back to the row.
 */
public class LinkCellClickListener implements Table.CellClickListener<Entity> {

    protected final Table table;
    protected final BeanLocator beanLocator;

    public LinkCellClickListener(Table table, BeanLocator beanLocator) {
        this.table = table;
        this.beanLocator = beanLocator;
    }

    @Override
    public void onClick(Entity rowItem, String columnId) {
        Object value = rowItem.getValueEx(columnId);
        Entity entity = value instanceof Entity ? (Entity) value : rowItem;
        Window.Editor editor = table.getFrame().openEditor(entity, WindowManager.OpenType.THIS_TAB);
        editor.addCloseWithCommitListener(() -> handleEditorCommit(editor.getItem(), rowItem, columnId));
    }

    protected void handleEditorCommit(Entity editorItem, Entity rowItem, String columnId) {
        rowItem.setValueEx(columnId, editorItem);
    }
}

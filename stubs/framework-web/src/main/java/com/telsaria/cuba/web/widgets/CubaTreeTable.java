/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.widgets;

/** The framework's Vaadin tree table: the compatibility tree table with the presentations control. */
public class CubaTreeTable extends com.vaadin.v7.ui.TreeTable implements CubaEnhancedTable {

    protected com.vaadin.ui.Component presentations;

    /** Its shortcuts act while the focus is in the table, not on the whole page (a text field's Ctrl+A selects its text). */
    protected final TableShortcuts shortcuts = new TableShortcuts(this);

    @Override
    public com.vaadin.shared.Registration addShortcutListener(com.vaadin.event.ShortcutListener shortcut) {
        return shortcuts.add(shortcut);
    }

    @Override
    public void removeShortcutListener(com.vaadin.event.ShortcutListener shortcut) {
        shortcuts.remove(shortcut);
    }

    @Override
    public com.vaadin.ui.Component getPresentations() {
        return presentations;
    }

    @Override
    public boolean disableContentBufferRefreshing() {
        return disableContentRefreshing();
    }

    @Override
    public void enableContentBufferRefreshing(boolean refreshContent) {
        enableContentRefreshing(refreshContent);
    }

    /**
     * A generated column named by a property path takes the place of the column of that path, with its header: of the
     * column named by the path's text where the table has one (the descriptors' columns), else of the column named by
     * the path itself (a column made in code with its property path).
     */
    @Override
    public void addGeneratedColumn(Object id, ColumnGenerator generatedColumn) {
        super.addGeneratedColumn(columnId(id), generatedColumn);
    }

    @Override
    public boolean removeGeneratedColumn(Object columnId) {
        return super.removeGeneratedColumn(columnId(columnId));
    }

    protected Object columnId(Object id) {
        return id instanceof com.telsaria.chile.core.model.MetaPropertyPath
                && (getContainerPropertyIds().contains(id.toString()) || getColumnGenerator(id.toString()) != null)
                ? id.toString() : id;
    }

    protected boolean customPopupAutoClose;

    @Override
    public boolean isCustomPopupAutoClose() {
        return customPopupAutoClose;
    }

    @Override
    public void setCustomPopupAutoClose(boolean customPopupAutoClose) {
        this.customPopupAutoClose = customPopupAutoClose;
    }
}

/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.ResizableTextArea;

/** A text area over the Vaadin text area; rows and word wrap are the Vaadin area's. */
public class WebResizableTextArea<V> extends WebAbstractTextField<com.vaadin.ui.TextArea, V>
        implements ResizableTextArea<V> {

    protected int columns;
    protected boolean resizable;

    public WebResizableTextArea() {
        component = new com.vaadin.ui.TextArea();
        initComponent();
    }

    @Override
    public int getRows() {
        return component.getRows();
    }

    @Override
    public void setRows(int rows) {
        component.setRows(rows);
    }

    @Override
    public int getColumns() {
        return columns;
    }

    @Override
    public void setColumns(int columns) {
        this.columns = columns;
    }

    @Override
    public boolean isWordWrap() {
        return component.isWordWrap();
    }

    @Override
    public void setWordWrap(boolean wordWrap) {
        component.setWordWrap(wordWrap);
    }

    @Override
    public void setResizable(boolean resizable) {
        this.resizable = resizable;
    }
}

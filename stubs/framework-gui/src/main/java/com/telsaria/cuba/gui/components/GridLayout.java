/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

/** A grid of cells, each holding a component that may span several cells. */
public interface GridLayout extends Layout, Layout.Spacing, Layout.Margin, Component.BelongToFrame,
        Component.HasCaption, Component.HasIcon, LayoutClickNotifier, ComponentContainer {

    String NAME = "grid";

    void add(Component component, int col, int row);

    void add(Component component, int col, int row, int col2, int row2);

    int getRows();

    void setRows(int rows);

    int getColumns();

    void setColumns(int columns);

    float getColumnExpandRatio(int col);

    void setColumnExpandRatio(int col, float ratio);

    float getRowExpandRatio(int row);

    void setRowExpandRatio(int row, float ratio);

    Component getComponent(int columnIndex, int rowIndex);

    Area getComponentArea(Component component);

    /** The cells a component occupies. */
    class Area {
        private final Component component;
        private final int column1;
        private final int row1;
        private final int column2;
        private final int row2;

        public Area(Component component, int column1, int row1, int column2, int row2) {
            this.component = component;
            this.column1 = column1;
            this.row1 = row1;
            this.column2 = column2;
            this.row2 = row2;
        }

        public Component getComponent() {
            return component;
        }

        public int getColumn1() {
            return column1;
        }

        public int getRow1() {
            return row1;
        }

        public int getColumn2() {
            return column2;
        }

        public int getRow2() {
            return row2;
        }
    }

    /** Removes each of the components (nulls are skipped). */
    default void remove(Component... childComponents) {
        for (Component childComponent : childComponents) {
            if (childComponent != null) {
                remove(childComponent);
            }
        }
    }
}

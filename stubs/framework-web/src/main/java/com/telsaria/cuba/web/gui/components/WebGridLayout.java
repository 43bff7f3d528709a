/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.GridLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/** A grid layout over a Vaadin GridLayout; each child occupies the cells it was added to. */
public class WebGridLayout extends WebAbstractComponent<com.vaadin.ui.GridLayout> implements GridLayout {

    protected final List<Component> ownComponents = new ArrayList<>();
    protected final List<Consumer<LayoutClickEvent>> layoutClickListeners = new ArrayList<>();

    public WebGridLayout() {
        component = new com.vaadin.ui.GridLayout();
        component.setMargin(false);
        component.setSpacing(false);
    }

    @Override
    public void add(Component childComponent) {
        add(childComponent, 0, component.getRows());
    }

    @Override
    public void add(Component childComponent, int col, int row) {
        add(childComponent, col, row, col, row);
    }

    @Override
    public void add(Component childComponent, int col, int row, int col2, int row2) {
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(childComponent);
        if (row2 >= component.getRows()) {
            component.setRows(row2 + 1);
        }
        if (col2 >= component.getColumns()) {
            component.setColumns(col2 + 1);
        }
        component.addComponent(vComponent, col, row, col2, row2);
        ownComponents.add(childComponent);
        childComponent.setParent(this);
        if (frame != null && childComponent instanceof BelongToFrame && ((BelongToFrame) childComponent).getFrame() == null) {
            ((BelongToFrame) childComponent).setFrame(frame);
        }
    }

    @Override
    public void setFrame(Frame frame) {
        super.setFrame(frame);
        for (Component c : ownComponents) {
            if (c instanceof BelongToFrame && ((BelongToFrame) c).getFrame() == null) {
                ((BelongToFrame) c).setFrame(frame);
            }
        }
    }

    @Override
    public void remove(Component childComponent) {
        ownComponents.remove(childComponent);
        com.vaadin.ui.Component vComponent = WebComponentsHelper.getComposition(childComponent);
        if (vComponent != null) {
            component.removeComponent(vComponent);
        }
        childComponent.setParent(null);
    }

    @Override
    public void removeAll() {
        for (Component c : new ArrayList<>(ownComponents)) {
            remove(c);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component> T getComponent(String id) {
        for (Component c : ownComponents) {
            if (id.equals(c.getId())) {
                return (T) c;
            }
            if (c instanceof Container && !(c instanceof Frame)) {
                Component nested = ((Container) c).getComponent(id);
                if (nested != null) {
                    return (T) nested;
                }
            }
        }
        return null;
    }

    @Override
    public Collection<Component> getOwnComponents() {
        return Collections.unmodifiableList(ownComponents);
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
        return component.getColumns();
    }

    @Override
    public void setColumns(int columns) {
        component.setColumns(columns);
    }

    @Override
    public float getColumnExpandRatio(int col) {
        return component.getColumnExpandRatio(col);
    }

    @Override
    public void setColumnExpandRatio(int col, float ratio) {
        component.setColumnExpandRatio(col, ratio);
    }

    @Override
    public float getRowExpandRatio(int row) {
        return component.getRowExpandRatio(row);
    }

    @Override
    public void setRowExpandRatio(int row, float ratio) {
        component.setRowExpandRatio(row, ratio);
    }

    @Override
    public Component getComponent(int columnIndex, int rowIndex) {
        com.vaadin.ui.Component vComponent = component.getComponent(columnIndex, rowIndex);
        for (Component c : ownComponents) {
            if (WebComponentsHelper.getComposition(c) == vComponent) {
                return c;
            }
        }
        return null;
    }

    @Override
    public Area getComponentArea(Component childComponent) {
        com.vaadin.ui.GridLayout.Area area = component.getComponentArea(WebComponentsHelper.getComposition(childComponent));
        return area == null ? null
                : new Area(childComponent, area.getColumn1(), area.getRow1(), area.getColumn2(), area.getRow2());
    }

    @Override
    public void setSpacing(boolean enabled) {
        component.setSpacing(enabled);
    }

    @Override
    public boolean getSpacing() {
        return component.isSpacing();
    }

    @Override
    public void setMargin(boolean enable) {
        component.setMargin(enable);
    }

    @Override
    public void setMargin(boolean topEnable, boolean rightEnable, boolean bottomEnable, boolean leftEnable) {
        component.setMargin(new com.vaadin.shared.ui.MarginInfo(topEnable, rightEnable, bottomEnable, leftEnable));
    }

    @Override
    public void addLayoutClickListener(Consumer<LayoutClickEvent> listener) {
        // Listeners are only collected in this stub and are never called when the grid is clicked,
        // unlike the framework's grid layout, which notifies them of each layout click.
        layoutClickListeners.add(listener);
    }
}

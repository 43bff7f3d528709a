/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components;

import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.data.CollectionDatasource;

import java.util.List;

import javax.annotation.Nullable;

import org.dom4j.Element;

/** A table of entities: columns (property or generated), selection, actions, styles and a buttons panel. */
public interface Table<E extends Entity> extends ListComponent<E>, Component.Editable, HasButtonsPanel,
        Component.HasCaption, Component.HasIcon, Component.HasXmlDescriptor, Component.Focusable {

    String NAME = "table";

    List<Column<E>> getColumns();

    @Nullable
    Column getColumn(String id);

    void addColumn(Column column);

    void removeColumn(Column column);

    List<Column> getNotCollapsedColumns();

    void setColumnCaption(String columnId, String caption);

    void setColumnCaption(Column column, String caption);

    void setColumnHeader(String columnId, String header);

    void setColumnCollapsed(String columnId, boolean collapsed);

    void setColumnCollapsed(Column column, boolean collapsed);

    boolean isColumnCollapsed(String columnId);

    void setColumnWidth(String columnId, int width);

    void setColumnReorderingAllowed(boolean columnReorderingAllowed);

    void setColumnControlVisible(boolean columnCollapsingAllowed);

    boolean getColumnControlVisible();

    void setColumnCollapsingAllowed(boolean columnCollapsingAllowed);

    void setDatasource(CollectionDatasource datasource);

    void setRequired(Column column, boolean required, String message);

    void addGeneratedColumn(String columnId, ColumnGenerator<? super E> generator);

    void addGeneratedColumn(String columnId, ColumnGenerator<? super E> generator,
                            Class<? extends com.telsaria.cuba.gui.components.Component> componentClass);

    void removeGeneratedColumn(String columnId);

    void addPrintable(String columnId, Printable<? super E, ?> printable);

    @Nullable
    Printable getPrintable(Column column);

    @Nullable
    Printable getPrintable(String columnId);

    void repaint();

    /** Shows a popup with the actions at the last clicked cell. */
    void showCustomPopupActions(java.util.List<Action> actions);

    void setItemClickAction(Action action);

    Action getItemClickAction();

    void setEnterPressAction(Action action);

    boolean isSortable();

    void setSortable(boolean sortable);

    void sortBy(Object propertyId, boolean ascending);

    void sort(String columnId, SortDirection direction);

    @Nullable
    SortInfo getSortInfo();

    void setContextMenuEnabled(boolean contextMenuEnabled);

    boolean isUsePresentations();

    void usePresentations(boolean b);

    void setSortEnabled(boolean sortEnabled);

    boolean isSortEnabled();

    void scrollTo(E entity);

    void setStyleProvider(@Nullable StyleProvider<? super E> styleProvider);

    void addStyleProvider(StyleProvider<? super E> styleProvider);

    void setIconProvider(ListComponent.IconProvider<? super E> iconProvider);

    void setRowHeaderMode(RowHeaderMode rowHeaderMode);

    void setColumnHeaderMode(ColumnHeaderMode columnHeaderMode);

    void setClickListener(String columnId, CellClickListener<? super E> clickListener);

    void removeClickListener(String columnId);

    void setPageLength(int pageLength);

    RowsCount getRowsCount();

    void setRowsCount(RowsCount rowsCount);

    void applySettings(Element element);

    boolean saveSettings(Element element);

    void requestFocus(E item, String columnId);

    void setVisibleColumns(List<Object> columns);

    enum SortDirection {
        ASCENDING, DESCENDING
    }

    enum RowHeaderMode {
        NONE, ICON
    }

    enum ColumnHeaderMode {
        HIDDEN, ID, EXPLICIT, EXPLICIT_DEFAULTS_ID
    }

    /**
     * Has no getters in this stub, so the sorted property and direction can't be read back, unlike
     * the framework's class, which exposes both.
     */
    class SortInfo {
        private final Object propertyId;
        private final boolean ascending;

        public SortInfo(Object propertyId, boolean ascending) {
            this.propertyId = propertyId;
            this.ascending = ascending;
        }
    }

    /** Builds the cell of a generated column. */
    @FunctionalInterface
    interface ColumnGenerator<E extends Entity> {
        @Nullable
        com.telsaria.cuba.gui.components.Component generateCell(E entity);
    }

    /** Gives the printable (export) value of a generated column's cell. */
    @FunctionalInterface
    interface Printable<E extends Entity, P> {
        P getValue(E item);
    }

    /** A column generator whose cells also have a printable value. */
    interface PrintableColumnGenerator<E extends Entity, P> extends ColumnGenerator<E>, Printable<E, P> {
    }

    /** Gives the style name of a row (property null) or a cell. */
    @FunctionalInterface
    interface StyleProvider<E extends Entity> {
        @Nullable
        String getStyleName(E entity, @Nullable String property);
    }

    /** The icon of a row: the list component's provider. */
    @FunctionalInterface
    interface IconProvider<E extends Entity> extends ListComponent.IconProvider<E> {
    }

    @FunctionalInterface
    interface CellClickListener<E extends Entity> {
        void onClick(E item, String columnId);
    }

    /** A cell of plain text. */
    class PlainTextCell implements com.telsaria.cuba.gui.components.Component.HasCaption {
        protected final String text;
        protected com.telsaria.cuba.gui.components.Component parent;
        protected String id;
        protected boolean enabled = true;
        protected boolean visible = true;
        protected String styleName;
        protected String description;

        public PlainTextCell(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        @Override
        public String getCaption() {
            return text;
        }

        @Override
        public void setCaption(String caption) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public void setId(String id) {
            this.id = id;
        }

        @Override
        public com.telsaria.cuba.gui.components.Component getParent() {
            return parent;
        }

        @Override
        public void setParent(com.telsaria.cuba.gui.components.Component parent) {
            this.parent = parent;
        }

        @Override
        public boolean isEnabled() {
            return enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        @Override
        public boolean isResponsive() {
            return false;
        }

        @Override
        public void setResponsive(boolean responsive) {
        }

        @Override
        public String getDebugId() {
            return id;
        }

        @Override
        public void setDebugId(String id) {
        }

        @Override
        public float getHeight() {
            return -1;
        }

        @Override
        public SizeUnit getHeightSizeUnit() {
            return SizeUnit.PIXELS;
        }

        @Override
        public void setHeight(String height) {
        }

        @Override
        public float getWidth() {
            return -1;
        }

        @Override
        public SizeUnit getWidthSizeUnit() {
            return SizeUnit.PIXELS;
        }

        @Override
        public void setWidth(String width) {
        }

        @Override
        public Alignment getAlignment() {
            return Alignment.TOP_LEFT;
        }

        @Override
        public void setAlignment(Alignment alignment) {
        }

        @Override
        public String getStyleName() {
            return styleName;
        }

        @Override
        public void setStyleName(String styleName) {
            this.styleName = styleName;
        }

        @Override
        public void addStyleName(String styleName) {
            this.styleName = this.styleName == null ? styleName : this.styleName + " " + styleName;
        }

        @Override
        public void removeStyleName(String styleName) {
        }

        @Override
        public <X> X unwrap(Class<X> internalComponentClass) {
            return null;
        }

        @Override
        public <X> X unwrapComposition(Class<X> internalCompositionClass) {
            return null;
        }
    }

    /** A table column: its id (property path or name), caption, width, visibility and formatter. */
    class Column<T extends Entity> implements com.telsaria.cuba.gui.components.HasXmlDescriptor, HasFormatter {
        protected Object id;
        protected String caption;
        protected String description;
        protected boolean editable;
        protected Formatter formatter;
        protected Integer width;
        protected boolean collapsed;
        protected boolean groupAllowed = true;
        protected boolean sortable = true;
        protected Class type;
        protected Element element;
        protected Integer maxTextLength;
        protected Table<T> owner;
        protected boolean visible = true;
        protected Boolean captionAsHtml;

        public Column(Object id) {
            this.id = id;
        }

        public Column(Object id, String caption) {
            this.id = id;
            this.caption = caption;
        }

        public Object getId() {
            return id;
        }

        public String getStringId() {
            if (id instanceof MetaPropertyPath) {
                return String.join(".", ((MetaPropertyPath) id).getPath());
            }
            return String.valueOf(id);
        }

        public void setId(Object id) {
            this.id = id;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
            if (owner != null) {
                owner.setColumnCaption(this, caption);
            }
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public boolean isEditable() {
            return editable;
        }

        public void setEditable(boolean editable) {
            this.editable = editable;
        }

        public Class getType() {
            return type;
        }

        public void setType(Class type) {
            this.type = type;
        }

        @Override
        public Formatter getFormatter() {
            return formatter;
        }

        @Override
        public void setFormatter(Formatter formatter) {
            this.formatter = formatter;
        }

        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
            if (owner != null) {
                owner.setColumnCollapsed(this, collapsed);
            }
        }

        public boolean isSortable() {
            return sortable;
        }

        public void setSortable(boolean sortable) {
            this.sortable = sortable;
        }

        public Integer getMaxTextLength() {
            return maxTextLength;
        }

        public void setMaxTextLength(Integer maxTextLength) {
            this.maxTextLength = maxTextLength;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public Table<T> getOwner() {
            return owner;
        }

        public void setOwner(Table<T> owner) {
            this.owner = owner;
        }

        @Override
        public Element getXmlDescriptor() {
            return element;
        }

        @Override
        public void setXmlDescriptor(Element element) {
            this.element = element;
        }

        @Override
        public String toString() {
            return id == null ? super.toString() : id.toString();
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Column && java.util.Objects.equals(((Column<?>) o).id, id);
        }

        @Override
        public int hashCode() {
            return id == null ? 0 : id.hashCode();
        }
    }

    /** The rows of the table: its datasource's items. */
    @SuppressWarnings("unchecked")
    default com.telsaria.cuba.gui.components.data.TableItems<E> getItems() {
        // Builds a new wrapper around the datasource on every call, or returns null when no
        // datasource is set, while the framework's table returns the items it already holds.
        CollectionDatasource datasource = getDatasource();
        return datasource == null ? null : new com.telsaria.cuba.gui.components.data.table.DatasourceTableItems<>(datasource);
    }

    /** Shows the component in a popup over the table (e.g. the full text of a cell). */
    void showCustomPopup(Component popupComponent);

    /** Adds the generated column at that place among the table's columns. */
    default void addGeneratedColumn(String columnId, int index, ColumnGenerator<? super E> generator) {
        addGeneratedColumn(columnId, generator);
        Object id = getColumn(columnId).getId();
        List<Object> ids = new java.util.ArrayList<>();
        for (Column<E> column : getColumns()) {
            if (!id.equals(column.getId())) {
                ids.add(column.getId());
            }
        }
        ids.add(Math.min(Math.max(index, 0), ids.size()), id);
        setVisibleColumns(ids);
    }
}

/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.gui.components;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.RowsCount;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.gui.components.table.WebTableFieldFactory;
import com.telsaria.cuba.web.widgets.CubaButton;
import com.telsaria.cuba.web.widgets.CubaEnhancedTable;
import com.telsaria.cuba.web.widgets.CubaVerticalActionsLayout;
import com.vaadin.ui.HorizontalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.dom4j.Element;
import org.springframework.beans.factory.InitializingBean;

/**
 * Base of the tables over a Vaadin compatibility table: the composition is a vertical layout of an optional top
 * panel (buttons panel, rows count) and the table; rows are the datasource's entities, keyed by id, with one
 * container property per column holding the entity's value at the column's property path.
 */
public abstract class WebAbstractTable<T extends com.vaadin.v7.ui.Table & CubaEnhancedTable, E extends Entity>
        extends WebAbstractComponent<T> implements Table<E>, InitializingBean {

    public static final String HAS_TOP_PANEL_STYLENAME = "has-top-panel";

    protected CubaVerticalActionsLayout componentComposition;
    protected HorizontalLayout topPanel;
    protected ButtonsPanel buttonsPanel;
    protected RowsCount rowsCount;
    protected List<String> internalStyles = new ArrayList<>();

    protected Security security;
    protected MetadataTools metadataTools;

    protected CollectionDatasource datasource;
    protected final Map<Object, Column> columns = new LinkedHashMap<>();
    protected final List<Action> actions = new ArrayList<>();
    protected final Map<String, ColumnGenerator> generators = new HashMap<>();
    protected final Map<String, Printable> printables = new HashMap<>();
    protected final Map<String, CellClickListener> clickListeners = new HashMap<>();
    protected final List<StyleProvider> styleProviders = new ArrayList<>();
    protected final Map<Column, String> requiredColumns = new HashMap<>();
    protected ListComponent.IconProvider iconProvider;
    protected Action itemClickAction;
    protected Action enterPressAction;
    protected boolean editable;
    protected boolean aggregatable;
    protected boolean showTotalAggregation = true;
    protected boolean textSelectionEnabled;
    protected boolean contextMenuEnabled = true;
    /** Whether the rows are being put anew for a refresh (the selection then leaves the datasource's item alone). */
    protected boolean clearingRows;
    protected boolean usePresentations;
    protected boolean multiLineCells;
    protected boolean sortable = true;
    protected WebTableFieldFactory fieldFactory;

    public WebAbstractTable() {
        component = createComponent();
        // the table fills a composition of a set height, else takes the height of its rows
        componentComposition = new CubaVerticalActionsLayout() {
            @Override
            public void setHeight(float height, Unit unit) {
                super.setHeight(height, unit);
                if (component != null) {
                    component.setHeight(height < 0 ? -1 : 100, height < 0 ? Unit.PIXELS : Unit.PERCENTAGE);
                }
            }
        };
        componentComposition.setPrimaryStyleName("c-table-composition");
        componentComposition.addComponent(component);
        componentComposition.setExpandRatio(component, 1);
        component.setWidth(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        component.setHeightUndefined();
    }

    @Override
    public com.telsaria.cuba.gui.components.SizeUnit getHeightSizeUnit() {
        return componentComposition.getHeightUnits() == com.vaadin.server.Sizeable.Unit.PERCENTAGE
                ? com.telsaria.cuba.gui.components.SizeUnit.PERCENTAGE : com.telsaria.cuba.gui.components.SizeUnit.PIXELS;
    }

    protected abstract T createComponent();

    /** Sets the Vaadin table up; called once the component's beans are set. */
    @Override
    public void afterPropertiesSet() {
        initComponent(component);
    }

    protected void initComponent(T component) {
        component.setSelectable(true);
        component.setMultiSelect(false);
        // a second click on the selected row keeps it selected
        component.setNullSelectionAllowed(false);
        component.setImmediate(true);
        component.setColumnReorderingAllowed(true);
        component.setColumnCollapsingAllowed(true);
        // the datasource's current item follows the selection (its first item); the actions re-check their state
        component.addValueChangeListener(event -> {
            if (datasource != null && !clearingRows) {
                Set<E> selected = getSelected();
                datasource.setItem(selected.isEmpty() ? null : selected.iterator().next());
            }
            for (Action action : new ArrayList<>(actions)) {
                action.refreshState();
            }
        });
        // a click on a cell of a column with a click listener calls it with the row's entity
        component.addItemClickListener(event -> {
            Column clicked = event.getPropertyId() == null ? null : columns.get(event.getPropertyId());
            CellClickListener clickListener = clicked == null ? null : clickListeners.get(clicked.getStringId());
            if (!event.isDoubleClick() && clickListener != null && datasource != null
                    && datasource.containsItem(event.getItemId())) {
                clickListener.onClick(datasource.getItem(event.getItemId()), clicked.getStringId());
            }
        });
        // a double click runs the item click action, else the table's edit action, on the clicked row, selected first
        // (a multi-select table's click sends its selection after the double click)
        component.addItemClickListener(event -> {
            Action action = itemClickAction != null ? itemClickAction : getAction("edit");
            if (event.isDoubleClick() && action != null) {
                if (datasource != null && datasource.containsItem(event.getItemId())) {
                    setSelected((E) datasource.getItem(event.getItemId()));
                }
                if (action.isEnabled()) {
                    action.actionPerform(this);
                }
            }
        });
        component.addShortcutListener(new com.vaadin.event.ShortcutListener("tableSelectAll",
                com.vaadin.event.ShortcutAction.KeyCode.A, new int[]{com.vaadin.event.ShortcutAction.ModifierKey.CTRL}) {
            @Override
            public void handleAction(Object sender, Object target) {
                if (isMultiSelect()) {
                    component.setValue(new LinkedHashSet<>(component.getItemIds()));
                }
            }
        });
        fieldFactory = createFieldFactory();
        // an editable table's editable columns edit their row entity's property in a text field (a boolean in a check box)
        component.setTableFieldFactory((container, itemId, propertyId, uiContext) -> {
            Column column = columns.get(propertyId);
            Entity entity = datasource == null || column == null || !column.isEditable() ? null
                    : datasource.getItem(itemId);
            if (entity == null) {
                return null;
            }
            com.telsaria.chile.core.model.MetaProperty metaProperty = entity.getMetaClass().getProperty(column.getStringId());
            if (metaProperty != null && metaProperty.getRange().isDatatype()
                    && Boolean.class.equals(metaProperty.getRange().asDatatype().getJavaClass())) {
                com.vaadin.v7.ui.CheckBox checkBox = new com.vaadin.v7.ui.CheckBox();
                checkBox.setImmediate(true);
                checkBox.addValueChangeListener(e -> entity.setValueEx(column.getStringId(), checkBox.getValue()));
                return checkBox;
            }
            com.vaadin.v7.ui.TextField field = new com.vaadin.v7.ui.TextField();
            field.setNullRepresentation("");
            field.setImmediate(true);
            field.addValueChangeListener(e -> entity.setValueEx(column.getStringId(), field.getValue()));
            return field;
        });
        component.addActionHandler(new ContextMenuHandler());
    }

    @Inject
    public void setSecurity(Security security) {
        this.security = security;
    }

    @Inject
    public void setMetadataTools(MetadataTools metadataTools) {
        this.metadataTools = metadataTools;
    }

    protected WebTableFieldFactory createFieldFactory() {
        return new WebTableFieldFactory(this, security, metadataTools);
    }

    @Override
    public CubaVerticalActionsLayout getComposition() {
        return componentComposition;
    }

    // top panel: buttons panel and rows count above the table

    protected HorizontalLayout createTopPanel() {
        HorizontalLayout panel = new HorizontalLayout();
        panel.setSpacing(false);
        panel.setMargin(false);
        panel.setWidth(100, com.vaadin.server.Sizeable.Unit.PERCENTAGE);
        panel.setStyleName("c-table-top");
        return panel;
    }

    protected HorizontalLayout getOrCreateTopPanel() {
        if (topPanel == null) {
            topPanel = createTopPanel();
            componentComposition.addComponentAsFirst(topPanel);
            updateCompositionStylesTopPanelVisible();
        }
        return topPanel;
    }

    protected void updateCompositionStylesTopPanelVisible() {
        if (topPanel != null && topPanel.isVisible()) {
            componentComposition.addStyleName(HAS_TOP_PANEL_STYLENAME);
            if (!internalStyles.contains(HAS_TOP_PANEL_STYLENAME)) {
                internalStyles.add(HAS_TOP_PANEL_STYLENAME);
            }
        } else {
            componentComposition.removeStyleName(HAS_TOP_PANEL_STYLENAME);
            internalStyles.remove(HAS_TOP_PANEL_STYLENAME);
        }
    }

    /** A context menu button performs its action. */
    protected void setContextMenuButtonAction(CubaButton button, Action action) {
        button.setCaption(action.getCaption());
        button.addClickListener(event -> action.actionPerform(this));
    }

    @Override
    public ButtonsPanel getButtonsPanel() {
        return buttonsPanel;
    }

    @Override
    public void setButtonsPanel(ButtonsPanel panel) {
        if (buttonsPanel != null && topPanel != null) {
            topPanel.removeComponent(WebComponentsHelper.getComposition(buttonsPanel));
        }
        buttonsPanel = panel;
        if (panel != null) {
            getOrCreateTopPanel().addComponentAsFirst(WebComponentsHelper.getComposition(panel));
            panel.setParent(this);
        }
        updateCompositionStylesTopPanelVisible();
    }

    @Override
    public RowsCount getRowsCount() {
        return rowsCount;
    }

    @Override
    public void setRowsCount(RowsCount rowsCount) {
        if (this.rowsCount != null && topPanel != null) {
            topPanel.removeComponent(WebComponentsHelper.getComposition(this.rowsCount));
        }
        this.rowsCount = rowsCount;
        if (rowsCount != null) {
            com.vaadin.ui.Component rc = WebComponentsHelper.getComposition(rowsCount);
            getOrCreateTopPanel().addComponent(rc);
            topPanel.setExpandRatio(rc, 1);
            rowsCount.setOwner(this);
        }
        updateCompositionStylesTopPanelVisible();
    }

    // columns and rows

    @Override
    @SuppressWarnings("unchecked")
    public List<Column<E>> getColumns() {
        return (List) Collections.unmodifiableList(new ArrayList<>(columns.values()));
    }

    @Override
    public Column getColumn(String id) {
        for (Column column : columns.values()) {
            if (column.getStringId().equals(id)) {
                return column;
            }
        }
        return null;
    }

    @Override
    public void addColumn(Column column) {
        columns.put(column.getId(), column);
        // the column hands its later caption and collapsing to this table (a caption set after addGeneratedColumn)
        column.setOwner(this);
        Object id = column.getId();
        if (!component.getContainerPropertyIds().contains(id)) {
            component.addContainerProperty(id, Object.class, null);
        }
        if (column.getCaption() != null) {
            component.setColumnHeader(id, column.getCaption());
        } else {
            component.setColumnHeader(id, propertyCaption(column.getStringId()));
        }
        if (column.getWidth() != null) {
            component.setColumnWidth(id, column.getWidth());
        }
        if (column.isCollapsed() && component.isColumnCollapsingAllowed()) {
            component.setColumnCollapsed(id, true);
        }
        refreshRows();
    }

    /** A column's caption where it has none: the caption of the path's first property in the (replacing) entity's messages. */
    protected String propertyCaption(String path) {
        com.telsaria.chile.core.model.MetaClass metaClass = datasource == null ? null : datasource.getMetaClass();
        String property = path.contains(".") ? path.substring(0, path.indexOf('.')) : path;
        if (metaClass == null) {
            return path;
        }
        // the entity that replaces the datasource's class (@Extends) holds the properties its items have
        com.telsaria.cuba.core.global.Metadata metadata =
                com.telsaria.cuba.core.global.AppBeans.get(com.telsaria.cuba.core.global.Metadata.class);
        Class<?> effective = metadata.getExtendedEntities().getEffectiveClass(metaClass.getJavaClass());
        if (effective != metaClass.getJavaClass()) {
            metaClass = metadata.getClassNN(effective);
        }
        return com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(
                com.telsaria.cuba.core.global.Messages.NAME).getTools().getPropertyCaption(metaClass, property);
    }

    @Override
    public void removeColumn(Column column) {
        if (column == null) {
            return;
        }
        columns.remove(column.getId());
        component.removeContainerProperty(column.getId());
    }

    @Override
    public List<Column> getNotCollapsedColumns() {
        List<Column> result = new ArrayList<>();
        for (Column column : columns.values()) {
            if (!component.isColumnCollapsed(column.getId())) {
                result.add(column);
            }
        }
        return result;
    }

    @Override
    public void setColumnCaption(String columnId, String caption) {
        Column column = getColumn(columnId);
        if (column != null) {
            setColumnCaption(column, caption);
        }
    }

    @Override
    public void setColumnCaption(Column column, String caption) {
        if (!java.util.Objects.equals(column.getCaption(), caption)) {
            column.setCaption(caption);
            if (column.getOwner() == this) {
                return; // it came back here through its owner
            }
        }
        component.setColumnHeader(column.getId(), caption);
    }

    @Override
    public void setColumnHeader(String columnId, String header) {
        setColumnCaption(columnId, header);
    }

    @Override
    public void setColumnCollapsed(String columnId, boolean collapsed) {
        Column column = getColumn(columnId);
        if (column != null) {
            setColumnCollapsed(column, collapsed);
        }
    }

    @Override
    public void setColumnCollapsed(Column column, boolean collapsed) {
        if (column.isCollapsed() != collapsed) {
            column.setCollapsed(collapsed);
            if (column.getOwner() == this) {
                return; // it came back here through its owner
            }
        }
        if (component.isColumnCollapsingAllowed()) {
            component.setColumnCollapsed(column.getId(), collapsed);
        }
    }

    @Override
    public boolean isColumnCollapsed(String columnId) {
        Column column = getColumn(columnId);
        return column != null && component.isColumnCollapsed(column.getId());
    }

    @Override
    public void setColumnWidth(String columnId, int width) {
        Column column = getColumn(columnId);
        if (column != null) {
            column.setWidth(width);
            component.setColumnWidth(column.getId(), width);
        }
    }

    @Override
    public void setColumnReorderingAllowed(boolean columnReorderingAllowed) {
        component.setColumnReorderingAllowed(columnReorderingAllowed);
    }

    @Override
    public void setColumnControlVisible(boolean columnCollapsingAllowed) {
        component.setColumnCollapsingAllowed(columnCollapsingAllowed);
    }

    @Override
    public boolean getColumnControlVisible() {
        return component.isColumnCollapsingAllowed();
    }

    @Override
    public void setColumnCollapsingAllowed(boolean columnCollapsingAllowed) {
        component.setColumnCollapsingAllowed(columnCollapsingAllowed);
    }

    @Override
    public void setVisibleColumns(List<Object> columnIds) {
        component.setVisibleColumns(columnIds.toArray());
    }

    @Override
    public CollectionDatasource getDatasource() {
        return datasource;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setDatasource(CollectionDatasource datasource) {
        this.datasource = datasource;
        for (Column column : columns.values()) {
            if (column.getCaption() == null) {
                component.setColumnHeader(column.getId(), propertyCaption(column.getStringId()));
            }
        }
        if (datasource != null) {
            datasource.addCollectionChangeListener(e -> refreshRows());
            // the datasource's current item follows the selected row (the first of several)
            component.addValueChangeListener(e -> {
                Set<E> selected = getSelected();
                E item = selected.isEmpty() ? null : selected.iterator().next();
                if (datasource.getItem() != item && !clearingRows) {
                    datasource.setItem(item);
                }
            });
        }
        refreshRows();
    }

    /** Puts the datasource's entities into the Vaadin table, one row per entity; the chosen rows that remain stay chosen. */
    @SuppressWarnings("unchecked")
    protected void refreshRows() {
        Object chosen = component.getValue();
        // clearing the rows leaves the datasource's current item as it is
        clearingRows = true;
        component.removeAllItems();
        clearingRows = false;
        if (datasource == null) {
            return;
        }
        for (Object o : datasource.getItems()) {
            Entity entity = (Entity) o;
            com.vaadin.v7.data.Item item = component.addItem(entity.getId());
            if (item == null) {
                continue;
            }
            for (Column column : columns.values()) {
                com.vaadin.v7.data.Property property = item.getItemProperty(column.getId());
                if (property != null) {
                    property.setValue(cellValue(entity, column));
                }
            }
        }
        // choosing the rows again leaves the datasource's current item as its refresh kept it (a stored copy, not the
        // instance the table chose before a save)
        clearingRows = true;
        if (chosen instanceof Collection) {
            Set<Object> remaining = new LinkedHashSet<>((Collection<?>) chosen);
            remaining.retainAll(component.getItemIds());
            if (!remaining.isEmpty()) {
                component.setValue(remaining);
            }
        } else if (chosen != null && component.containsId(chosen)) {
            component.setValue(chosen);
        }
        clearingRows = false;
    }

    @SuppressWarnings("unchecked")
    protected Object cellValue(Entity entity, Column column) {
        ColumnGenerator generator = generators.get(column.getStringId());
        if (generator != null) {
            return null;
        }
        Object value = entity.getValueEx(column.getStringId());
        if (column.getFormatter() != null) {
            return column.getFormatter().format(value);
        }
        // a reference by its instance name, an enum value by its caption
        if (value instanceof com.telsaria.chile.core.model.Instance) {
            return ((com.telsaria.chile.core.model.Instance) value).getInstanceName();
        }
        if (value instanceof Enum) {
            return com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(
                    com.telsaria.cuba.core.global.Messages.NAME).getMessage((Enum) value);
        }
        // a date by its property's datatype (date or date and time: the main pack's formats)
        if (value instanceof java.util.Date) {
            com.telsaria.chile.core.model.MetaPropertyPath path = entity.getMetaClass().getPropertyPath(column.getStringId());
            return path != null && path.getRange().isDatatype() ? path.getRange().asDatatype().format(value)
                    : com.telsaria.chile.core.datatypes.Datatypes.getNN(java.util.Date.class).format(value);
        }
        return value;
    }

    @Override
    public void refresh() {
        if (datasource != null) {
            datasource.refresh();
        }
        refreshRows();
    }

    @Override
    public void repaint() {
        refreshRows();
        component.refreshRowCache();
    }

    @Override
    public void setRequired(Column column, boolean required, String message) {
        if (required) {
            requiredColumns.put(column, message);
        } else {
            requiredColumns.remove(column);
        }
    }

    @Override
    public void addGeneratedColumn(String columnId, ColumnGenerator<? super E> generator) {
        generators.put(columnId, generator);
        if (getColumn(columnId) == null) {
            addColumn(new Column(columnId));
        }
        Column column = getColumn(columnId);
        // a declared column keeps its place among the visible ones
        Object[] visible = component.getVisibleColumns();
        if (component.getColumnGenerator(column.getId()) != null) {
            component.removeGeneratedColumn(column.getId());
        }
        component.removeContainerProperty(column.getId());
        component.addGeneratedColumn(column.getId(), (source, itemId, columnKey) -> {
            Entity entity = datasource == null ? null : datasource.getItem(itemId);
            if (entity == null) {
                return null;
            }
            @SuppressWarnings("unchecked")
            Component cell = ((ColumnGenerator) generator).generateCell(entity);
            if (cell == null) {
                return null;
            }
            // the cell belongs to the table's frame
            if (cell instanceof Component.BelongToFrame && ((Component.BelongToFrame) cell).getFrame() == null) {
                ((Component.BelongToFrame) cell).setFrame(getFrame());
            }
            if (cell instanceof PlainTextCell) {
                return ((PlainTextCell) cell).getText();
            }
            return WebComponentsHelper.getComposition(cell);
        });
        if (java.util.Arrays.asList(visible).contains(column.getId())) {
            component.setVisibleColumns(visible);
        }
        // the header the container property had
        component.setColumnHeader(column.getId(), column.getCaption() != null ? column.getCaption()
                : propertyCaption(column.getStringId()));
    }

    @Override
    public void addGeneratedColumn(String columnId, ColumnGenerator<? super E> generator,
                                   Class<? extends Component> componentClass) {
        addGeneratedColumn(columnId, generator);
    }

    @Override
    public void removeGeneratedColumn(String columnId) {
        generators.remove(columnId);
        Column column = getColumn(columnId);
        if (column != null) {
            component.removeGeneratedColumn(column.getId());
        }
    }

    @Override
    public void addPrintable(String columnId, Printable<? super E, ?> printable) {
        printables.put(columnId, printable);
    }

    @Override
    public Printable getPrintable(Column column) {
        return getPrintable(column.getStringId());
    }

    @Override
    public Printable getPrintable(String columnId) {
        Printable printable = printables.get(columnId);
        if (printable == null && generators.get(columnId) instanceof Printable) {
            printable = (Printable) generators.get(columnId);
        }
        return printable;
    }

    /**
     * Nothing is shown in this stub. The framework's table shows a popup with a button for each
     * given action.
     */
    @Override
    public void showCustomPopupActions(List<Action> actions) {
    }

    @Override
    public void setItemClickAction(Action action) {
        this.itemClickAction = action;
    }

    @Override
    public Action getItemClickAction() {
        return itemClickAction;
    }

    /**
     * In this stub the action is only stored and no Enter shortcut is added, so pressing Enter on
     * a row does nothing. The framework's table performs this action when Enter is pressed.
     */
    @Override
    public void setEnterPressAction(Action action) {
        this.enterPressAction = action;
    }

    @Override
    public boolean isSortable() {
        return sortable && component.isSortEnabled();
    }

    @Override
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
        component.setSortEnabled(sortable);
    }

    @Override
    public void setSortEnabled(boolean sortEnabled) {
        component.setSortEnabled(sortEnabled);
    }

    @Override
    public boolean isSortEnabled() {
        return component.isSortEnabled();
    }

    @Override
    public void sortBy(Object propertyId, boolean ascending) {
        component.sort(new Object[]{propertyId}, new boolean[]{ascending});
    }

    @Override
    public void sort(String columnId, SortDirection direction) {
        Column column = getColumn(columnId);
        sortBy(column == null ? columnId : column.getId(), direction == SortDirection.ASCENDING);
    }

    @Override
    public SortInfo getSortInfo() {
        Object sortProperty = component.getSortContainerPropertyId();
        return sortProperty == null ? null : new SortInfo(sortProperty, component.isSortAscending());
    }

    @Override
    public void setContextMenuEnabled(boolean contextMenuEnabled) {
        this.contextMenuEnabled = contextMenuEnabled;
    }

    @Override
    public boolean isUsePresentations() {
        return usePresentations;
    }

    @Override
    public void usePresentations(boolean b) {
        this.usePresentations = b;
    }

    @Override
    public void scrollTo(E entity) {
        component.setCurrentPageFirstItemId(entity.getId());
    }

    @Override
    public void setStyleProvider(StyleProvider<? super E> styleProvider) {
        styleProviders.clear();
        if (styleProvider != null) {
            addStyleProvider(styleProvider);
        }
        component.refreshRowCache();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void addStyleProvider(StyleProvider<? super E> styleProvider) {
        styleProviders.add(styleProvider);
        component.setCellStyleGenerator((source, itemId, propertyId) -> {
            Entity entity = datasource == null ? null : datasource.getItem(itemId);
            if (entity == null) {
                return null;
            }
            StringBuilder styles = new StringBuilder();
            for (StyleProvider provider : styleProviders) {
                String style = provider.getStyleName(entity, propertyId == null ? null : propertyId.toString());
                if (style != null) {
                    styles.append(styles.length() > 0 ? " " : "").append(style);
                }
            }
            return styles.length() > 0 ? styles.toString() : null;
        });
    }

    /**
     * In this stub the provider is only stored, so no row shows an icon. The framework's table
     * puts the provider's icon for each row into the row header.
     */
    @Override
    public void setIconProvider(ListComponent.IconProvider<? super E> iconProvider) {
        this.iconProvider = iconProvider;
    }

    @Override
    public void setRowHeaderMode(RowHeaderMode rowHeaderMode) {
        component.setRowHeaderMode(rowHeaderMode == RowHeaderMode.ICON
                ? com.vaadin.v7.ui.Table.RowHeaderMode.ICON_ONLY : com.vaadin.v7.ui.Table.RowHeaderMode.HIDDEN);
    }

    @Override
    public void setColumnHeaderMode(ColumnHeaderMode columnHeaderMode) {
        component.setColumnHeaderMode(com.vaadin.v7.ui.Table.ColumnHeaderMode.valueOf(columnHeaderMode.name()));
    }

    @Override
    public void setClickListener(String columnId, CellClickListener<? super E> clickListener) {
        clickListeners.put(columnId, clickListener);
    }

    @Override
    public void removeClickListener(String columnId) {
        clickListeners.remove(columnId);
    }

    @Override
    public void setPageLength(int pageLength) {
        component.setPageLength(pageLength);
    }

    /**
     * This does nothing in this stub, so stored column widths, collapsed columns and the sort are
     * not restored. The framework's table reads them from the element's column settings and
     * applies them.
     */
    @Override
    public void applySettings(Element element) {
    }

    /**
     * This writes nothing and always reports no change in this stub. The framework's table writes
     * the columns' widths, collapsing and sort into the element and returns whether they changed.
     */
    @Override
    public boolean saveSettings(Element element) {
        return false;
    }

    @Override
    public void requestFocus(E item, String columnId) {
        // The column id is ignored here: the row is selected and the whole table takes the focus.
        // The framework's table focuses the field in that row's cell of the column.
        setSelected(item);
        component.focus();
    }

    // selection

    @Override
    public boolean isMultiSelect() {
        return component.isMultiSelect();
    }

    @Override
    public void setMultiSelect(boolean multiselect) {
        component.setMultiSelect(multiselect);
    }

    @SuppressWarnings("unchecked")
    @Override
    public E getSingleSelected() {
        Set<E> selected = getSelected();
        return selected.isEmpty() ? null : selected.iterator().next();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<E> getSelected() {
        Object value = component.getValue();
        Set<E> result = new LinkedHashSet<>();
        if (value == null || datasource == null) {
            return result;
        }
        Collection<?> ids = value instanceof Collection ? (Collection<?>) value : Collections.singleton(value);
        for (Object id : ids) {
            Object item = datasource.getItem(id);
            if (item != null) {
                result.add((E) item);
            }
        }
        return result;
    }

    @Override
    public void setSelected(E item) {
        component.setValue(item == null ? null : isMultiSelect()
                ? Collections.singleton(item.getId()) : item.getId());
    }

    @Override
    public void setSelected(Collection<E> items) {
        Set<Object> ids = new LinkedHashSet<>();
        for (E item : items) {
            ids.add(item.getId());
        }
        component.setValue(isMultiSelect() ? ids : ids.isEmpty() ? null : ids.iterator().next());
    }

    // actions

    @Override
    public void addAction(Action action, int index) {
        Action old = getAction(action.getId());
        if (old != null) {
            index = actions.indexOf(old);
            actions.remove(old);
        }
        actions.add(Math.min(index, actions.size()), action);
        // a list action's state follows the security (its entity's permissions) and the list (its target by default)
        if (action instanceof com.telsaria.cuba.gui.components.actions.ListAction) {
            if (((com.telsaria.cuba.gui.components.actions.ListAction) action).getTarget() == null) {
                ((com.telsaria.cuba.gui.components.actions.ListAction) action).setTarget(this);
            }
            action.refreshState();
        }
    }

    @Override
    public void removeAction(Action action) {
        actions.remove(action);
    }

    @Override
    public Collection<Action> getActions() {
        return Collections.unmodifiableList(actions);
    }

    // editable, focus

    @Override
    public boolean isEditable() {
        return editable;
    }

    @Override
    public void setEditable(boolean editable) {
        this.editable = editable;
        component.setEditable(editable);
    }

    @Override
    public void focus() {
        component.focus();
    }

    @Override
    public int getTabIndex() {
        return component.getTabIndex();
    }

    @Override
    public void setTabIndex(int tabIndex) {
        component.setTabIndex(tabIndex);
    }

    // the composition takes the size, visibility and style of the component

    @Override
    public void setHeight(String height) {
        float[] v = com.telsaria.cuba.gui.components.impl.FrameImpl.parseSize(height);
        if (v[0] < 0) {
            componentComposition.setHeightUndefined();
        } else {
            componentComposition.setHeight(v[0], v[1] == 1 ? com.vaadin.server.Sizeable.Unit.PERCENTAGE
                    : com.vaadin.server.Sizeable.Unit.PIXELS);
        }
    }

    @Override
    public float getHeight() {
        return componentComposition.getHeight();
    }

    @Override
    public void setWidth(String width) {
        float[] v = com.telsaria.cuba.gui.components.impl.FrameImpl.parseSize(width);
        if (v[0] < 0) {
            componentComposition.setWidthUndefined();
        } else {
            componentComposition.setWidth(v[0], v[1] == 1 ? com.vaadin.server.Sizeable.Unit.PERCENTAGE
                    : com.vaadin.server.Sizeable.Unit.PIXELS);
        }
    }

    @Override
    public float getWidth() {
        return componentComposition.getWidth();
    }

    @Override
    public boolean isVisible() {
        return componentComposition.isVisible();
    }

    @Override
    public void setVisible(boolean visible) {
        componentComposition.setVisible(visible);
    }

    @Override
    public void setStyleName(String styleName) {
        componentComposition.setStyleName(styleName);
        for (String style : internalStyles) {
            componentComposition.addStyleName(style);
        }
    }

    @Override
    public void addStyleName(String styleName) {
        componentComposition.addStyleName(styleName);
    }

    @Override
    public void removeStyleName(String styleName) {
        componentComposition.removeStyleName(styleName);
    }

    @Override
    public String getStyleName() {
        return componentComposition.getStyleName();
    }

    @Override
    public void showCustomPopup(com.telsaria.cuba.gui.components.Component popupComponent) {
        com.vaadin.ui.Window popup = new com.vaadin.ui.Window(null, WebComponentsHelper.unwrap(popupComponent));
        popup.addStyleName("c-table-custom-popup");
        popup.setResizable(false);
        popup.center();
        com.vaadin.ui.UI ui = component.getUI() != null ? component.getUI() : com.vaadin.ui.UI.getCurrent();
        ui.addWindow(popup);
        popup.addBlurListener(e -> {
            if (component.isCustomPopupAutoClose()) {
                popup.close();
            }
        });
        popup.focus();
    }

    /** The context menu of the rows: the table's visible actions that have a caption, performed on the row clicked. */
    protected class ContextMenuHandler implements com.vaadin.event.Action.Handler {

        /** Each action's menu item, kept across repaints: a click names the item painted before the row was selected. */
        protected final Map<Action, com.vaadin.event.Action> menuItems = new HashMap<>();

        @Override
        public com.vaadin.event.Action[] getActions(Object target, Object sender) {
            List<com.vaadin.event.Action> shown = new ArrayList<>();
            if (!contextMenuEnabled) {
                return new com.vaadin.event.Action[0];
            }
            for (Action action : actions) {
                String caption = action.getCaption();
                if (action.isVisible() && caption != null && !caption.isEmpty()) {
                    com.vaadin.event.Action item = menuItems.computeIfAbsent(action, a -> new com.vaadin.event.Action(caption));
                    item.setCaption(caption);
                    shown.add(item);
                }
            }
            return shown.toArray(new com.vaadin.event.Action[0]);
        }

        @Override
        public void handleAction(com.vaadin.event.Action vAction, Object sender, Object target) {
            Action action = null;
            for (Map.Entry<Action, com.vaadin.event.Action> item : menuItems.entrySet()) {
                action = item.getValue() == vAction ? item.getKey() : action;
            }
            if (target != null && !isMultiSelect()) {
                component.setValue(target);
            } else if (target != null && !((Collection<?>) component.getValue()).contains(target)) {
                // a row clicked outside the selection of a multi-select table becomes the selection
                component.setValue(Collections.singleton(target));
            }
            if (action != null && action.isEnabled()) {
                action.actionPerform(WebAbstractTable.this);
            }
        }
    }
}

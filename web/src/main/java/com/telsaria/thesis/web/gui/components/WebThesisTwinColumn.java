/*
 * Lets the user pick entities by moving them between two grouped tables: the left one holds the
 * options and the right one holds the current value, with a column of move buttons between them.
 * Each move removes or adds items in the right datasource, excludes or includes the same entities
 * in the options datasource, and publishes a ValueChangeEvent with the old and new sets through
 * the EventHub. Columns are built when a datasource is set, so caption and group properties and
 * the caption length limit have to be configured first, and applyGroupProperties needs both
 * datasources in place. While a button or click move runs, the inAction flag keeps the right
 * datasource's change listener from refreshing the options.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.bali.events.EventHub;
import com.telsaria.bali.events.Subscription;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupTable;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.RequiredValueMissingException;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.GroupDatasource;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebGroupTable;
import com.telsaria.cuba.web.gui.components.WebHBoxLayout;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.gui.components.ThesisTwinColumn;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class WebThesisTwinColumn<V> extends WebHBoxLayout implements ThesisTwinColumn<V>  {

    /**
     * Used only to create the button box and its buttons.
     */
    protected UiComponents uiComponents = AppBeans.get("cuba_UiComponents");
    protected boolean editable = true;
    protected boolean required;
    protected String requiredMessage;
    /**
     * Holds the value-change subscribers; events are published synchronously from
     * fireValueChanged.
     */
    protected EventHub events = new EventHub();

    protected String buttonsWidth = "50px";
    protected String buttonsVBoxWidth = "75px";

    protected GroupTable table;
    protected GroupTable optionsTable;

    protected WebVBoxLayout buttonsVBox;
    protected Button moveToTheLeft;
    protected Button moveToTheRight;
    protected Button moveAllToTheLeft;
    protected Button moveAllToTheRight;

    protected String optionsCaptionProperty;
    protected String optionsGroupProperty;
    protected String captionProperty;
    protected String groupProperty;

    protected String optionsCaptionPropertyCaption;
    protected String optionsGroupPropertyCaption;
    protected String captionPropertyCaption;
    protected String groupPropertyCaption;

    /**
     * True only while a move action runs, so the collection-change listener registered in
     * setDatasource does not refresh the options datasource partway through a move.
     */
    protected boolean inAction = false;

    /**
     * Applied to the caption column of both tables when they are built; null leaves text length
     * unlimited.
     */
    protected Integer captionColumnMaxTextLength;


    public WebThesisTwinColumn() {
        setHeight("200px");
        setWidth("500px");

        // TwinTable ignores saved settings, so user changes to these tables are not persisted.
        table = AppBeans.get(ComponentsFactory.class)
                .createComponent(TwinTable.class);

        optionsTable = AppBeans.get(ComponentsFactory.class)
                .createComponent(TwinTable.class);

        // Multi-select makes getSelected return every highlighted row, so a single move can carry
        // several entities.
        table.setMultiSelect(true);
        optionsTable.setMultiSelect(true);
        table.usePresentations(false);
        optionsTable.usePresentations(false);

        initButtonsVBox();
        initActions();

        // The order of adding sets the layout from left to right: options, buttons, selected
        // value.
        add(optionsTable);
        add(buttonsVBox);
        add(table);
        table.setWidth("100%");
        table.setHeight("100%");
        optionsTable.setWidth("100%");
        optionsTable.setHeight("100%");
        // Both tables get expand ratio 1, so they share the remaining width equally while the
        // button box keeps its fixed width.
        component.setExpandRatio(WebComponentsHelper.getComposition(optionsTable), 1);
        component.setExpandRatio(WebComponentsHelper.getComposition(table), 1);
        component.setHeight("100%");
        setHeight("100%");
    }

    protected void moveToTheLeft(final Set<Entity> entities) {
        // The previous value is a separate set taken before the loop, so the published event
        // carries distinct old and new sets; an empty input still publishes an event in which both
        // sets are equal.
        Object prevValue = getValue();
        CollectionDatasource datasource = table.getDatasource();
        CollectionDatasource optionsDatasource = optionsTable.getDatasource();
        for (Entity entity : entities) {
            datasource.removeItem(entity);
            optionsDatasource.includeItem(entity);
        }
        fireValueChanged(prevValue, getValue());
    }


    /**
     * Mirror of moveToTheLeft: each entity is added to the value side and excluded from the
     * options view.
     */
    protected void moveToTheRight(final Set<Entity> entities) {
        Object prevValue = getValue();
        CollectionDatasource datasource = table.getDatasource();
        CollectionDatasource optionsDatasource = optionsTable.getDatasource();
        for (Entity entity : entities) {
            datasource.addItem(entity);
            optionsDatasource.excludeItem(entity);
        }
        fireValueChanged(prevValue, getValue());
    }

    /**
     * Builds a new HashSet from the datasource's item ids, so row order is lost and items that are
     * equal collapse into one entry.
     */
    protected Set<Entity> getAllEntities(GroupDatasource datasource) {
        Set<Entity> entities = new HashSet<>();
        Collection<UUID> ids = datasource.getItemIds();
        for (UUID id : ids) {
            entities.add(datasource.getItem(id));
        }
        return entities;
    }

    protected void initButtonsVBox() {
        buttonsVBox = (WebVBoxLayout) uiComponents.create("vbox");
        buttonsVBox.setWidth(buttonsVBoxWidth);
        buttonsVBox.setSpacing(true);
        buttonsVBox.setAlignment(Alignment.TOP_CENTER);
        moveToTheLeft = uiComponents.create(Button.class);
        moveToTheLeft.setCaption("<");
        moveToTheRight = uiComponents.create(Button.class);
        moveToTheRight.setCaption(">");
        moveAllToTheLeft = uiComponents.create(Button.class);
        moveAllToTheLeft.setCaption("<<");
        moveAllToTheRight = uiComponents.create(Button.class);
        moveAllToTheRight.setCaption(">>");

        // Buttons stack top to bottom in this order: move selected left, move selected right, move
        // all left, move all right.
        buttonsVBox.add(moveToTheLeft);
        buttonsVBox.add(moveToTheRight);
        buttonsVBox.add(moveAllToTheLeft);
        buttonsVBox.add(moveAllToTheRight);

        for (Component button : buttonsVBox.getComponents()) {
            button.setAlignment(Alignment.MIDDLE_CENTER);
            button.setWidth(buttonsWidth);
        }
    }

    public GroupDatasource getDatasource() {
        return table.getDatasource();
    }

    protected void initActions() {
        moveToTheLeft.setAction(new AbstractAction("moveToTheLeftAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheLeft(table.getSelected());
                inAction = false;
            }
        });
        moveToTheRight.setAction(new AbstractAction("moveToTheLeftAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheRight(optionsTable.getSelected());
                inAction = false;
            }
        });
        moveAllToTheLeft.setAction(new AbstractAction("moveAllToTheLeftAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheLeft(getAllEntities(table.getDatasource()));
                inAction = false;
            }
        });
        moveAllToTheRight.setAction(new AbstractAction("moveAllToTheRightAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheRight(getAllEntities(optionsTable.getDatasource()));
                inAction = false;
            }
        });
        // Clicking an item in the value table sends its selection back to the options, and
        // clicking in the options table sends it to the value, the same as the single-arrow
        // buttons.
        table.setItemClickAction(new AbstractAction("moveAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheLeft(table.getSelected());
                inAction = false;
            }
        });
        optionsTable.setItemClickAction(new AbstractAction("moveAction") {
            @Override
            public void actionPerform(Component component) {
                inAction = true;
                moveToTheRight(optionsTable.getSelected());
                inAction = false;
            }
        });
    }

    protected void createColumn(String property, MetaClass metaClass, GroupTable table,
                                String caption, @Nullable Integer maxTextLength) {
        // A blank property adds no column; a property that does not resolve to a meta property
        // path is still used as the raw column id.
        if (!StringUtils.isBlank(property)) {
            MetaPropertyPath metaPropertyPath = metaClass.getPropertyPath(property);
            Object propertyOrPath = metaPropertyPath != null ? metaPropertyPath : property;
            // A localized caption is looked up only when none was given and the path resolved; for
            // example "name" with a null caption takes its caption from the entity property.
            if (StringUtils.isBlank(caption) && propertyOrPath instanceof MetaPropertyPath) {
                caption = AppBeans.get(MessageTools.class).getPropertyCaption(
                        ((MetaPropertyPath)propertyOrPath).getMetaProperty());
            }
            Table.Column column = new Table.Column(propertyOrPath, caption);
            if (maxTextLength != null) {
                column.setMaxTextLength(maxTextLength);
            }
            table.addColumn(column);
        }
    }
    public void setDatasource(GroupDatasource datasource) {
        MetaClass metaClass = datasource.getMetaClass();
        // The group column is created before the caption column, so it appears first; each call
        // adds columns again.
        createColumn(groupProperty, metaClass, table, groupPropertyCaption, null);
        createColumn(captionProperty, metaClass, table, captionPropertyCaption, captionColumnMaxTextLength);

        table.setDatasource(datasource);
        // Runs only for changes made outside the move actions: the options are reloaded and then
        // anything already in the value is excluded again.
        table.getDatasource().addCollectionChangeListener(e -> {
            if (!inAction) {
                getOptionsDatasource().refresh();
                checkForDuplicate();
            }
        });

    }

    public GroupDatasource getOptionsDatasource() {
        return optionsTable.getDatasource();
    }

    /**
     * The options table gets the same column layout but no change listener.
     */
    public void setOptionsDatasource(GroupDatasource datasource) {
        MetaClass metaClass = datasource.getMetaClass();
        createColumn(optionsGroupProperty, metaClass, optionsTable, optionsGroupPropertyCaption, null);
        createColumn(optionsCaptionProperty, metaClass, optionsTable, optionsCaptionPropertyCaption, captionColumnMaxTextLength);
        optionsTable.setDatasource(datasource);
    }

    public void setOptionsCaptionProperty(String id, @Nullable String caption) {
        this.optionsCaptionProperty = id;
        // Blank captions are stored as null so createColumn falls back to the property's localized
        // caption.
        this.optionsCaptionPropertyCaption = StringUtils.isBlank(caption) ? null : caption;
    }

    public String getOptionsCaptionProperty() {
        return optionsCaptionProperty;
    }

    public void setOptionsGroupProperty(String id, @Nullable String caption) {
        this.optionsGroupProperty = id;
        this.optionsGroupPropertyCaption = StringUtils.isBlank(caption) ? null : caption;
    }

    public String getOptionsGroupProperty() {
        return optionsGroupProperty;
    }

    public void setCaptionProperty(String id, @Nullable String caption) {
        this.captionProperty = id;
        this.captionPropertyCaption = StringUtils.isBlank(caption) ? null : caption;
    }

    public String getCaptionProperty() {
        return captionProperty;
    }

    public void setGroupProperty(String id, @Nullable String caption) {
        this.groupProperty = id;
        this.groupPropertyCaption = StringUtils.isBlank(caption) ? null : caption;
    }

    public String getGroupProperty() {
        return groupProperty;
    }

    /**
     * Needs both datasources set, because applyGroupProperty reads the meta class from the table's
     * datasource; expandAll then opens every group.
     */
    public void applyGroupProperties() {
        applyGroupProperty(table, groupProperty);
        applyGroupProperty(optionsTable, optionsGroupProperty);
        table.expandAll();
        optionsTable.expandAll();
    }

    public void applyGroupProperty(GroupTable table, String property) {
        if (!StringUtils.isBlank(property)) {
            MetaPropertyPath metaPropertyPath = table.getDatasource().getMetaClass().getPropertyPath(property);
            table.groupBy(metaPropertyPath);
        } else {
            // Calling groupBy with no arguments is used when no group property is configured.
            table.groupBy();
        }

    }

    public boolean isEditable() {
        return editable;
    }

    /**
     * Toggles the click actions as well as the four buttons, so a non-editable component blocks
     * every move path shown here.
     */
    public void setEditable(boolean editable) {
        this.editable = editable;
        table.getItemClickAction().setEnabled(editable);
        optionsTable.getItemClickAction().setEnabled(editable);
        moveToTheLeft.setEnabled(editable);
        moveToTheRight.setEnabled(editable);
        moveAllToTheLeft.setEnabled(editable);
        moveAllToTheRight.setEnabled(editable);
    }

    public boolean isValid() {
        try {
            validate();
            return true;
        } catch (ValidationException e) {
            return false;
        }
    }

    public void validate() throws ValidationException {
        // Fails only when the component is required and the value table is empty; a custom message
        // takes precedence over the default message from this class's message pack.
        if (required && table.getDatasource().size() < 1) {
            if (!StringUtils.isBlank(requiredMessage)) {
                throw new RequiredValueMissingException(requiredMessage);
            } else {
                throw new RequiredValueMissingException(AppBeans.get(Messages.class).getMessage(
                        getClass(), "validation.required.defaultMsg"));
            }
        }
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public void setRequiredMessage(String msg) {
        this.requiredMessage = msg;
    }

    @Override
    public V getValue() {
        // Returns a new set on each call, so the previous values captured before moves are not
        // changed by later moves.
        return (V)getAllEntities(table.getDatasource());
    }

    @Override
    public void setValue(Object value) {
        Object prevValue = getValue();
        // A single entity is wrapped in a singleton; anything that is neither an entity nor a
        // collection, null included, is rejected.
        if (value instanceof Entity) {
            value = Collections.singleton(value);
        }
        if (!(value instanceof Collection)) {
            throw new IllegalArgumentException("Value must be an entity or collection of entities");
        }
        Collection<Entity> inputCollection = (Collection) value;
        GroupDatasource optionsDs = getOptionsDatasource();
        GroupDatasource ds = getDatasource();
        Collection<Entity> rightCollection = getAllEntities(ds);
        // All current value entities first go back to the options, then the input becomes the new
        // value; for example value {A} with input {B} leaves A in the options and B in the value.
        for (Entity curEntity : rightCollection) {
            optionsDs.includeItem(curEntity);
            ds.removeItem(curEntity);
        }
        for (Entity curEntity : inputCollection) {
            // inAction is not set here, so each change to the value datasource also triggers the
            // listener registered in setDatasource.
            ds.addItem(curEntity);
        }
        // Removes from the options view any input entity that was already listed there, which
        // keeps the two sides disjoint.
        checkForDuplicate();
        fireValueChanged(prevValue, getValue());
    }

    /**
     * Membership uses HashSet.contains, so entities count as duplicates by equals and hashCode
     * rather than by identity.
     */
    public void checkForDuplicate() {
        Collection<Entity> rightCollection = getAllEntities(getDatasource());
        GroupDatasource optionsDs = getOptionsDatasource();
        Collection<Entity> leftCollection = getAllEntities(optionsDs);
        for (Entity curEntity : rightCollection) {
            if (leftCollection.contains(curEntity)) {
                optionsDs.excludeItem(curEntity);
            }
        }
    }

    public Subscription addValueChangeListener(Consumer<HasValue.ValueChangeEvent<V>> listener) {
        // The raw cast is needed because EventHub subscribes by the raw ValueChangeEvent class, so
        // every listener receives every event published here.
        return events.subscribe(HasValue.ValueChangeEvent.class, (Consumer) listener);
    }

    public void removeValueChangeListener(Consumer<HasValue.ValueChangeEvent<V>> listener) {
        events.unsubscribe(HasValue.ValueChangeEvent.class, (Consumer) listener);
    }

    protected void fireValueChanged(Object prevValue, Object value) {
        // This component is passed as the event source.
        events.publish(HasValue.ValueChangeEvent.class,
                new HasValue.ValueChangeEvent(this, prevValue, value));
    }

    /**
     * Empty applySettings and a false result from saveSettings keep table settings from being
     * loaded or stored.
     */
    private class TwinTable extends WebGroupTable {

        public void applySettings(Element element) {

        }

        public boolean saveSettings(Element element) {
            return false;
        }
    }

    public Table getTable() {
        return table;
    }

    public Table getOptionsTable() {
        return optionsTable;
    }

    /**
     * Read only when columns are created, so it must be set before either datasource is assigned.
     */
    public void setCaptionColumnMaxTextLength(Integer captionColumnMaxTextLength) {
        this.captionColumnMaxTextLength = captionColumnMaxTextLength;
    }
}

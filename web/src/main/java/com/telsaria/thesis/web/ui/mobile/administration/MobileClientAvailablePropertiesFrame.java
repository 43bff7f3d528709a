/*
 * Shows the property list of one entity type as a table and lets an administrator add, edit and
 * reorder entries. The host first calls the framework's init(Map), which adds the localized-name
 * column and the move buttons, then init(entityName, ...), which reloads the datasource and wires
 * the create and edit actions. Both actions open the editor with the entity name, the properties
 * already listed and the row count, built by getActionParams. Reordering only swaps the number
 * values of two adjacent rows and then re-sorts the table by number.
 */
package com.telsaria.thesis.web.ui.mobile.administration;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.ItemTrackingAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

public class MobileClientAvailablePropertiesFrame extends AbstractFrame {

    /**
     * Holds the listed properties; the move actions cast it to CollectionDatasource.Ordered, so
     * the injected datasource must support prev/next lookups.
     */
    @Inject
    protected CollectionDatasource<CardProperty, UUID> availableFieldsDs;

    @Inject
    protected Table fieldsTable;

    @Inject
    protected Button editButton;

    @Inject
    protected Button addButton;

    @Inject
    protected UserSessionSource userSessionSource;

    /**
     * Keys of the map passed to availableFieldsDs.refresh in init(String, List).
     */
    public static final String ENTITY_NAME_PARAMETER = "entityName";
    public static final String SELECTED_PROPERTIES_PARAMETER = "selectedProperties";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Renders the caption in the session language: locName is keyed by language code such as
        // "en", the same keys the editor's preCommit fills, so a missing key gives an empty cell.
        fieldsTable.addGeneratedColumn("locName", new Table.ColumnGenerator() {
            @Override
            public Component generateCell(Entity entity) {
                CardProperty cardProperty = (CardProperty) entity;
                Map<String, Object> locName = cardProperty.getLocName();
                return new Table.PlainTextCell(
                        (String) locName.get(userSessionSource.getUserSession().getLocale().getLanguage())
                );
            }
        });

        initMoveButtons();
    }

    public void init(String entityName) {
        init(entityName, null);
    }

    /**
     * With no selection the refresh map carries only the entity name, because ImmutableMap.of
     * rejects null values.
     */
    public void init(String entityName, List<CardProperty> selectedProperties) {
        Map<String, Object> dsMap;
        if (selectedProperties == null) {
            dsMap = ImmutableMap.of(ENTITY_NAME_PARAMETER, entityName);
        } else {
            dsMap = ImmutableMap.of(
                    ENTITY_NAME_PARAMETER, entityName,
                    SELECTED_PROPERTIES_PARAMETER, selectedProperties
            );
        }
        // Refresh parameters are passed only when the datasource is
        // MobileClientAvailableFieldsDataSource; any other datasource is left as it is.
        if (availableFieldsDs instanceof MobileClientAvailableFieldsDataSource) {
            availableFieldsDs.refresh(dsMap);
        }
        // The window parameters are built each time the action runs, so the exclusion list and
        // count reflect the rows present at that moment.
        CreateAction createAction = new CreateAction(fieldsTable) {
            @Override
            public Map<String, Object> getWindowParams() {
                return getActionParams(entityName);
            }
        };
        // Not primary, so this action is not the table's default action.
        createAction.setPrimary(false);

        fieldsTable.addAction(createAction);
        addButton.setAction(createAction);

        EditAction editAction = new EditAction(fieldsTable) {
            @Override
            public Map<String, Object> getWindowParams() {
                return getActionParams(entityName);
            }
        };

        fieldsTable.addAction(editAction);
        editButton.setAction(editAction);
    }

    /**
     * Builds the editor parameters: entityName, excludeProperties as a comma-joined list of listed
     * property names, and number as the row count. For rows "name" and "date" the result is
     * excludeProperties "name,date" and number 2.
     */
    protected Map<String, Object> getActionParams(String entityName) {
        Map<String, Object> windowParams = Maps.newHashMap();
        // Written under the same key as ENTITY_NAME_PARAMETER; the editor reads it as a required
        // window parameter.
        windowParams.put("entityName", entityName);

        List<String> excludeListProperties = Lists.newArrayList(Iterables.transform(
                availableFieldsDs.getItems(),
                new Function() {
                    @Override
                    public String apply(Object object) {
                        return ((CardProperty) object).getProperty();
                    }
                }));

        // The editor splits this string on the same comma; with no rows it is empty and nothing is
        // excluded.
        String excludeProperties = Joiner.on(",").join(excludeListProperties);
        windowParams.put("excludeProperties", excludeProperties);
        // The editor uses this as the order number of a new property when the item has none.
        windowParams.put("number", availableFieldsDs.getItems().size());
        return windowParams;
    }

    protected void initMoveButtons() {
        ItemTrackingAction moveUpAction = new ItemTrackingAction("moveUp") {
            @Override
            public void actionPerform(Component component) {
                Set<CardProperty> selected = fieldsTable.getSelected();
                if (selected.isEmpty()) {
                    return;
                }

                CardProperty currentCardProperty = selected.iterator().next();
                // Returns null when the selected row is already first, and the action then does
                // nothing.
                UUID prevId = (UUID) ((CollectionDatasource.Ordered) availableFieldsDs).prevItemId(currentCardProperty.getId());
                if (prevId == null) {
                    return;
                }

                // Swaps the two rows' numbers. For example, current 3 and previous 2 become 2 and
                // 3; the rows themselves do not move until the sort.
                Integer tmp = currentCardProperty.getNumber();
                CardProperty prevCardProperty = availableFieldsDs.getItem(prevId);
                currentCardProperty.setNumber(prevCardProperty.getNumber());
                prevCardProperty.setNumber(tmp);

                // Sorting by number makes the swapped rows change places on screen.
                sortTableByOrderNo();
            }

            // An empty caption keeps the button without text.
            @Override
            public String getCaption() {
                return "";
            }
        };

        ((Button) getComponentNN("moveUp")).setAction(moveUpAction);

        ItemTrackingAction moveDownAction = new ItemTrackingAction("moveDown") {
            @Override
            public void actionPerform(Component component) {
                Set<CardProperty> selected = fieldsTable.getSelected();
                if (selected.isEmpty()) {
                    return;
                }

                CardProperty currentCardProperty = selected.iterator().next();
                // Mirrors moveUp: null means the row is last, and otherwise the two numbers are
                // swapped with the next row's.
                UUID nextId = (UUID) ((CollectionDatasource.Ordered) availableFieldsDs).nextItemId(currentCardProperty.getId());
                if (nextId == null) {
                    return;
                }

                Integer tmp = currentCardProperty.getNumber();
                CardProperty nextCardProperty = availableFieldsDs.getItemNN(nextId);
                currentCardProperty.setNumber(nextCardProperty.getNumber());
                nextCardProperty.setNumber(tmp);

                sortTableByOrderNo();
            }

            @Override
            public String getCaption() {
                return "";
            }
        };

        ((Button) getComponentNN("moveDown")).setAction(moveDownAction);

        // Also registered on the table so both actions track the table's selection.
        fieldsTable.addAction(moveUpAction);
        fieldsTable.addAction(moveDownAction);
    }

    /**
     * Sorts ascending by the number property, the field the move actions change.
     */
    protected void sortTableByOrderNo() {
        fieldsTable.sortBy(availableFieldsDs.getMetaClass().getPropertyPath("number"), true);
    }
}

/*
 * Edits one appointment condition by choosing an entity property and an operation on it. `init`
 * reads the "class", "postCloseTask" and "nextSortOrder" parameters and builds the property
 * choices as a caption-to-path map. That map comes from the property tree, the dynamic attributes
 * and, for documents, an addressee path, and is sorted by caption. A change of property clears the
 * operation and reloads the operations allowed for it. Committing stamps a modified condition with
 * `nextSortOrder`, then closes the editor and runs `postCloseTask`.
 */
package com.telsaria.thesis.web.ui.appointments.condition;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesUtils;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.app.appointment.AppointmentsPropertiesTreeBuilder;
import com.telsaria.thesis.core.app.appointment.ConditionsUtils;
import com.telsaria.thesis.core.app.appointment.OperationsUtils;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.appointment.Condition;
import com.telsaria.thesis.core.enums.Operation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.inject.Inject;

public class ConditionEditor extends AbstractEditor<Condition> {

    @Inject
    protected LookupField<Object> property;
    @Inject
    protected LookupField<Operation> operation;
    @Inject
    private Datasource<Condition> conditionDs;
    @Inject
    private AppointmentConfig appointmentConfig;

    protected MetaClass clazz;
    protected Runnable postCloseTask;
    protected int nextSortOrder;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        this.clazz = (MetaClass) params.get("class");
        this.postCloseTask = (Runnable) params.get("postCloseTask");
        this.nextSortOrder = (int) params.get("nextSortOrder");
        initProperties();
        // The change listener is only added later in `setItem` and fires only on changes, so an
        // existing condition needs its operation options filled here.
        Condition item = (Condition) WindowParams.ITEM.get(params);
        if (item != null && item.getProperty() != null && item.getOperation() != null)
            setupOperations(item.getProperty());
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        initEntityFieldListener();
    }

    @Override
    public void commitAndClose() {
        // Only a changed condition gets the new order; opening and committing without edits keeps
        // its existing order.
        if (conditionDs.isModified()) {
            final Condition condition = getItem();
            condition.setOrder(nextSortOrder);
        }
        // A condition that fails validation or is not committed keeps the editor open and skips
        // the callback.
        if (!commit()) {
            return;
        }
        close(COMMIT_ACTION_ID);
        // The callback runs only after a successful commit and close.
        postCloseTask.run();
    }

    protected void initEntityFieldListener() {
        property.addValueChangeListener(valueChangeEvent -> {
            // Choosing the same property again keeps the selected operation.
            if (!Objects.equals(valueChangeEvent.getValue(), valueChangeEvent.getPrevValue())) {
                operation.setValue(null);
                setupOperations((String) valueChangeEvent.getValue());
            }
        });
    }

    protected void setupOperations(String propertyName) {
        MetaPropertyPath mpp = ConditionsUtils.resolvePropertyPath(clazz, propertyName);
        // A path that cannot be resolved on the class offers no operations at all.
        if (mpp == null) {
            operation.setOptionsList(Collections.emptyList());
        } else {
            List<Operation> operations = getPropertyOperations(mpp, propertyName);
            operation.setOptionsList(operations);
        }
    }

    protected List<Operation> getPropertyOperations(MetaPropertyPath mpp, String propertyName) {
        // This custom addressee path gets the entity-collection operations instead of those
        // derived from its last meta property.
        if (propertyName.equals("docOfficeData.docOfficeDataAddressees.addressee"))
            return Arrays.asList(OperationsUtils.ENTITY_COLLECTION_OPERATIONS);
        return OperationsUtils.getAllowedOperations(mpp.getMetaProperty());
    }

    protected void initProperties() {
        AppointmentsPropertiesTreeBuilder metaPropertiesTreeBuilder = AppBeans.get("am_PropertiesTreeBuilder");
        Tree<MetaPropertyPath> metaPropertyPaths = metaPropertiesTreeBuilder.build(clazz);

        // Keys are captions and values are property paths. A caption that appears twice keeps the
        // last path put.
        Map<String, Object> locPropertyMap = new HashMap<>();
        setupPropertiesRecursively(metaPropertyPaths.getRootNodes(), locPropertyMap);
        addCustomProperties(locPropertyMap);
        Map<String, Object> sortedMap = sortMap(locPropertyMap);

        property.setOptionsMap(sortedMap);
    }

    protected void addCustomProperties(Map<String, Object> locPropertyMap) {
        final Class javaClass = clazz.getJavaClass();
        // The addressee entry is added only when the edited class is `Doc` or a subclass of it.
        if (Doc.class.isAssignableFrom(javaClass))
            locPropertyMap.put(getMessage("docOfficeDataAddressees"), "docOfficeData.docOfficeDataAddressees.addressee");
    }

    protected void setupPropertiesRecursively(List<Node<MetaPropertyPath>> propertyPaths,
                                              Map<String, Object> locPropertyMap) {
        // Dynamic attributes are keyed by attribute name and are not checked against the excluded
        // list. Other properties are compared by their full path string.
        List<String> excludedProperties = appointmentConfig.getExcludedProperties();
        for (Node<MetaPropertyPath> node : propertyPaths) {
            if (DynamicAttributesUtils.isDynamicAttribute(node.getData().getMetaProperty())) {
                CategoryAttribute attr = DynamicAttributesUtils.getCategoryAttribute(node.getData().getMetaProperty());
                locPropertyMap.put(attr.getName(), node.getData().getMetaProperty().getName());
            } else {
                if(!excludedProperties.contains(node.getData().toString()))
                    locPropertyMap.put(getPropertyLocCaption(node.getData()), node.getData().toString());
            }
            // Children are visited even when their parent path is excluded, so excluding "a" still
            // lists "a.b".
            if(node.getNumberOfChildren() > 0)
                setupPropertiesRecursively(node.getChildren(), locPropertyMap);
        }
    }

    private String getPropertyLocCaption(MetaPropertyPath mpp) {
        return ConditionsUtils.resolveCaption(mpp);
    }

    /**
     * Plain `String.compareTo` sorts case-sensitively, so the caption "Zeta" comes before "alpha".
     */
    private Map<String, Object> sortMap(Map<String, Object> unsortedMap) {
        Comparator comparator = new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        };
        Map<String, Object> sortedMap = new TreeMap(comparator);
        sortedMap.putAll(unsortedMap);
        return sortedMap;
    }
}

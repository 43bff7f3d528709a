/*
 * Lists the field descriptions of the item the main datasource currently holds, sorted. It can
 * link the contractor and contact person fields so that changes to one are mirrored to the other.
 * Subclasses supply the main datasource. init must run after data is loaded, because it looks for
 * the two fields among the current items.
 */
package com.telsaria.thesis.web.ui;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.FieldInfoContainer;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class FieldInfoDatasource extends CollectionDatasourceImpl<FieldInfo, UUID> {

    /**
     * Matched against FieldInfo names in init.
     */
    protected static String CONTRACTOR_FIELD = "contractor";
    protected static String CONTRACTOR_PERSON_FIELD = "contactPerson";

    protected abstract Datasource getMainDs();

    @Override
    @SuppressWarnings("unchecked")
    protected void loadData(Map<String, Object> params) {
        // Listeners are detached from the old items before the map is cleared, so replaced
        // instances no longer notify this datasource.
        for (Object obj : data.values())
            detachListener((Instance) obj);

        data.clear();

        Datasource dtDs = getMainDs();
        FieldInfoContainer fieldInfoContainer = (FieldInfoContainer) dtDs.getItem();
        // With no item in the main datasource the list stays empty.
        if (fieldInfoContainer != null) {
            List<FieldInfo> list = fieldInfoContainer.getFields(true);
            Collections.sort(list);
            for (FieldInfo fieldInfo : list) {
                data.put(fieldInfo.getId(), fieldInfo);
                attachListener(fieldInfo);
            }
        }
    }

    public void init() {
        FieldInfo contractor = null;
        FieldInfo contactPerson = null;
        for (UUID uuid : getItemIds()) {
            FieldInfo fieldInfo = getItem(uuid);
            if (CONTRACTOR_FIELD.equals(fieldInfo.getName())) {
                contractor = fieldInfo;
            } else if (CONTRACTOR_PERSON_FIELD.equals(fieldInfo.getName())) {
                contactPerson = fieldInfo;
            }
        }
        FieldInfo finalContactPerson = contactPerson;
        FieldInfo finalContractor = contractor;
        // The link is set up only when both fields are present.
        if (contractor != null && contactPerson != null) {
            addItemPropertyChangeListener(e -> {
                String property = e.getProperty();
                Boolean visible = (Boolean) e.getValue();
                FieldInfo source = e.getItem();
                if (property.equals(FieldInfo.VISIBLE_FIELD_NAME)) {
                    // Contractor visibility, including hiding, is copied to the contact person.
                    // The contact person becoming visible forces the contractor visible, but
                    // hiding it leaves the contractor as it is.
                    if (source.equals(finalContractor)) {
                        finalContactPerson.setVisible(visible);
                        refresh();
                    } else if (source.equals(finalContactPerson)) {
                        if (visible != null && visible) {
                            finalContractor.setVisible(true);
                            refresh();
                        }
                    }
                } else if (property.equals(FieldInfo.IN_DOC_KIND_FIELD_NAME)) {
                    if (source.equals(finalContractor)) {
                        finalContactPerson.setInDocKind(visible);
                        refresh();
                    } else if (source.equals(finalContactPerson)) {
                        finalContractor.setInDocKind(visible);
                        refresh();
                    }
                }
            });
        }
    }
}

/*
 * Reacts on the server to document card edits: changing the organization clears the department,
 * and changing the owner fills an empty department with the new owner's department loaded from the
 * database. The organization property is also flagged as offline disabled when card properties are
 * marked. Changed properties are returned with the card view in the result's property values.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewProperty;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadPropertiesBuilder;
import com.telsaria.thesis.core.app.mobile.rest.app.card.CardPayloadViewManager;
import com.telsaria.thesis.core.app.mobile.rest.app.metadata.MobileClientMetadataManager;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.utils.NewTx;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(DocumentChangeEventHandler.NAME)
public class DocumentChangeEventHandler extends AbstractCardChangeEventHandler {
    public static final String NAME = "thesis_documentChangeEventHandler";

    protected static final String DEPARTMENT_PROPERTY = "department";
    protected static final String OWNER_PROPERTY = "owner";
    protected static final String ORGANIZATION_PROPERTY = "organization";

    /**
     * These fields redeclare fields of the base class and hide them; both sets are injected, and
     * the code in this class reads its own.
     */
    @Inject
    protected Metadata metadata;
    @Inject
    protected MobileClientMetadataManager mobileClientMetadataManager;
    @Inject
    protected CardPayloadPropertiesBuilder cardPayloadPropertiesBuilder;
    @Inject
    protected CardPayloadViewManager cardPayloadViewManager;


    @Override
    protected Class<?> getEntityClass() {
        return Doc.class;
    }

    @Override
    protected List<String> getAffectedPropertyNames() {
        return Lists.newArrayList(OWNER_PROPERTY, ORGANIZATION_PROPERTY);
    }

    @Override
    protected List<String> getOfflineDisabledPropertyNames() {
        return Lists.newArrayList(ORGANIZATION_PROPERTY);
    }

    @Override
    public void handle(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        String changedPropertyName = changeEvent.getChangedProperty();

        if (ORGANIZATION_PROPERTY.equals(changedPropertyName)) {
            organizationChanged(changeEvent, result);
        } else if (OWNER_PROPERTY.equals(changedPropertyName)) {
            // The owner arrives as its id, so the new value must be a UUID.
            ownerChanged((UUID) changeEvent.getNewValue(), changeEvent, result);
        }
    }

    protected void organizationChanged(CardPropertyChangeEvent cardChangeEvent, CardChangeEventHandlingResult result) {
        Map<String, CardProperty> propertiesAvailableToUnloadMap = mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(cardChangeEvent.getEntityName());

        CardProperty departmentProperty = propertiesAvailableToUnloadMap.get(DEPARTMENT_PROPERTY);
        if (departmentProperty != null) {
            departmentProperty.setView(CardProperty.CARD_VIEW);
            // The department is cleared on every organization change, whatever the new
            // organization is.
            departmentProperty.setValue(null);
            result.getPropertyValues().add(departmentProperty);
        }
    }

    protected void ownerChanged(UUID ownerId, CardPropertyChangeEvent cardChangeEvent, CardChangeEventHandlingResult result) {
        Map<String, CardProperty> propertiesAvailableToUnloadMap = mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(cardChangeEvent.getEntityName());

        if (propertiesAvailableToUnloadMap.containsKey(DEPARTMENT_PROPERTY)) {
            Object departmentValue = cardChangeEvent.getPropertyValues().get(DEPARTMENT_PROPERTY);

            // An existing department is never overwritten, and clearing the owner leaves the
            // department as it is.
            if (departmentValue == null && ownerId != null) {
                CardProperty departmentProperty = propertiesAvailableToUnloadMap.get(DEPARTMENT_PROPERTY);
                departmentProperty.setView(CardProperty.CARD_VIEW);
                setDepartmentPropertyValueByEmployeeId(cardChangeEvent.getEntityName(), departmentProperty, ownerId);

                result.getPropertyValues().add(departmentProperty);
            }
        }
    }

    protected void setDepartmentPropertyValueByEmployeeId(String entityName, CardProperty departmentProperty,
                                                          UUID employeeId) {
        // Loads the department with the nested view that the card payload view defines for its
        // department property; without one, the query runs with no explicit view.
        View cardPayloadView = cardPayloadViewManager.getCardPayloadView(metadata.getClassNN(entityName));
        ViewProperty viewProperty = cardPayloadView.getProperty(DEPARTMENT_PROPERTY);
        View departmentView = viewProperty == null ? null : viewProperty.getView();
        // The query and the value conversion run inside NewTx.run, which supplies the entity
        // manager. The department property is changed in place, so the caller's reference sees the
        // new value.
        NewTx.run(em -> {
            // Selects the department of the employee whose id is the given owner id.
            TypedQuery<Department> query = em.createQuery("select e.department from df$Employee e   " +
                                                             " where e.id = :id", Department.class)
                    .setParameter("id", employeeId);
            if (departmentView != null) {
                query.setView(departmentView);
            }

            Department department = query.getFirstResult();

            // The first query row is converted by the card payload properties builder into the
            // card value for the department property.
            departmentProperty.setValue(cardPayloadPropertiesBuilder.createCardPropertyValue(department, departmentProperty));
        });
    }
}

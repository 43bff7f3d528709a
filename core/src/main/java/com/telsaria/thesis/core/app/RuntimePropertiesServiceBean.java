/*
 * Exposes dynamic attribute lookups as a service. Every method forwards its arguments unchanged to
 * RuntimePropertiesWorker and returns the worker's result. Because the worker interface extends
 * this service's interface, the two share the same method signatures. No method here declares a
 * transaction, so each one relies on the worker for its own transaction handling.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_RuntimePropertiesService")
public class RuntimePropertiesServiceBean implements RuntimePropertiesService {
    /**
     * This is the only collaborator. The service adds no caching, validation or argument
     * conversion around it.
     */
    @Inject
    protected RuntimePropertiesWorker runtimePropertiesWorker;

    @Override
    public Card fetchDynamicAttributes(Card card) {
        return runtimePropertiesWorker.fetchDynamicAttributes(card);
    }

    @Override
    public List<CategoryAttribute> getCategoryAttributes(UUID entityId) {
        return runtimePropertiesWorker.getCategoryAttributes(entityId);
    }

    @Override
    public List<CategoryAttribute> getCategoryAttributesByCategory(Category category) {
        return runtimePropertiesWorker.getCategoryAttributesByCategory(category);
    }

    @Override
    public Entity findEntity(String entityType, UUID uuid) {
        return runtimePropertiesWorker.findEntity(entityType, uuid);
    }

    @Override
    public Long getCountCardWithCategoryAttribute(CategoryAttribute categoryAttribute) {
        // The count is returned exactly as the worker produces it, as a Long.
        return runtimePropertiesWorker.getCountCardWithCategoryAttribute(categoryAttribute);
    }
}

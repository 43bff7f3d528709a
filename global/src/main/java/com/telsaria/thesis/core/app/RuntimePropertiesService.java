/*
 * Declares lookups around categories and dynamic attributes: loading a card's dynamic attributes,
 * listing attributes by category or category id, finding an entity by class name and id, and
 * counting cards using an attribute.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.UUID;

public interface RuntimePropertiesService {
    String NAME = "thesis_RuntimePropertiesService";

    Card fetchDynamicAttributes(Card card);

    List<CategoryAttribute> getCategoryAttributesByCategory(Category category);

    Entity findEntity(String className, UUID uuid);

    Long getCountCardWithCategoryAttribute(CategoryAttribute categoryAttribute);

    List<CategoryAttribute> getCategoryAttributes(UUID categoryId);
}

/*
 * Copies the dynamic attribute values stored for one entity onto one or more other entities. Each
 * copyAttributes overload opens a transaction, loads the source's values, has copyAttribute build
 * an unsaved copy of each value bound to the target's id, persists the copies and commits. The
 * source values are only read, and every copy becomes a new row.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(CopyCategoryAttributeAPI.NAME)
public class CopyCategoryAttributeBean implements CopyCategoryAttributeAPI {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Override
    public <T extends Entity<UUID>> void copyAttributes(T src, T dest) {
        // The transaction covers the load and every persist. Commit is reached only after all
        // copies are persisted; if a persist throws, end() still runs in the finally block and
        // closes the transaction without committing.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            // If the source has no values, or all of them belong to deleted attribute definitions,
            // the loop is skipped and an empty transaction is committed.
            List<CategoryAttributeValue> categoryAttributeValues = loadCategoryAttributeValues(src.getId());
            for (CategoryAttributeValue value : categoryAttributeValues) {
                CategoryAttributeValue newCategoryAttributeValue = copyAttribute(value, dest);
                // No existing values on dest are checked or replaced, so copying the same pair
                // twice gives dest two copies of each value.
                em.persist(newCategoryAttributeValue);
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    @Override
    public <T extends Entity<UUID>> void copyAttributes(T src, Collection<T> destinations) {
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<CategoryAttributeValue> categoryAttributeValues = loadCategoryAttributeValues(src.getId());
            // Values are loaded once and copied to every destination, one new row per value and
            // destination. For example, 3 values and 2 destinations persist 6 rows, while an empty
            // collection persists nothing.
            for (CategoryAttributeValue value : categoryAttributeValues) {
                for (T destination : destinations) {
                    CategoryAttributeValue newCategoryAttributeValue = copyAttribute(value, destination);
                    em.persist(newCategoryAttributeValue);
                }
            }
            tx.commit();
        } finally {
            tx.end();
        }
    }

    protected List<CategoryAttributeValue> loadCategoryAttributeValues(UUID entityId) {
        // Values whose attribute definition is soft-deleted are skipped, so they are never copied.
        return persistence.getEntityManager().createQuery(
                "select c from sys$CategoryAttributeValue c " +
                        "   where c.entity.entityId = :entityId " +
                        "  and c.categoryAttribute.deleteTs is null",
                CategoryAttributeValue.class)
                .setParameter("entityId", entityId)
                .setView(metadata.getViewRepository().getView(CategoryAttributeValue.class, "categoryAttributeValue"))
                .getResultList();
    }

    /**
     * Builds an unsaved value with the same attribute, code and typed payloads as src, bound to
     * the given entity's id. The caller must persist it.
     */
    protected CategoryAttributeValue copyAttribute(CategoryAttributeValue src, Entity<UUID> entity) {
        CategoryAttributeValue newCategoryAttributeValue = metadata.create(CategoryAttributeValue.class);

        newCategoryAttributeValue.setCategoryAttribute(src.getCategoryAttribute());
        newCategoryAttributeValue.setCode(src.getCode());
        newCategoryAttributeValue.setBooleanValue(src.getBooleanValue());
        newCategoryAttributeValue.setDateValue(src.getDateValue());
        newCategoryAttributeValue.setDateWithoutTimeValue(src.getDateWithoutTimeValue());
        newCategoryAttributeValue.setDoubleValue(src.getDoubleValue());
        newCategoryAttributeValue.setDecimalValue(src.getDecimalValue());
        // Only the owner id comes from the target. Every other field, including the referenced
        // entity value, is taken from src, so the source and the copy point to the same referenced
        // entity.
        newCategoryAttributeValue.setObjectEntityId(entity.getId());
        newCategoryAttributeValue.setEntityValue(src.getEntityValue());
        newCategoryAttributeValue.setIntValue(src.getIntValue());
        newCategoryAttributeValue.setStringValue(src.getStringValue());

        return newCategoryAttributeValue;
    }
}

/*
 * Keeps category attribute values and the cards' hasAttributes flag consistent with a category's
 * attributes. Inserting an attribute marks every card of its category as having attributes.
 * Changing an attribute's data type deletes all of its stored values. Deleting an attribute
 * deletes its values and, when no attribute in the category's collection lacks a delete timestamp,
 * marks the category's cards as having none. Value deletion and card flag updates run as bulk JPQL
 * statements inside newly created transactions.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Query;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(CategoryAttributeEntityListener.NAME)
public class CategoryAttributeEntityListener implements
        BeforeUpdateEntityListener<CategoryAttribute>,
        BeforeDeleteEntityListener<CategoryAttribute>,
        BeforeInsertEntityListener<CategoryAttribute> {

    public static final String NAME = "thesis_CategoryAttributeEntityListener";

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeUpdate(com.telsaria.cuba.core.entity.CategoryAttribute categoryAttribute, EntityManager em) {
        Set<String> fields = persistence.getTools().getDirtyFields(categoryAttribute);

        // Stored values were written for the old data type, so all values of this attribute are
        // removed.
        if (fields.contains("dataType")) {

            deleteCategoryAttributeValue(categoryAttribute);
        }
    }

    @Override
    public void onBeforeDelete(com.telsaria.cuba.core.entity.CategoryAttribute categoryAttribute, EntityManager em) {
        deleteCategoryAttributeValue(categoryAttribute);
        // The values are cleared first, and then the flag is recomputed from the category's
        // attribute collection.
        updateHasCategory(categoryAttribute, em);
    }

    @Override
    public void onBeforeInsert(com.telsaria.cuba.core.entity.CategoryAttribute categoryAttribute, EntityManager em) {
        Category category = categoryAttribute.getCategory();
        if (category != null) {
            setHasAttributesForCards(category, true, em);
        }
    }

    /**
     * Bulk-deletes every value row of the attribute with one statement in a new transaction. The
     * attribute entity itself is bound to the parameter that is compared with the value's
     * attribute id.
     */
    protected void deleteCategoryAttributeValue(com.telsaria.cuba.core.entity.CategoryAttribute
                                                    categoryAttribute) {
        Transaction transaction = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            String deleteQuery = "delete from sys$CategoryAttributeValue cav" +
                    " where (cav.categoryAttribute.id = :categoryAttribute)";
            Query updateQuery = em.createQuery(deleteQuery);
            updateQuery.setParameter("categoryAttribute", categoryAttribute);

            updateQuery.executeUpdate();

            transaction.commit();
        } finally {
            transaction.end();
        }
    }

    protected void updateHasCategory(com.telsaria.cuba.core.entity.CategoryAttribute categoryAttribute, EntityManager em) {
        Category category = categoryAttribute.getCategory();

        // A category without a loaded attribute collection is skipped, so its cards keep their
        // current flag.
        if (category != null && category.getCategoryAttrs() != null) {
            List<com.telsaria.cuba.core.entity.CategoryAttribute> notDeletedCategory = new ArrayList<>();

            for (com.telsaria.cuba.core.entity.CategoryAttribute it : category.getCategoryAttrs()) {
                if (it.getDeleteTs() == null) {
                    notDeletedCategory.add(it);
                }

            }

            // Cards are cleared only when every attribute in the collection has a delete
            // timestamp. A single attribute without one leaves the flag as it is.
            if (notDeletedCategory.size() == 0) {
                setHasAttributesForCards(category, false, em);
            }
        }
    }

    /**
     * The boolean is written into the JPQL text as a true or false literal. The update is built on
     * the caller's entity manager while a new transaction is opened around it. Every card whose
     * category is the given one is updated, whatever its current flag.
     */
    protected void setHasAttributesForCards(Category category, boolean hasAttributes, EntityManager em) {
        com.telsaria.cuba.core.Transaction tx = persistence.createTransaction();
        try {
            Query updateQuery = em.createQuery("update wf$Card card " +
                    "set card.hasAttributes = " + (hasAttributes ? "true" : "false") +
                    " where card.category.id = :category");

            updateQuery.setParameter("category", category);
            updateQuery.executeUpdate();

            tx.commit();

        } finally {
            tx.end();
        }
    }
}

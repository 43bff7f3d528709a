/*
 * Reads dynamic-attribute data for cards and other entities. getCategoryAttributes opens its own
 * transaction, loads the card with the "card-category" view and passes its category to
 * getCategoryAttributesByCategory, which joins that transaction. findEntity loads any entity from
 * a class name and id. getCountCardWithCategoryAttribute counts the cards that hold values for one
 * attribute. Three of the methods catch any exception, log its stack trace and return an empty
 * list or -1 instead of throwing.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesManagerAPI;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component(RuntimePropertiesWorker.NAME)
public class RuntimePropertiesWorkerBean implements RuntimePropertiesWorker {
    private Log log = LogFactory.getLog(RuntimePropertiesWorkerBean.class);

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected DynamicAttributesManagerAPI dynamicAttributesManagerAPI;

    /**
     * Loads dynamic attribute values into the given card in place and returns that same instance.
     */
    @Override
    public Card fetchDynamicAttributes(Card card) {
        // The card is wrapped in a one-element list because the manager takes a collection, and
        // the second argument is passed empty.
        dynamicAttributesManagerAPI.fetchDynamicAttributes(
                Collections.singletonList(card), Collections.emptySet());
        return card;
    }

    /**
     * Any failure, including a card that is not found, is logged and returns an empty list rather
     * than throwing.
     */
    @Override
    public List<CategoryAttribute> getCategoryAttributes(UUID entityId) {
        // This outer transaction is never committed. It only scopes the reads and is ended in
        // finally, while the nested call joins it.
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // em.find returns null when no TsCard has this id.
            Card card = em.find(TsCard.class, entityId,
                    metadata.getViewRepository().getView(Card.class, "card-category"));
            // requireNonNull turns a missing card into an exception, which the catch below
            // converts to an empty list.
            return getCategoryAttributesByCategory(Objects.requireNonNull(card).getCategory());
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            tx.end();
        }
    }

    @Override
    public List<CategoryAttribute> getCategoryAttributesByCategory(Category category) {
        // A null category returns at once, before any transaction is opened.
        if (category == null) return Collections.emptyList();

        Transaction tx = persistence.getTransaction();
        try {
            // The category entity itself is bound to a parameter that is compared with an id.
            List<CategoryAttribute> result = persistence.getEntityManager()
                    .createQuery("select ca from sys$CategoryAttribute ca " +
                                    "   where ca.category.id = :category", CategoryAttribute.class)
                    .setParameter("category", category)
                    .getResultList();
            // When called from getCategoryAttributes, this commit belongs to the joined
            // transaction, not to a separate one.
            tx.commit();
            return result;
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            return Collections.emptyList();
        } finally {
            // Commits only after a successful query; end always runs.
            tx.end();
        }
    }

    @Override
    public Entity findEntity(String entityType, UUID uuid) {
        // Requires a fully qualified class name. An unknown class is logged and returns null.
        Assert.hasText(entityType, "Entity type cannot be blank");
        Assert.notNull(uuid, "Uuid cannot be null");
        Transaction tx = persistence.getTransaction();
        try {
            // Example: "com.telsaria.thesis.core.entity.Doc" loads the Doc class. A simple name
            // such as "Doc" throws ClassNotFoundException.
            @SuppressWarnings("unchecked")
            Class<? extends Entity> clazz = (Class<? extends Entity>) Class.forName(entityType);
            Entity entity = persistence.getEntityManager().find(clazz, uuid);
            tx.commit();
            return entity;
        } catch (ClassNotFoundException e) {
            // Only ClassNotFoundException is caught. Other failures, such as one raised by find,
            // propagate after end runs.
            log.error("Class " + entityType + " not found!");
            return null;
        } finally {
            tx.end();
        }
    }

    /**
     * Counts the cards that have a value for this attribute with at least one typed column null.
     * Any error returns -1.
     */
    @Override
    public Long getCountCardWithCategoryAttribute(CategoryAttribute categoryAttribute) {
        // A new transaction used only for reading. It is never committed and is ended in finally.
        Transaction tx = persistence.createTransaction();
        try {
            // Counting uses in() on card ids, so a card is counted once however many values match.
            // Example: two matching values on one card and one on another give 2.
            return persistence.getEntityManager()
                    .createQuery("select count(c) from wf$Card c " +
                            "   where c.id in (select cav.entity.entityId from sys$CategoryAttributeValue cav " +
                            "       where cav.categoryAttribute.id = :categoryAttribute" +
                            "        and (cav.stringValue is null" +
                            "            or cav.intValue is null" +
                            "            or cav.doubleValue is null" +
                            "            or cav.booleanValue is null" +
                            "            or cav.dateValue is null" +
                            "            or cav.entityValue is null" +
                            "))", Long.class)
                    .setParameter("categoryAttribute", categoryAttribute)
                    .getSingleResult();
        } catch (Exception ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            // -1 separates a failed query from a real count of zero.
            return -1L;
        } finally {
            tx.end();
        }
    }
}

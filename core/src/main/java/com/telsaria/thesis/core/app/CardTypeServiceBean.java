/*
 * Answers questions about card entity types: which type names have a category (the ts$CardType
 * rows plus three fixed names), which card metaclasses have none, which CardType row belongs to a
 * card, and how many DocKind rows use an entity type. Each database read runs in its own
 * transaction, which is committed and then ended in a finally block. getCardTypesWithoutCategory
 * builds on getCardTypesWithCategory and the scan for Studio-created types, then filters the
 * descendants of ts$Card through metadata.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.annotation.CardBase;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.thesis.core.entity.Templatable;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.persistence.MappedSuperclass;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.stereotype.Service;

@Service("ts_CardTypeService")
public class CardTypeServiceBean implements CardTypeService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Override
    public List<String> getCardTypesWithCategory() {
        // A mutable list is returned so that getCardTypesWithoutCategory can append the
        // Studio-created names to it.
        List<String> result = new ArrayList<>();
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            result.addAll(em.createQuery("select ct.name from ts$CardType ct", String.class)
                    .getResultList());
            tx.commit();
        } finally {
            tx.end();
        }
        // These names are added after the transaction ends, whatever the database holds, so a
        // CardType row with one of these names shows up twice.
        result.add("df$Doc");
        result.add("tm$Task");
        result.add("tm$TaskPattern");
        return result;
    }

    @Override
    public Set<MetaClass> getCardTypesWithoutCategory() {
        MetaClass cardMetaClass = metadata.getClassNN("ts$Card");
        Collection<MetaClass> metaClasses = cardMetaClass.getDescendants();
        // Every name in this list is skipped below, so a type with a category never appears among
        // the types without one.
        List<String> excludedTypes = getCardTypesWithCategory();
        // Studio-created card types are excluded as well, together with their template
        // descendants.
        excludedTypes.addAll(getCreatedFromStudioCardTypeNames());
        // A set is used so that a class reached through more than one descendant is returned only
        // once.
        Set<MetaClass> items = new HashSet<>();
        for (MetaClass descendant : metaClasses) {
            // Resolves the name again through metadata so a replaced class is returned in place of
            // the original descendant.
            MetaClass metaClass = metadata.getClassNN(descendant.getName());
            // A class is kept only if its name is not excluded, its resolved class is not a mapped
            // superclass, and the descendant itself does not carry Extends. An extension is
            // skipped directly because its base class's name already resolves to it.
            if ((!excludedTypes.contains(metaClass.getName()))
                    && metaClass.getJavaClass().getAnnotation(MappedSuperclass.class) == null
                    && descendant.getJavaClass().getAnnotation(Extends.class) == null) {
                items.add(metaClass);
            }
        }
        return items;
    }

    protected Collection<String> getCreatedFromStudioCardTypeNames() {
        List<String> result = Lists.newArrayList();
        MetaClass abstractCardMetaClass = metadata.getClassNN(TsCard.class);
        for (MetaClass extCardMetaClass : abstractCardMetaClass.getDescendants()) {
            // Only descendants of TsCard annotated with CardBase count as Studio-created card
            // types.
            if (extCardMetaClass.getJavaClass().getAnnotation(CardBase.class) != null) {
                result.add(extCardMetaClass.getName());
                for (MetaClass cardBaseDescendant : extCardMetaClass.getDescendants()) {
                    // Only direct interfaces of the class are checked, so a descendant inheriting
                    // Templatable through a superclass is not added here.
                    if (ArrayUtils.contains(cardBaseDescendant.getJavaClass().getInterfaces(), Templatable.class)) {
                        result.add(cardBaseDescendant.getName());
                    }
                }
            }
        }
        return result;
    }

    @Override
    public CardType getCardType(Card card) {
        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            // The query matches by the card's metaclass name, and the first matching row is
            // returned.
            CardType result = em.createQuery("select ct from ts$CardType ct " +
                    "   where ct.name = :cardType", CardType.class)
                    .setParameter("cardType", card.getMetaClass().getName())
                    .getFirstResult();
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    @Override
    public Long countDocKind(String entityType) {
        Transaction transaction = persistence.createTransaction();
        try {
            EntityManager entityManager = persistence.getEntityManager();
            // count soft-deleted doc kinds as well
            boolean softDeletion = entityManager.isSoftDeletion();
            // Soft deletion is turned off for this one query and restored before commit, so later
            // use of the same entity manager sees the previous setting.
            entityManager.setSoftDeletion(false);
            // The query is untyped, so the single count value is cast to Long.
            Long result = (Long) entityManager.createQuery("select count(dk) from df$DocKind dk " +
                    "   where dk.entityType = :entityType")
                    .setParameter("entityType", entityType)
                    .getFirstResult();
            entityManager.setSoftDeletion(softDeletion);
            transaction.commit();
            return result;
        } finally {
            transaction.end();
        }
    }
}

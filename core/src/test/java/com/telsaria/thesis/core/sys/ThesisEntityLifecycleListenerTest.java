/*
 * Checks that the lifecycle listener publishes an after-transaction-completed event carrying the
 * entities a transaction changed. Each test starts the core test context and registers a listener
 * on it that collects every published entity into a local list. It creates a card in one
 * transaction, clears the list, and then updates or removes the card in a second transaction, so
 * only what that second step published is examined. The card row is removed with a native delete
 * in a finally block whether or not the assertion holds.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.workflow.core.entity.Card;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ThesisEntityLifecycleListenerTest {

    /** The entities a commit writes reach the listeners of the completed transaction, with their changed fields. */
    @Test
    void aCommittedUpdateIsPublishedAfterTheTransaction() {
        // The cast is needed because only the configurable context offers addApplicationListener
        // for adding a listener at run time.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) CoreTestContext.start();
        List<ThesisEntityLifecycleListener.EntityWithDirtyFields> published = new ArrayList<>();
        context.addApplicationListener((ApplicationListener<ThesisEntityLifecycleListener.ThesisAfterTransactionCompletedEvent>)
                event -> published.addAll(event.getUpdatedEntities()));
        Persistence persistence = AppBeans.get(Persistence.NAME);
        UUID id = persistence.callInTransaction(em -> {
            Card card = new Card();
            card.setDescription("Contract");
            em.persist(card);
            return card.getId();
        });
        try {
            // Drops whatever the creating transaction published, so the assertion below sees only
            // the events of the update.
            published.clear();
            persistence.runInTransaction(em -> em.find(Card.class, id).setDescription("Contract, changed"));

            // The whole list is the failure message, showing what was published when no entry has
            // both this id and the changed description field.
            assertTrue(published.stream().anyMatch(e -> id.equals(e.getEntity().getId())
                    && e.getDirtyFields().contains("description")), published.toString());
        } finally {
            // A native delete clears the row without going through the entity layer, in a
            // transaction of its own.
            persistence.runInTransaction(em -> em.createNativeQuery("delete from WF_CARD where ID = ?")
                    .setParameter(1, id).executeUpdate());
        }
    }

    /** A card deleted in a transaction reaches the listeners of the completed transaction as deleted. */
    @Test
    void aDeletedCardIsPublishedAsDeletedAfterTheTransaction() {
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) CoreTestContext.start();
        List<ThesisEntityLifecycleListener.EntityWithDirtyFields> published = new ArrayList<>();
        context.addApplicationListener((ApplicationListener<ThesisEntityLifecycleListener.ThesisAfterTransactionCompletedEvent>)
                event -> published.addAll(event.getUpdatedEntities()));
        Persistence persistence = AppBeans.get(Persistence.NAME);
        UUID id = persistence.callInTransaction(em -> {
            Card card = new Card();
            card.setDescription("Contract");
            em.persist(card);
            return card.getId();
        });
        try {
            published.clear();
            // The card is found by id and removed in a fresh transaction; the entry published for
            // it must carry the deleted flag.
            persistence.runInTransaction(em -> em.remove(em.find(Card.class, id)));

            assertTrue(published.stream().anyMatch(e -> id.equals(e.getEntity().getId()) && e.isDeleted()),
                    published.toString());
        } finally {
            persistence.runInTransaction(em -> em.createNativeQuery("delete from WF_CARD where ID = ?")
                    .setParameter(1, id).executeUpdate());
        }
    }
}

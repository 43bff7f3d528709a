/*
 * Checks that one modified card attribute, registered with a ThesisEntityLog and flushed, ends up
 * persisted as a single MODIFY log item. A Spring static context holding the user session source
 * is installed in AppContext for the test, and the previous context is put back afterwards. The
 * log's collaborators are written into its fields by reflection. Its Persistence is a JDK dynamic
 * proxy: the logged-entity query returns one LoggedEntity, and each persist call adds its argument
 * to a shared list. The test polls that list until something arrives or ten seconds pass, then
 * checks the item, its changes text and its attributes.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.app.events.AttributeChanges;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.TimeSourceImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.app.EntityLog;
import com.telsaria.cuba.security.entity.EntityLogAttr;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.LoggedAttribute;
import com.telsaria.cuba.security.entity.LoggedEntity;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.cuba.core.sys.AppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.StaticApplicationContext;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The entity log of 002 writes an entry for a changed attribute of a card: the card's entity is logged
 * (sec$LoggedEntity with its attribute), the persistence boundary answers that and keeps what is persisted.
 */
class ThesisEntityLogTest {

    /** The context other tests of this JVM may have started, put back afterwards. */
    private org.springframework.context.ApplicationContext previousContext;

    /**
     * Holds every argument passed to the EntityManager proxy's persist. It is copy-on-write, so
     * the polling loop can read it while additions come from another thread.
     */
    private final List<Object> persisted = new CopyOnWriteArrayList<>();

    @AfterEach
    void clearContext() {
        // Puts back whatever AppContext held before the test, so later tests in the same JVM do
        // not see this static context. If the test failed before saving it, previousContext is
        // still null and null is set.
        AppContext.setApplicationContext(previousContext);
    }

    @Test
    void writesAnEntryForAChangedAttributeOfACard() throws Exception {
        StaticApplicationContext context = new StaticApplicationContext();
        // Registers UserSessionSourceImpl as a singleton bean. The context must be refreshed
        // before it is installed, because Spring refuses bean lookups on a context that has not
        // been refreshed.
        context.registerSingleton("cuba_UserSessionSource", UserSessionSourceImpl.class);
        context.refresh();
        // The old context is saved before it is replaced, so clearContext has something to
        // restore.
        previousContext = AppContext.getApplicationContext();
        AppContext.setApplicationContext(context);

        // The log is created directly with a null constructor argument, not by a container. Each
        // set call below walks the class hierarchy, so fields declared in a superclass are reached
        // too. The persistence answers with wf$Card logged for its description attribute.
        ThesisEntityLog entityLog = new ThesisEntityLog(null);
        set(entityLog, "persistence", persistence(loggedEntity("wf$Card", "description")));
        set(entityLog, "metadata", new MetadataImpl());
        set(entityLog, "timeSource", new TimeSourceImpl());
        set(entityLog, "userSessionSource", new UserSessionSourceImpl());
        set(entityLog, "authentication", proxy(Authentication.class, (name, args) -> null));

        Card card = new Card();
        card.setDescription("Contract 42, signed");
        // The map holds the old value "Contract 42", while the card already carries the new value
        // "Contract 42, signed". The assertions below expect the new value to be logged.
        entityLog.registerModify(card, true, new AttributeChanges(Collections.singletonMap("description", "Contract 42")));
        entityLog.flush(EntityLog.MAIN_STORE);

        // Waits at most 10 seconds, checking every 20 ms, and stops as soon as one object is
        // persisted. If nothing arrives, the size assertion fails with 0.
        long deadline = System.currentTimeMillis() + 10_000;
        while (persisted.isEmpty() && System.currentTimeMillis() < deadline)
            Thread.sleep(20);

        // Exactly one persisted object means the attribute is not stored as a separate entity.
        assertEquals(1, persisted.size());
        EntityLogItem item = (EntityLogItem) persisted.get(0);
        assertEquals(EntityLogItem.Type.MODIFY, item.getType());
        assertEquals("wf$Card", item.getEntity());
        assertEquals(card.getId(), item.getEntityRef().getEntityId());
        // The changes text must hold the pair "description=Contract 42, signed"; the whole text is
        // the failure message.
        assertTrue(item.getChanges().contains("description=Contract 42, signed"), item.getChanges());

        // With the attributes reset to null, the test expects getAttributes to still yield one
        // attribute, description, carrying the new value.
        item.setAttributes(null);
        Set<EntityLogAttr> attributes = item.getAttributes();
        assertEquals(1, attributes.size());
        EntityLogAttr attr = attributes.iterator().next();
        assertEquals("description", attr.getName());
        assertEquals("Contract 42, signed", attr.getValue());
    }

    /**
     * Builds an auto-logged entity with a single LoggedAttribute. The singleton is copied into a
     * HashSet so the attribute set stays mutable.
     */
    private LoggedEntity loggedEntity(String name, String attributeName) {
        LoggedEntity loggedEntity = new LoggedEntity();
        loggedEntity.setName(name);
        loggedEntity.setAuto(true);
        LoggedAttribute attribute = new LoggedAttribute();
        attribute.setName(attributeName);
        loggedEntity.setAttributes(new HashSet<>(Collections.singleton(attribute)));
        return loggedEntity;
    }

    /** Answers the sec$LoggedEntity query with the given entity and keeps the persisted objects. */
    private Persistence persistence(LoggedEntity loggedEntity) {
        // A one-element array lets the query's own lambda return the proxy it belongs to, so
        // chained setParameter calls keep resolving to the same query. A plain local variable
        // cannot be referenced inside its own initializer.
        TypedQuery<?>[] query = new TypedQuery<?>[1];
        query[0] = proxy(TypedQuery.class, (name, args) -> {
            if (name.equals("setParameter"))
                return query[0];
            if (name.equals("getResultList"))
                return List.of(loggedEntity);
            // Any query method other than these two fails at once, naming the method, instead of
            // returning null.
            throw new UnsupportedOperationException(name);
        });
        EntityManager em = proxy(EntityManager.class, (name, args) -> {
            if (name.equals("createQuery"))
                return query[0];
            if (name.equals("persist")) {
                // Records the entity and returns null, the value of the void persist.
                persisted.add(args[0]);
                return null;
            }
            throw new UnsupportedOperationException(name);
        });
        // Every Transaction method answers null, so calls on it have no effect.
        Transaction tx = proxy(Transaction.class, (name, args) -> null);
        return proxy(Persistence.class, (name, args) -> {
            switch (name) {
                case "callInTransaction":
                    // Runs the callable at once on the calling thread with the same EntityManager,
                    // with no real transaction around it.
                    return ((Transaction.Callable<?>) args[0]).call(em);
                case "getEntityManager":
                    return em;
                case "createTransaction":
                    return tx;
                default:
                    throw new UnsupportedOperationException(name);
            }
        });
    }

    /**
     * Lets each proxy's behaviour be written as one lambda over the method name and arguments. It
     * may throw any exception, which allows Transaction.Callable.call to be run inside it.
     */
    interface Answer {
        Object answer(String method, Object[] args) throws Exception;
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Answer answer) {
        // Only the method name reaches the answer, so overloads are answered alike, and Object
        // methods such as hashCode or toString reach it too. A checked exception that the
        // interface method does not declare arrives at the caller wrapped in
        // UndeclaredThrowableException.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (p, method, args) -> answer.answer(method.getName(), args));
    }

    /** Sets the field of that name in the class and its superclasses (a subclass may declare it again). */
    private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
        // found is set only after a field has been written. The loop does not stop at a match, so
        // every declaration up to Object receives the same value.
        boolean found = false;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(target, value);
                found = true;
            } catch (NoSuchFieldException ignored) {
            }
        }
        // The name is reported only when no class in the chain declares the field.
        if (!found)
            throw new NoSuchFieldException(field);
    }
}

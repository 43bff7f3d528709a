/*
 * Edits the entity log of one entity class after its attributes change. Each method runs in its
 * own transaction and resolves the class to its metadata name. It loads that entity's log items
 * and parses each item's changes text as Java properties. It then edits the keys and sets the text
 * back on the managed item, so the update is saved on commit. Removal also deletes the matching
 * rows of the attribute table with native SQL in the same transaction.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.EntityLogItem;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(ThesisPostUpdateMigrationWorker.NAME)
public class ThesisPostUpdateMigrationWorkerBean implements ThesisPostUpdateMigrationWorker {

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    private Log log = LogFactory.getLog(getClass());

    @Override
    public void removeAttributesFromEntityLog(Class clazz, Set<String> fields) {
        persistence.createTransaction().execute((Transaction.Runnable) em -> {
            MetaClass metaClass = metadata.getClass(clazz);
            // A class without metadata aborts the transaction before any row is touched.
            if (metaClass == null)
                throw new DevelopmentException("can't find metadata for class: " + clazz.getName());

            // Null changes are excluded because the StringReader constructor throws on a null
            // string.
            List<EntityLogItem> entityLogItems = em.createQuery("select el from sec$EntityLog el " +
                    "   where el.entity = :entityName " +
                    "   and el.changes is not null", EntityLogItem.class)
                    .setParameter("entityName", metaClass.getName())
                    .getResultList();

            for (EntityLogItem entityLogItem : entityLogItems) {
                try {
                    Properties properties = new Properties();
                    StringReader reader = new StringReader(entityLogItem.getChanges());
                    // A malformed unicode escape makes load throw IllegalArgumentException, which
                    // is not caught here and rolls back the whole transaction.
                    properties.load(reader);

                    for (String filed : fields) {
                        properties.remove(filed);
                    }

                    StringWriter writer = new StringWriter();
                    // Every loaded item is rewritten even if none of its keys were removed. store
                    // adds a date comment line and does not keep the original key order.
                    properties.store(writer, null);
                    String changes = writer.toString();
                    entityLogItem.setChanges(changes);
                } catch (IOException e) {
                    log.error("Unable to fill EntityLog attributes for " + entityLogItem, e);
                }
            }

            // One delete runs per field name. Parameter 1 is the entity name and parameter 2 the
            // attribute name.
            for (String field : fields) {
                em.createNativeQuery("delete from SEC_ENTITY_LOG_ATTR " +
                        "   where item_id in (select el.id from SEC_ENTITY_LOG el " +
                        "       where el.entity = ?) " +
                        "   and name = ?")
                        .setParameter(1, metaClass.getName())
                        .setParameter(2, field)
                        .executeUpdate();
            }
        });
    }

    @Override
    public void renameAttributeInEntityLogs(Class clazz, String oldField, String newField) {
        persistence.createTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                MetaClass metaClass = metadata.getClass(clazz);
                if (metaClass == null)
                    throw new DevelopmentException("can't find metadata for class: " + clazz.getName());

                TypedQuery<EntityLogItem> query = em.createQuery("select el from sec$EntityLog el where el.entity = :entityName " +
                        "and el.changes like :oldField", EntityLogItem.class);
                query.setParameter("entityName", metaClass.getName());
                // For oldField "state" the pattern is "%state=%", which also matches a key such as
                // "substate" or a value containing "state=". The containsKey check below limits
                // the rename to the exact key, though every matched item is still rewritten.
                query.setParameter("oldField", "%" + oldField + "=%");

                for (EntityLogItem entityLogItem : query.getResultList()) {
                    try {
                        Properties properties = new Properties();
                        StringReader reader = new StringReader(entityLogItem.getChanges());
                        properties.load(reader);

                        if (properties.containsKey(oldField)) {
                            // If newField is already present, its value is overwritten by the old
                            // field's value.
                            properties.setProperty(newField, properties.getProperty(oldField));
                            properties.remove(oldField);
                        }

                        StringWriter writer = new StringWriter();
                        properties.store(writer, null);
                        String changes = writer.toString();
                        entityLogItem.setChanges(changes);
                    } catch (IOException e) {
                        log.error("Unable to fill EntityLog attributes for " + entityLogItem, e);
                    }
                }
            }
        });
    }
}

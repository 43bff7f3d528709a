/*
 * Template for importing one entity type from a changesSet XML element. importEntities takes the
 * subclass's group element and walks its entity elements. For each element it resolves the
 * existing entity by external id and applies the change type. It then fills the fields through the
 * subclass and persists or merges the entity. All elements share one transaction. Subclasses
 * supply the group name, the element list and the field mapping, and they can override
 * loadEntityByUniqueField to match an existing record on insert.
 */
package com.telsaria.thesis.core.appintegration.processors.imp;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.ImportHelper;
import com.telsaria.thesis.core.appintegration.AppIntegrationException;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;
import com.telsaria.thesis.core.entity.appintegration.IntegrationState;

import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public abstract class AbstractImportProcessor<T extends Entity> implements ImportProcessor<T> {

    protected Log log = LogFactory.getLog(getClass());

    protected AppIntegrationWorker worker = AppBeans.get("ts_AppIntegrationWorker");
    protected Metadata metadata = AppBeans.get(Metadata.NAME);
    protected Persistence persistence = AppBeans.get(Persistence.NAME);
    protected AppIntegrationConfig config = AppBeans.get(Configuration.class).getConfig(AppIntegrationConfig.class);
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

    @SuppressWarnings("unchecked")
    @Override
    public void importEntities(Class<T> importedType, Element rootEl) {
        log.info("start process");
        // A single transaction spans all elements, so an exception on any element means none of
        // this call's changes are committed.
        Transaction tx = persistence.getTransaction();
        try {
            EntityManager em = persistence.getEntityManager();

            List<Element> elements = getTargetElements(rootEl);

            for (Element el : elements) {
                // Every entity element needs a changeType attribute and an id child, otherwise a
                // NullPointerException results. An unknown change type id aborts the whole import.
                String changeTypeStr = el.attribute("changeType").getValue();

                ChangeType changeType = ChangeType.fromId(changeTypeStr);

                if (changeType == null) {
                    throw new AppIntegrationException(String.format("changeType %s is not recognized!", changeTypeStr));
                }

                String id = el.element("id").getText();
                log.debug("current id: " + id);

                // The id text is the external id, and the worker resolves it to a local entity or
                // null.
                T entity = worker.loadEntityByExternalId(id, importedType, false);

                // UPDATE and DELETE both require the entity to exist already. Only INSERT may
                // start from null.
                if (entity == null &&
                        (changeType.equals(ChangeType.UPDATE) || changeType.equals(ChangeType.DELETE))) {
                    throw new AppIntegrationException(String.format("entity %s with id %s could not found but changeType is %s",
                            importedType.getName(), id, changeType.getId()));
                }

                // DELETE removes the entity and skips filling and saving.
                if (changeType.equals(ChangeType.DELETE)) {
                    em.remove(entity);
                    continue;
                }

                if (changeType.equals(ChangeType.INSERT)) {
                    // When an INSERT hits an existing entity and the config flag is off, no
                    // exception is raised. Execution falls through, and the existing entity is
                    // filled and merged, just like an UPDATE.
                    if (entity != null) {
                        if (config.getThrowExceptionOnInsertExistingEntity()) {
                            throw new AppIntegrationException(String.format("changeType is %s but entity %s with id %s already exists",
                                    changeType.getId(),
                                    entity.getMetaClass(),
                                    id));
                        }
                    }
                    else {
                        // For a new external id, the code first tries a match on a unique field,
                        // which the base returns as null, and otherwise creates a fresh instance.
                        // It then persists a link entity mapping the external id to it, plus an
                        // IMPORTED log tagged with the root's id attribute.
                        entity = loadEntityByUniqueField(el);
                        if (entity == null) {
                            entity = metadata.create(importedType);
                        }
                        em.persist(worker.createLinkEntity(entity, id));
                        em.persist(worker.createLog(entity, changeType, IntegrationState.IMPORTED, rootEl.attribute("id").getValue()));
                    }
                }

                fillEntity(el, entity);

                if (entity == null) {
                    throw new AppIntegrationException(String.format("entity %s with id %s could not found but changeType is %s",
                            importedType.getName(), id, changeType.getId()));
                }
                else {
                    // A freshly created entity is persisted, while one loaded or matched from the
                    // database is merged.
                    if (!PersistenceHelper.isNew(entity)) {
                        em.merge(entity);
                    }
                    else {
                        em.persist(entity);
                    }
                }
            }
            tx.commit();
        }
        finally {
            tx.end();
        }
        log.info("end process");
    }

    /**
     * Text-to-type conversion, such as dates, decimals and booleans, is delegated to the
     * ImportHelper bean.
     */
    protected <I> I strToObj(String str, Class<I> objClass) {
        return AppBeans.get(ImportHelper.class).strToObj(str, objClass);
    }

    /**
     * Returns null by default, so an INSERT with an unknown external id always creates a new
     * entity unless a subclass overrides this.
     */
    protected T loadEntityByUniqueField(Element element) {
        return null;
    }

    /**
     * When the root has no group element for this processor, the result is an empty list and
     * importEntities changes nothing but still commits.
     */
    protected List<Element> getTargetElements(Element rootEl) {
        Element element = rootEl.element(getGroupElementName());
        if (element == null) {
            return Collections.emptyList();
        }
        return getEntityElements(element);
    }

    protected abstract List<Element> getEntityElements(Element rootEl);

    protected abstract String getGroupElementName();

    protected abstract void fillEntity(Element el, T entity);
}

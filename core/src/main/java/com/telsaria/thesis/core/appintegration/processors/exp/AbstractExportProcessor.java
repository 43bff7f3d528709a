/*
 * Base for export processors; it fetches the shared beans through AppBeans when an instance is
 * created. By default an entity is exported when any changed field is among the properties the
 * subclass declares in getAffectingProperties. It leaves build to subclasses. It supplies helpers
 * for text formatting, for writing id elements and for finding whether an entity was already
 * exported, based on AppIntegrationLog rows.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ExtendedEntities;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.appintegration.AppIntegrationWorker;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public abstract class AbstractExportProcessor<T extends Entity> implements ExportProcessor<T> {

    protected AppIntegrationWorker worker = AppBeans.get("ts_AppIntegrationWorker");
    protected Persistence persistence = AppBeans.get(Persistence.NAME);
    protected ExtendedEntities extendedEntities = AppBeans.get(ExtendedEntities.NAME);
    protected Messages messages = AppBeans.get(Messages.NAME);
    protected UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);

    /**
     * Counts AppIntegrationLog rows with the INSERT change type for this entity's name and id,
     * using the persistence bean's current entity manager; any count above zero means the entity
     * was exported before.
     */
    protected boolean isEntityExportedBefore(Entity entity) {
        Long c = persistence.getEntityManager().createQuery(
                "select count(1) from df$AppIntegrationLog e " +
                        "   where e.entityName = :entityName " +
                        "  and e.entityId = :entityId " +
                        "   and e.changeType = :changeType", Long.class)
                .setParameter("entityName", getEntityName(entity.getMetaClass()))
                .setParameter("entityId", entity.getId())
                .setParameter("changeType", ChangeType.INSERT.getId())
                .getSingleResult();
        return c > 0;
    }

    /**
     * Extended entities are logged under their original name, so lookups made with an extension's
     * meta class still match the base entity's log rows.
     */
    protected String getEntityName(MetaClass entityMetaClass) {
        MetaClass originalMetaClass = extendedEntities.getOriginalMetaClass(entityMetaClass);
        return originalMetaClass != null ? originalMetaClass.getName() : entityMetaClass.getName();
    }

    @Override
    public boolean isExportAvailable(T entity, ChangeType changeType, Collection<String> dirtyFields, boolean forceExport) {
        // Example for a company: dirty fields ["phone", "version"] share "phone" with the
        // affecting list and give true; ["version"] alone or an empty list gives false unless
        // forceExport is set.
        return forceExport || !CollectionUtils.intersection(dirtyFields, getAffectingProperties()).isEmpty();
    }

    @Override
    public void enqueueDependentsToExport(T entity, ChangeType changeType) {
    }

    protected abstract Collection<String> getAffectingProperties();

    /**
     * Converts a value to XML text: null becomes an empty string, and strings, numbers, UUIDs and
     * booleans use their own text. Dates use the pattern "dd.MM.yyyy HH:mm", and every other type
     * becomes the fixed text "Unrecognized format".
     */
    protected String valueToStr(Object value) {
        if (value == null) {
            return "";
        } else if (value instanceof String) {
            return (String) value;
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof Date) {
            // A new SimpleDateFormat is made per call because that class keeps mutable state and
            // must not be shared between threads.
            return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(((Date) value));
        } else if (value instanceof UUID) {
            return value.toString();
        } else if (value instanceof Boolean) {
            return value.toString();
        } else {
            return "Unrecognized format";
        }
    }

    /**
     * Always appends both elements, so a null entity still leaves empty tags in the output. A
     * blank prefix gives "id" and "externalId", and a prefix such as "contractor" gives
     * "contractorId" and "contractorExternalId".
     */
    protected void addIdAndExternalIdElements(Entity entity, Element element, String prefix) {
        Element internal = element.addElement(StringUtils.isBlank(prefix) ? "id" : prefix + "Id");
        Element external = element.addElement(StringUtils.isBlank(prefix) ? "externalId" : prefix + "ExternalId");

        if (entity == null) return;

        internal.setText(entity.getId().toString());

        String externalId = worker.loadExternalIdByEntity(entity);
        // When the worker holds no external id, the internal id is written in both elements.
        if (externalId == null) {
            externalId = entity.getId().toString();
        }
        external.setText(externalId);
    }
}

/*
 * Handles the POST /commit web API call. It parses the body with the converter chosen by
 * Content-Type, prepares the instances, checks commit and remove permissions, passes a
 * CommitContext to the data service and writes the committed entities back in the same format.
 * Before the commit, each loaded to-one reference of a commit instance is rewired. A reference to
 * an instance that is new in the same request points at that very instance, and a reference to any
 * other generic-id entity is swapped for a fresh detached id-only instance with a matching view
 * entry. getEntityWithId and hasMinimalViewAttributesExceptId serve only that rewiring.
 */
package com.telsaria.thesis.portal.jpawebapi.api.controller;

import com.telsaria.addon.jpawebapi.api.controller.DataServiceController;
import com.telsaria.addon.jpawebapi.api.converter.Converter;
import com.telsaria.addon.jpawebapi.api.model.CommitRequest;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.impl.AbstractInstance;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.RowLevelSecurityException;
import com.telsaria.cuba.core.global.ViewBuilder;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.MimeType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.persistence.queries.FetchGroup;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.testng.collections.Maps;

public class ThesisDataServiceController extends DataServiceController {
    @RequestMapping(value = "/commit", method = RequestMethod.POST)
    public void commit(@RequestParam("s") String sessionId,
                       @RequestHeader(value = "Content-Type") MimeType contentType,
                       @RequestBody String requestContent,
                       HttpServletRequest request,
                       HttpServletResponse response) throws IOException {

        // This return happens before the try, so authentication.end in the finally block runs only
        // after a successful connect.
        if (!connect(sessionId, response)) return;

        try {
            Converter c = conversionFactory.getConverter(contentType);
            CommitRequest commitRequest = c.parseCommitRequest(requestContent);
            Collection commitInstances = commitRequest.getCommitInstances();
            Set<String> newInstanceIds = commitRequest.getNewInstanceIds();

            // This runs before the reference rewiring, whose getEntityById lookup matches commit
            // instances by id.
            assignUuidToNewInstances(commitInstances, newInstanceIds);

            for (Object commitInstance : commitInstances) {
                if (commitInstance instanceof BaseGenericIdEntity) {
                    // Only generic-id instances that are neither listed as new nor already
                    // detached are turned into patches.
                    if (!isNewInstance(newInstanceIds, commitInstance) && !PersistenceHelper.isDetached(commitInstance)) {
                        PersistenceHelper.makePatch((BaseGenericIdEntity) commitInstance);
                    }
                }
            }

            // If either permission check fails, the request stops with 403 before anything reaches
            // the data service.
            if (!commitPermitted(commitInstances, newInstanceIds)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            Collection removeInstances = commitRequest.getRemoveInstances();
            if (!removePermitted(removeInstances)) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            CommitContext commitContext = new CommitContext();
            commitContext.setCommitInstances(commitInstances);
            commitContext.setRemoveInstances(removeInstances);
            commitContext.setSoftDeletion(commitRequest.isSoftDeletion());

            List<EntityLoadInfo> newInstances = new ArrayList<>(newInstanceIds.size());
            // Each new-instance id string is parsed once, so every reference below can be tested
            // against the list.
            for (String newInstanceId : newInstanceIds) {
                newInstances.add(entityLoadInfoBuilder.parse(newInstanceId));
            }

            // replace references to existing entities with detached id-only instances
            Map<Entity, ViewBuilder> viewBuilderMap = Maps.newHashMap();
            for (Entity entity : commitContext.getCommitInstances()) {
                MetaClass metaClass = metadata.getSession().getClassNN(entity.getClass());
                for (MetaProperty property : metaClass.getProperties()) {
                    // Only single-valued, non-embedded, writable entity references that were
                    // actually loaded are considered; collections and embedded values are left
                    // untouched.
                    if (
                            property.getRange().isClass() &&
                                    !metadata.getTools().isEmbedded(property) &&
                                    !property.getRange().getCardinality().isMany() &&
                                    !property.isReadOnly() &&
                                    PersistenceHelper.isLoaded(entity, property.getName())
                            ) {
                        Entity refEntity = entity.getValue(property.getName());
                        // Empty references and references without an id stay as they are.
                        if (refEntity == null || refEntity.getId() == null) {
                            continue;
                        }
                        // A reference to an instance created in this same request is pointed at
                        // the commit-list instance with that id, so the owner and the commit list
                        // share one object.
                        if (entityLoadInfoBuilder.contains(newInstances, refEntity)) {
                            Entity e = getEntityById(commitContext.getCommitInstances(), refEntity.getId());
                            ((AbstractInstance) entity).setValue(property.getName(), e, false);
                        } else if (BaseGenericIdEntity.class.isAssignableFrom(refEntity.getMetaClass().getJavaClass())) {
                            refEntity = getEntityWithId(refEntity.getMetaClass(), refEntity.getId());

                            // Marking it detached and limiting its fetch group to id presents it
                            // as an already-stored entity of which only the id is loaded.
                            PersistenceHelper.makeDetached((BaseGenericIdEntity) refEntity);

                            // fetch group with id only
                            FetchGroup fetchGroup = new FetchGroup();
                            fetchGroup.addAttribute("id");
                            ((BaseGenericIdEntity) refEntity)._persistence_setFetchGroup(fetchGroup);

                            // update view
                            ViewBuilder viewBuilder = viewBuilderMap.get(entity);
                            // One ViewBuilder per owning entity collects all of that entity's
                            // rewritten properties.
                            if (viewBuilder == null) {
                                viewBuilder = ViewBuilder.of(entity.getClass());
                                viewBuilderMap.put(entity, viewBuilder);
                            }
                            // For example, a referenced class whose name pattern uses a name
                            // property gets _minimal, while one whose pattern holds only id gets
                            // _local.
                            viewBuilder.add(property.getName(), hasMinimalViewAttributesExceptId(refEntity) ? "_minimal" : "_local");

                            // set entity part with id only
                            ((AbstractInstance) entity).setValue(property.getName(), refEntity, false);
                        }
                    }
                }
            }
            // Views are built only after every property has been visited, so each view holds all
            // rewritten references of its entity.
            for (Map.Entry<Entity, ViewBuilder> entry : viewBuilderMap.entrySet()) {
                commitContext.getViews().put(entry.getKey(), entry.getValue().build());
            }

            // send and commit modified or new Instances
            Set<Entity> result = dataService.commit(commitContext);

            String converted = c.process(result);
            writeResponse(response, converted, c.getMimeType());

        } catch (RowLevelSecurityException e) {
            // A row-level denial becomes a 403 that names the entity, and any other failure goes
            // through the common sendError.
            response.sendError(HttpServletResponse.SC_FORBIDDEN,
                    "The operation with entity " + e.getEntity() + " is denied");
        } catch (Throwable e) {
            sendError(request, response, e);
        } finally {
            authentication.end();
        }
    }

    /**
     * For an extended entity, the original meta class is resolved before its name-pattern
     * properties are read; anyMatch on an empty collection is false, so a class with no pattern
     * also gets _local.
     */
    protected boolean hasMinimalViewAttributesExceptId(Entity refEntity) {
        MetaClass original = ExtendedEntitiesUtils.getCurrentOrOriginal(refEntity.getMetaClass());
        Collection<MetaProperty> namePatternProperties = metadata.getTools().getNamePatternProperties(original, true);
        return namePatternProperties.stream()
                .anyMatch(metaProperty -> !"id".equals(metaProperty.getName()));
    }

    /**
     * Creates a blank instance, clears each persistent property one at a time and sets only the
     * id, skipping any property whose setter throws so the rest are still cleared. The cast to
     * BaseGenericIdEntity relies on the caller having checked that the class extends it.
     */
    protected Entity getEntityWithId(MetaClass metaClass, Object entityId) {
        Entity entity = metadata.create(metaClass);
        for (MetaProperty property : entity.getMetaClass().getProperties()) {
            if (metadata.getTools().isPersistent(property)) {
                try {
                    entity.setValue(property.getName(), null);
                } catch (Exception ignored) {
                }
            }
        }
        ((BaseGenericIdEntity) entity).setId(entityId);
        return entity;
    }

}

/* Stand-in for the framework's JPA web API add-on (addon jpawebapi), written from the project's callers; not the maker's code. */
package com.telsaria.addon.jpawebapi.api.controller;

import com.telsaria.addon.jpawebapi.api.Authentication;
import com.telsaria.addon.jpawebapi.api.converter.ConversionFactory;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.BaseUuidEntity;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.*;
import com.telsaria.cuba.security.entity.EntityOp;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import javax.activation.MimeType;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Set;

/** Base of the JPA web API's data controllers: session, permissions and response helpers. */
public class DataServiceController {

    private static final Log log = LogFactory.getLog(DataServiceController.class);

    @Inject
    protected ConversionFactory conversionFactory;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Inject
    protected Security security;

    @Inject
    protected Authentication authentication;

    @Inject
    protected EntityLoadInfoBuilder entityLoadInfoBuilder;

    /** Runs the request under the session of that id; answers 401 and gives false when there is none. */
    protected boolean connect(String sessionId, HttpServletResponse response) throws IOException {
        if (!authentication.begin(sessionId)) {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return false;
        }
        return true;
    }

    /** Marks the instances the request names as new, so they are inserted. */
    protected void assignUuidToNewInstances(Collection commitInstances, Set<String> newInstanceIds) {
        for (Object instance : commitInstances) {
            if (instance instanceof BaseUuidEntity) {
                BaseUuidEntity entity = (BaseUuidEntity) instance;
                if (entity.getId() == null) {
                    entity.setId(UuidProvider.createUuid());
                }
                entity.setNew(isNewInstance(newInstanceIds, entity));
            }
        }
    }

    protected boolean isNewInstance(Set<String> newInstanceIds, Object instance) {
        if (!(instance instanceof Entity)) {
            return false;
        }
        Entity entity = (Entity) instance;
        for (String newInstanceId : newInstanceIds) {
            EntityLoadInfo info = entityLoadInfoBuilder.parse(newInstanceId);
            if (info != null && info.getId().equals(entity.getId())
                    && info.getMetaClass().equals(metadata.getSession().getClassNN(entity.getClass()))) {
                return true;
            }
        }
        return false;
    }

    protected boolean commitPermitted(Collection commitInstances, Set<String> newInstanceIds) {
        for (Object instance : commitInstances) {
            MetaClass metaClass = metadata.getSession().getClassNN(instance.getClass());
            EntityOp op = isNewInstance(newInstanceIds, instance) ? EntityOp.CREATE : EntityOp.UPDATE;
            if (!security.isEntityOpPermitted(metaClass, op)) {
                return false;
            }
        }
        return true;
    }

    protected boolean removePermitted(Collection removeInstances) {
        for (Object instance : removeInstances) {
            if (!security.isEntityOpPermitted(metadata.getSession().getClassNN(instance.getClass()), EntityOp.DELETE)) {
                return false;
            }
        }
        return true;
    }

    protected Entity getEntityById(Collection<Entity> entities, Object id) {
        for (Entity entity : entities) {
            if (id.equals(entity.getId())) {
                return entity;
            }
        }
        return null;
    }

    protected void writeResponse(HttpServletResponse response, String result, MimeType mimeType) throws IOException {
        response.setContentType(mimeType.toString());
        response.setCharacterEncoding("UTF-8");
        PrintWriter writer = response.getWriter();
        writer.write(result);
        writer.flush();
    }

    protected void sendError(HttpServletRequest request, HttpServletResponse response, Throwable e) throws IOException {
        log.error("Error processing " + request.getRequestURI(), e);
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
    }
}

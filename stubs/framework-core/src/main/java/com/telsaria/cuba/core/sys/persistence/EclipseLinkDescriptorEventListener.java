/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Creatable;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.entity.Updatable;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventAdapter;

import javax.inject.Inject;
import java.util.Date;

/**
 * The EclipseLink descriptor listener of the entities: a new entity gets its create time and creator
 * (where not set), a changed one its update time and updater, from the current user session; an instance read is
 * not new; a report read gets
 * its structure from its XML. The session
 * listener adds the bean of this name to every descriptor.
 */
@org.springframework.stereotype.Component(EclipseLinkDescriptorEventListener.NAME)
public class EclipseLinkDescriptorEventListener extends DescriptorEventAdapter {

    public static final String NAME = "cuba_EclipseLinkDescriptorEventListener";

    @Inject
    protected Persistence persistence;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void prePersist(DescriptorEvent event) {
        if (event.getSource() instanceof Creatable) {
            Creatable entity = (Creatable) event.getSource();
            entity.setCreateTs(now());
            entity.setCreatedBy(currentLogin());
        }
    }

    /** Only for an entity with changes to write (preUpdate is raised for every entity of the unit of work). */
    @Override
    public void preUpdateWithChanges(DescriptorEvent event) {
        if (event.getSource() instanceof Updatable) {
            Updatable entity = (Updatable) event.getSource();
            entity.setUpdateTs(now());
            entity.setUpdatedBy(currentLogin());
        }
    }

    /**
     * An instance read from the database is not new and is managed; a report read gets the structure its XML holds
     * (the report's own copy and the one of a unit of work).
     */
    @Override
    public void postBuild(DescriptorEvent event) {
        setLoaded(event.getSource());
        loadReportStructure(event.getSource());
    }

    @Override
    public void postRefresh(DescriptorEvent event) {
        setLoaded(event.getSource());
    }

    /** The managed copy of an instance is new as the instance is. */
    @Override
    public void postClone(DescriptorEvent event) {
        if (event.getSource() instanceof BaseGenericIdEntity) {
            BaseGenericIdEntity<?> clone = (BaseGenericIdEntity<?>) event.getSource();
            clone.setNew(event.getOriginalObject() instanceof BaseGenericIdEntity
                    && ((BaseGenericIdEntity<?>) event.getOriginalObject()).isNew());
            clone.setDetached(false);
        }
        loadReportStructure(event.getSource());
    }

    protected void setLoaded(Object entity) {
        if (entity instanceof BaseGenericIdEntity) {
            ((BaseGenericIdEntity<?>) entity).setNew(false);
            ((BaseGenericIdEntity<?>) entity).setDetached(false);
        }
    }

    protected void loadReportStructure(Object entity) {
        if (entity instanceof com.telsaria.reports.entity.Report && AppBeans.containsBean("report_ReportingBean")) {
            AppBeans.<com.telsaria.reports.ReportingBean>get("report_ReportingBean")
                    .loadStructure((com.telsaria.reports.entity.Report) entity);
        }
    }

    protected Date now() {
        return timeSource != null ? timeSource.currentTimestamp() : new Date();
    }

    protected String currentLogin() {
        if (userSessionSource == null || !userSessionSource.checkCurrentUserSession())
            return null;
        return userSessionSource.getUserSession().getUser().getLogin();
    }
}

/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Creatable;
import com.telsaria.cuba.core.entity.Updatable;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import org.eclipse.persistence.descriptors.DescriptorEvent;
import org.eclipse.persistence.descriptors.DescriptorEventAdapter;

import javax.inject.Inject;
import java.util.Date;

/**
 * The EclipseLink descriptor listener of the entities: a new entity gets its create time and creator
 * (where not set), a changed one its update time and updater, from the current user session.
 */
public class EclipseLinkDescriptorEventListener extends DescriptorEventAdapter {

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

    @Override
    public void preUpdate(DescriptorEvent event) {
        if (event.getSource() instanceof Updatable) {
            Updatable entity = (Updatable) event.getSource();
            entity.setUpdateTs(now());
            entity.setUpdatedBy(currentLogin());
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

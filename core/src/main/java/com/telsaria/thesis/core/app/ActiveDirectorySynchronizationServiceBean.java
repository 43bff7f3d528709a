/*
 * Service entry for an Active Directory synchronization started by hand: it delegates straight to
 * the injected worker and returns its result unchanged, with no transaction or checks of its own.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.app.adsynchronization.ActiveDirectorySynchronizationWorker;
import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

/**
 * Service facade over the synchronization worker: a synchronization started by a user.
 */
@Service(ActiveDirectorySynchronizationService.NAME)
public class ActiveDirectorySynchronizationServiceBean implements ActiveDirectorySynchronizationService {

    @Inject
    protected ActiveDirectorySynchronizationWorker worker;

    @Override
    public ActiveDirectorySynchronizationResult integrateByMan() {
        return worker.synchronizeByMan();
    }
}

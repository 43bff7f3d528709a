package com.telsaria.thesis.core.app.adsynchronization;

import com.telsaria.thesis.core.entity.adsynchronization.ActiveDirectorySynchronizationResult;

import java.util.Map;
import java.util.UUID;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Synchronizes the users of an Active Directory group with the system's users, on schedule or on demand.
 */
public interface ActiveDirectorySynchronizationWorker {

    /** Runs the synchronization as the scheduled task does. */
    void synchronizeByScheduler();

    /** Runs the synchronization at once and answers its result. */
    ActiveDirectorySynchronizationResult synchronizeByMan();

    /**
     * Creates or updates the users of one page of a directory search; what was done is written to the
     * window and e-mail texts.
     */
    void processOnePageSearchResult(NamingEnumeration usersAnswer, String domainName, Map<String, UUID> syncedUserMap,
                                    StringBuilder windowResult, StringBuilder emailResult, DirContext context,
                                    String domainDN) throws NamingException;
}

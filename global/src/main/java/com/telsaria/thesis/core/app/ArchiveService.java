package com.telsaria.thesis.core.app;

import java.util.List;
import java.util.UUID;

/**
 * Interface contains all archive functionality
 *
 */
public interface ArchiveService {
    /**
     * Bean name used to look up the archive service.
     */
    String NAME = "thesis_ArchiveService";

    /**
     * Access levels ordered from none to full; code that compares them by ordinal depends on this
     * order, so new values must keep it.
     */
    enum AccessToken {
        /**
         * All access is prohibited
         */
        NONE,
        /**
         * Only reading is allowed
         */
        READ_ONLY,
        /**
         * Admin access, all operations are allowed
         */
        SUPER_ACCESS
    }

    /**
     * Moves electronic document to archive
     *
     * @param rootId object id from which method starts processing (root of all processed objects)
     * @return <code>true</code> if there are were no problems while archiving
     */
    boolean archiveOfficeFile(UUID rootId);

    /**
     * Checks all objects related to rootId for internal corruption - objects that certainly can't exist
     *
     * @param rootId object id from which method starts processing (root of all processed objects)
     * @return collection of erroneous objects identifiers
     */
    List<UUID> checkOfficeFile(UUID rootId);

    /**
     * Checks eds sessions archiving right
     *
     * @param rootId id of OfficeFile
     * @return collection of yustEdsSessionEntries identifiers
     */
    List<UUID> checkOfficeFileEdeSessions(UUID rootId);

    /**
     * Get information about entities and their serialized value, which need to be transferred to archive when synchronization data with archive
     *
     * @param rootId object id from which method starts processing (root of all processed objects)
     * @return serialized list of internal objects representation (ZIP archive is under the hood)
     */
    byte[] buildTransferInfo(UUID rootId);

    /**
     * Get information about entities and their serialized value, which need to be transferred to archive when synchronizing yust_edesessionentry database table with archive
     *
     * @param rootId object id from which method starts processing (root of all processed objects)
     * @return serialized list of internal objects representation (ZIP archive is under the hood)
     */
    byte[] buildTransferEdeSessionsInfo(UUID rootId);

    /**
     * Analyzes which access should be granted to the document that is enqueued to archive
     *
     * @param rootId - id of Office document (Doc, OfficeFile)
     * @return rights to the document
     */
    AccessToken checkArchiveConstraints(UUID rootId);

    /**
     * Cancels all processes of root card and all descendants
     *
     * @param rootId id of root card
     * @param reason string representation of cause to cancel processes
     */
    void cancelProcesses(UUID rootId, String reason);
}

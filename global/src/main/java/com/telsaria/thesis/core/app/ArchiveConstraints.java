package com.telsaria.thesis.core.app;

import java.util.UUID;

/**
 * Calculates access to ED from archive in accordance with latest business logic rules
 *
 */
public interface ArchiveConstraints {
    /**
     * Bean name of the constraints component; it is distinct from ArchiveService.NAME, so look ups
     * must use the right one.
     */
    String NAME = "thesis_archiveConstraints";

    /**
     * Returns one of the ArchiveService access levels: NONE, READ_ONLY or SUPER_ACCESS.
     */
    ArchiveService.AccessToken checkArchiveConstraints(UUID officeFileId);
}

/*
 * Works out how archive rules limit access to a document as an ArchiveService access token.
 * Unsaved documents, and runtimes where the ArchiveConstraints bean cannot be obtained, get NONE.
 * Otherwise the bean is asked with the document's id.
 */
package com.telsaria.thesis.shared.workflow.action.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.app.ArchiveConstraints;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.entity.Doc;

public class ProcessActionManagerUtils {
    public static ArchiveService.AccessToken checkArchiveConstraints(Doc item) {
        // An unsaved document has no stored id to look up, so the archive bean is not consulted.
        if (PersistenceHelper.isNew(item)) {
            return ArchiveService.AccessToken.NONE;
        }
        ArchiveConstraints archiveConstraints = null;
        // Any lookup failure is swallowed and leaves the variable null, which then selects NONE
        // below.
        try {
            archiveConstraints = AppBeans.get(ArchiveConstraints.class);
        } catch (Exception ignored) {
        }
        return archiveConstraints == null
                ? ArchiveService.AccessToken.NONE
                : archiveConstraints.checkArchiveConstraints(item.getId());
    }
}

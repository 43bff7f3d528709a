/*
 * Client-side ArchiveConstraints bean, registered as thesis_archiveConstraints, that returns the
 * archive access token from ArchiveService for a document id without changing it.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.thesis.core.app.ArchiveConstraints;
import com.telsaria.thesis.core.app.ArchiveService;

import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean("thesis_archiveConstraints")
public class GuiArchiveConstraintsImpl implements ArchiveConstraints {

    @Inject
    protected ArchiveService archiveService;

    @Override
    public ArchiveService.AccessToken checkArchiveConstraints(UUID docId) {
        return archiveService.checkArchiveConstraints(docId);
    }
}

/* Stand-in for the framework's global tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.exception.TemplateGenerationException;

import java.util.Collection;
import java.util.UUID;

import javax.annotation.Nullable;

/** The process designs' service: import, export, deployment and the notification matrix of a design. */
public interface DesignerService {

    String NAME = "workflow_DesignerService";

    /** Imports the designs of a zip archive (as exportDesigns writes it); returns the imported designs. */
    Collection<Design> importDesigns(byte[] zipBytes);

    /** The designs as one zip archive. */
    byte[] exportDesigns(Collection<Design> designs);

    /**
     * Compiles the design and deploys it as the process of that id (a new process where null); a
     * failure is thrown with its message for the user.
     */
    void deployDesign(UUID designId, @Nullable UUID procId);

    /** A notification matrix workbook generated from the design's roles and states. */
    byte[] getNotificationMatrixTemplate(UUID designId) throws TemplateGenerationException;

    /** Writes the design's notification matrix to the deployed process's files. */
    void saveNotificationMatrixFile(Design design);
}

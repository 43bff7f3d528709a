/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import com.telsaria.workflow.core.exception.DesignDeploymentException;

import javax.annotation.Nullable;
import java.util.UUID;

/** Process designs: import and export as zip, compile into JPDL, deploy as a process. */
public interface DesignerWorkerAPI {

    String NAME = "workflow_DesignerWorker";

    /** Imports the design of a zip archive. */
    Design importDesign(byte[] zipBytes) throws java.io.IOException, FileStorageException;

    /** Imports the design of a zip archive (isArchive) or of its XML. */
    Design importDesign(byte[] zipBytes, Boolean isArchive) throws java.io.IOException, FileStorageException;

    byte[] exportDesign(Design design) throws java.io.IOException;

    /** Compiles the design into its process files; the message lists the errors found. */
    com.telsaria.workflow.core.app.CompilationMessage compileDesign(UUID designId) throws DesignCompilationException;

    /** Deploys the compiled design as the process of that id (a new process where null). */
    void deployDesign(UUID designId, @Nullable UUID procId, @Nullable java.util.Locale locale) throws DesignDeploymentException;
}

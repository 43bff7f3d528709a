/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app.design;

import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.exception.DesignCompilationException;
import com.telsaria.workflow.core.exception.DesignDeploymentException;

import javax.annotation.Nullable;
import java.util.UUID;

/** Process designs: import and export as zip, compile into JPDL, deploy as a process. */
public interface DesignerWorkerAPI {

    String NAME = "workflow_DesignerWorker";

    Design importDesign(byte[] zipBytes) throws java.io.IOException;

    /** Imports the design; a system design is one the application ships. */
    Design importDesign(byte[] zipBytes, boolean isSystem) throws java.io.IOException;

    byte[] exportDesign(Design design) throws java.io.IOException;

    /** Compiles the design into its process files; the message lists the errors found. */
    com.telsaria.workflow.core.app.CompilationMessage compileDesign(UUID designId) throws DesignCompilationException;

    /** Deploys the compiled design as the process of that id (a new process where null). */
    void deployDesign(UUID designId, @Nullable UUID procId, @Nullable java.util.Locale locale) throws DesignDeploymentException;
}

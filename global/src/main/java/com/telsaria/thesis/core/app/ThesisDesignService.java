package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Design;

/**
 * Service for various task design (xpdl flow) manipulations.
 */
public interface ThesisDesignService {

    /**
     * This is the bean name the service is registered and looked up under, so it must stay unique
     * among services.
     */
    String NAME = "thesis_DesignService";

    /**
     * Imports a task design from XPDL
     * @param xpdl  design data
     * @param recompile whether to mark the design to be recompiled on the next use
     * @param notUpdateReferencies whether process references (roles) must not be updated
     * @return Design object
     */
    Design importXPDLDesign(byte[] xpdl, boolean recompile, boolean notUpdateReferencies);
}

package com.telsaria.thesis.web.ui.tools;

import java.util.Map;

/**
 * Base class for executors of the assistant integration.
 */
public abstract class AssistantIntegrationExecutor {
    /**
     * Implementations receive the integration parameters as a map of names to values.
     */
    public abstract void execute(Map<String,Object> map);
}

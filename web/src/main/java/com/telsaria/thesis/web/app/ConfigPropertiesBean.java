/*
 * Reads and writes the local configuration of a web application found by name in
 * ApplicationsRepository. Both methods do nothing to the configuration when the application or its
 * local config is absent; a read then gives an empty map.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.thesis.sys.ApplicationsRepository;
import com.telsaria.thesis.sys.ThesisWebApplication;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(ConfigPropertiesBean.NAME)
public class ConfigPropertiesBean {

    public static final String NAME = "thesis_ConfigPropertiesBean";

    private Log log = LogFactory.getLog(getClass());

    /**
     * Returns a new empty HashMap when the application or its local config is missing, so callers
     * cannot tell a missing config from an empty one and may add to the result.
     */
    public Map readConfig(String name) {
        ThesisWebApplication application = ApplicationsRepository.getApplication(name);
        if (application != null && application.getLocalConfig() != null)
            return application.getLocalConfig().read();
            else
        return new HashMap();
    }

    /**
     * Does nothing when the application or its local config is missing; a failed write is logged
     * and rethrown.
     */
    public void writeConfig(String name, Map<String, Object> params) {
        // Only the IOException from the write is caught here; the lookup runs inside the same try
        // block.
        try {
            ThesisWebApplication application = ApplicationsRepository.getApplication(name);
            if (application != null && application.getLocalConfig() != null)
                application.getLocalConfig().write(params);
        } catch (IOException e) {
            log.error("Can't write config " + name, e);
            // Wrapped as an unchecked exception so callers need not declare IOException, while the
            // original stays as the cause.
            throw new RuntimeException("Can't write config " + name, e);
        }
    }
}

/*
 * Reads and writes a named application's local configuration and spreads writes to the other
 * cluster nodes. writeConfig writes the map locally, then sends a WriteConfigMsg with only the
 * keys the application's synchronized-properties filter accepts, or every key when there is no
 * filter. The listener registered in setClusterManager merges each received map into that node's
 * stored configuration. readConfig gives an empty map when the application or its local config is
 * absent. Injection through setClusterManager must happen before writeConfig, which sends through
 * clusterManager.
 */
package com.telsaria.thesis.core.app;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.app.ClusterListenerAdapter;
import com.telsaria.cuba.core.app.ClusterManagerAPI;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.sys.ApplicationsRepository;
import com.telsaria.thesis.sys.ThesisWebApplication;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("docflow_ConfigPropertiesService")
public class ConfigPropertiesServiceBean implements ConfigPropertiesService {

    private Log log = LogFactory.getLog(getClass());
    protected ClusterManagerAPI clusterManager;

    @Inject
    public void setClusterManager(ClusterManagerAPI clusterManager) {
        this.clusterManager = clusterManager;
        // Each receiving node reads its stored config, and putAll overrides only the sent keys
        // while keeping local-only ones: stored {a:1, b:2} plus message {b:3} gives {a:1, b:3}.
        clusterManager.addListener(WriteConfigMsg.class, new ClusterListenerAdapter<WriteConfigMsg>() {
            @Override
            public void receive(WriteConfigMsg message) {
                try {
                    ThesisWebApplication application = ApplicationsRepository.getApplication(message.name);
                    if (application != null && application.getLocalConfig() != null) {
                        Map<String, Object> properties = application.getLocalConfig().read();
                        properties.putAll(message.properties);
                        application.getLocalConfig().write(properties);
                    }
                } catch (IOException e) {
                    // The failure is only logged, so this node keeps its old configuration and the
                    // sender is not told.
                    log.error("Can't write file " + message.name);
                }
            }
        });
    }

    @Override
    public Map readConfig(String name) {
        ThesisWebApplication application = ApplicationsRepository.getApplication(name);

        if (application != null && application.getLocalConfig() != null)
            return application.getLocalConfig().read();
        else
            return new HashMap();
    }

    @Override
    public void writeConfig(String name, Map<String, Object> params) {
        try {
            ThesisWebApplication application = ApplicationsRepository.getApplication(name);
            if (application != null && application.getLocalConfig() != null)
                application.getLocalConfig().write(params);
            // A failed local write throws before this line, so no message is sent; sendWriteMsg
            // repeats the null checks and sends nothing when the application or its config is
            // absent.
            sendWriteMsg(name, params);
        } catch (IOException e) {
            log.error("Can't write config " + name, e);
            throw new RuntimeException("Can't write config " + name, e);
        }
    }

    private void sendWriteMsg(String name, Map<String, Object> params) {
        ThesisWebApplication application = ApplicationsRepository.getApplication(name);
        if (application != null && application.getLocalConfig() != null) {
            Predicate<String> filter = application.getLocalConfig().getSynchronizedPropertiesFilter();
            // The filtered result is copied into a standalone map for the message: params {x, y}
            // with a filter accepting only x sends {x}.
            Map<String, Object> synchronizeMap = new HashMap<>(filter == null ? params : Maps.filterKeys(params, filter::test));
            clusterManager.send(new WriteConfigMsg(name, synchronizeMap));
        }
    }

    @Override
    public String getCoreProperty(String propertyName) {
        return AppContext.getProperty(propertyName);
    }

    /**
     * The listener reads these package-private fields directly, and the class is Serializable so
     * it can be sent between nodes.
     */
    static class WriteConfigMsg implements Serializable {
        String name;
        Map<String, Object> properties;

        public WriteConfigMsg(String name, Map<String, Object> properties) {
            this.name = name;
            this.properties = properties;
        }
    }
}

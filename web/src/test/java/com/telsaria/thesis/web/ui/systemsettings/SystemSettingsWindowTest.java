package com.telsaria.thesis.web.ui.systemsettings;

import com.telsaria.cuba.web.gui.components.WebLookupField;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.DfConfig;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The system settings' defaults as OK stores them: with no default task type configured (its lookup, whose empty option
 * is hidden, holds null) the other defaults are still stored.
 */
class SystemSettingsWindowTest {

    @Test
    void okWithNoDefaultTaskTypeStoresTheOtherDefaults() {
        Map<String, Object> stored = new HashMap<>();
        SystemSettingsWindow window = new SystemSettingsWindow();
        window.defaultEntityConfig = config(DefaultEntityConfig.class, stored);
        window.dfConfig = config(DfConfig.class, stored);
        window.priorityDefault = new WebLookupField<>();
        window.taskTypeDefault = new WebLookupField<>();
        window.organizationDefault = new WebLookupField<>();
        window.currencyDefault = new WebLookupField<>();
        window.barcodeDefault = new WebLookupField<>();

        window.applyDefaultSettings();

        assertFalse(stored.containsKey("setTaskTypeDefault"));
        assertEquals("", stored.get("setBarcodeDefault"));
    }

    /** A config whose setters keep their value under the setter's name. */
    private static <T> T config(Class<T> type, Map<String, Object> stored) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getName().startsWith("set") && args != null && args.length == 1) {
                stored.put(method.getName(), args[0]);
                return null;
            }
            throw new UnsupportedOperationException(method.getName());
        }));
    }
}

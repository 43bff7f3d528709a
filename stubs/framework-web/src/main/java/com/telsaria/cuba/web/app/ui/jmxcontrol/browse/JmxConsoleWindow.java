/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.app.ui.jmxcontrol.browse;

import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.web.jmx.JmxControlAPI;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;

/**
 * The JMX console: the managed beans of this JVM by object name in "mbeans"; "inspect" opens the inspect window
 * (jmxConsoleInspectMbean) of the one chosen.
 */
public class JmxConsoleWindow extends AbstractWindow {

    @Inject
    protected LookupField<ManagedBeanInfo> mbeans;

    @Inject
    protected JmxControlAPI jmxControlAPI;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        Map<String, Object> options = new TreeMap<>();
        for (ManagedBeanInfo mbean : jmxControlAPI.getManagedBeans(jmxControlAPI.getLocalInstance())) {
            options.put(mbean.getObjectName(), mbean);
        }
        mbeans.setOptionsMap(options);
    }

    /** Opens the inspect window of the chosen bean. */
    public void inspect() {
        if (mbeans.getValue() != null) {
            openWindow("jmxConsoleInspectMbean", WindowManager.OpenType.THIS_TAB,
                    Collections.singletonMap("mbean", mbeans.getValue()));
        }
    }
}

/*
 * On application start, either removes the app integration management bean from the JMX server
 * when licensing disables the feature, or schedules its export and import methods to run
 * repeatedly with fixed delays read from application properties. A flag makes the work happen once
 * per listener instance.
 */
package com.telsaria.thesis.core.appintegration;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.LicensingAPI;

import javax.management.ObjectName;

import org.springframework.jmx.export.MBeanExporter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.MethodInvokingRunnable;

public class AppIntegrationContextListener implements AppContext.Listener {
    private boolean invoked = false;

    @Override
    public void applicationStarted() {
        // invoked is set only at the end, so if an uncaught exception escapes earlier, a later
        // call runs the whole setup again.
        if (invoked) {
            return;
        }
        LicensingAPI licensingAPI = (LicensingAPI) AppBeans.get("tm_Licensing");
        if (!licensingAPI.getAppIntegrationEnabled()) {
            MBeanExporter mBeanExporter = (MBeanExporter) AppBeans.get("tm_MBeanExporter");
            try {
                ObjectName objectName = ObjectName.getInstance("app-core:service=AppIntegrationManager");
                // Any failure here, such as the bean not being registered, is printed and startup
                // continues.
                mBeanExporter.getServer().unregisterMBean(objectName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            ThreadPoolTaskScheduler scheduler = (ThreadPoolTaskScheduler) AppBeans.get("scheduler");
            try {
                AppIntegrationManagerMBean appIntegrationManager = (AppIntegrationManagerMBean) AppBeans.get("ts_AppIntegrationManager");

                MethodInvokingRunnable exportRunnable = new MethodInvokingRunnable();
                exportRunnable.setTargetObject(appIntegrationManager);
                exportRunnable.setTargetMethod("exportChangesSetToFile");
                exportRunnable.prepare();
                // The delay is in milliseconds, and a missing or non-numeric property makes
                // Long.parseLong throw NumberFormatException, which the catch below does not
                // handle.
                scheduler.scheduleWithFixedDelay(exportRunnable, Long.parseLong(AppContext.getProperty("scheduling.AppIntegrationManager.exportChangesSetToFile")));

                MethodInvokingRunnable importRunnable = new MethodInvokingRunnable();
                importRunnable.setTargetObject(appIntegrationManager);
                importRunnable.setTargetMethod("importChangesSetFromFile");
                importRunnable.prepare();
                scheduler.scheduleWithFixedDelay(importRunnable, Long.parseLong(AppContext.getProperty("scheduling.AppIntegrationManager.importChangesSetFromFile")));
            } catch (ClassNotFoundException|NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        invoked = true;
    }

    @Override
    public void applicationStopped() { }
}

/*
 * Static helper that returns the configuration directory from GlobalConfig, looking up the
 * Configuration bean on every call.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;

public class TaskHelper {

    public static String getConfDir() {
        GlobalConfig conf = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class);
        return conf.getConfDir() ;
    }

}

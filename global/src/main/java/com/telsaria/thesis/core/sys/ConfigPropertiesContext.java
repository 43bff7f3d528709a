/*
 * Registers an application's local properties file once the application starts. initialize adds a
 * start listener, which reads the servlet init parameter appPropertiesConfig and picks its first
 * file: location. It then hands the bare path, the given application name and the configured
 * synchronized properties to ApplicationsRepository. If no file: location is present, nothing is
 * registered.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.sys.ApplicationsRepository;

import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

public class ConfigPropertiesContext {

    /**
     * Only adds a listener: the lookup and registration run later, when the application context
     * reports that it has started, and nothing runs on stop.
     */
    public static void initialize(String name, ServletContext servletContext) {
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                initializeLocalProperties(name, servletContext);
            }

            @Override
            public void applicationStopped() {

            }
        });
    }

    /**
     * Splits the value on whitespace, so "classpath:a.properties file:local.properties" yields
     * "file:local.properties". A null or blank parameter, or one with no file: token, gives null.
     */
    private static String getLocalConfigLocation(String appPropertiesContextParam) {
        if (StringUtils.isBlank(appPropertiesContextParam)) {
            return null;
        }

        StrTokenizer tokenizer = new StrTokenizer(appPropertiesContextParam);
        List<String> files = tokenizer.getTokenList();
        return files.stream()
                .filter(s -> s != null && s.startsWith("file:"))
                .findFirst()
                .orElse(null);
    }

    private static void initializeLocalProperties(String systemAppName, ServletContext servletContext) {
        String appPropsConfigParam = servletContext.getInitParameter("appPropertiesConfig");
        String appPropertiesConfig = getLocalConfigLocation(appPropsConfigParam);

        if (appPropertiesConfig != null) {
            ThesisConfig thesisConfig = AppBeans.get(Configuration.class).getConfig(ThesisConfig.class);

            ApplicationsRepository.register(systemAppName,
                    appPropertiesConfig.substring("file:".length()),
                    thesisConfig.getSynchronizedProperties());
        }
    }
}

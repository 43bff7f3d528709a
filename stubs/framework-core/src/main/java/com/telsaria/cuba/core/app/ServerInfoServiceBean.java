/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;

import javax.servlet.ServletContext;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.Set;

/**
 * Facts about this middleware server: its release number is the version the build of its web application gave
 * (the Maven descriptor the war carries, {@code /META-INF/maven/<group>/<artifact>/pom.properties}).
 */
@Service(ServerInfoService.NAME)
public class ServerInfoServiceBean implements ServerInfoService, ServletContextAware {

    private ServletContext servletContext;

    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    @Override
    public String getReleaseNumber() {
        for (String group : paths("/META-INF/maven/")) {
            for (String artifact : paths(group)) {
                try (InputStream stream = servletContext.getResourceAsStream(artifact + "pom.properties")) {
                    if (stream != null) {
                        Properties properties = new Properties();
                        properties.load(stream);
                        return properties.getProperty("version");
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Unable to read the build descriptor " + artifact, e);
                }
            }
        }
        return null;
    }

    private Set<String> paths(String path) {
        Set<String> paths = servletContext == null ? null : servletContext.getResourcePaths(path);
        return paths == null ? Set.of() : paths;
    }
}

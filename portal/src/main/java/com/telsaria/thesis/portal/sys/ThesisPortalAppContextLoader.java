/*
 * Starts the portal web application. On context start it sets up the configuration properties
 * context for the "portal" block and then hands over to the parent loader. Before the parent
 * builds the application context, it scans class files under the portal package across the
 * classpath and creates one throwaway instance of each class annotated with Controller.
 */
package com.telsaria.thesis.portal.sys;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.cuba.portal.sys.PortalAppContextLoader;
import com.telsaria.thesis.core.sys.ConfigPropertiesContext;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.springframework.beans.BeanUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.stereotype.Controller;

/**
 * An application listener for system initialization.
 */
public class ThesisPortalAppContextLoader extends PortalAppContextLoader {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Done before super.contextInitialized so the configuration context is already in place
        // for the whole parent startup, including initAppContext below.
        ConfigPropertiesContext.initialize("portal", servletContextEvent.getServletContext());
        super.contextInitialized(servletContextEvent);
    }

    @Override
    protected void initAppContext(@Nonnull ServletContext sc) {
        // instantiate every @Controller class of the portal packages before the application context starts
        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory metadataReaderFactory =
                new SimpleMetadataReaderFactory(resourcePatternResolver);
        // The classpath*: prefix searches every classpath root and jar, not just the first one
        // that matches.
        String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                "com/telsaria/thesis/portal/**/*.class";
        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            for (Resource resource : resources) {
                if (resource.isReadable()) {
                    // Reads annotations straight from the class file without loading the class;
                    // only matching classes are loaded below.
                    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                    AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
                    if (annotationMetadata.isAnnotated(Controller.class.getName())) {
                        ClassMetadata classMetadata = metadataReader.getClassMetadata();
                        Class<Object> c = ReflectionHelper.getClass(classMetadata.getClassName());
                        // Needs a no-argument constructor, otherwise Spring throws
                        // BeanInstantiationException; the new object is not kept.
                        BeanUtils.instantiateClass(c);
                    }
                }
            }
        } catch (IOException e) {
            // A failed scan stops startup before the parent's initAppContext runs.
            throw new RuntimeException(e);
        }

        super.initAppContext(sc);
    }
}

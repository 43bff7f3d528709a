/*
 * Servlet context loader for the core module that adds steps around the platform loader's
 * lifecycle. Before delegating, it initializes config properties for "core". Before the
 * application context is built, it instantiates each @Service class found directly in
 * com/telsaria/thesis/core/app. Once the context is ready, it triggers dynamic listener
 * registration and publishes default report ids and default app folder names as application
 * properties.
 */
package com.telsaria.thesis.core.sys;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.AppContextLoader;
import com.telsaria.thesis.core.app.ThesisReportWorker;
import com.telsaria.thesis.core.app.folder.AppFolderWorkerBean;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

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
import org.springframework.stereotype.Service;

public class ThesisAppContextLoader extends AppContextLoader {

    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent) {
        // Runs before super.contextInitialized, so the config properties exist while the platform
        // context starts.
        ConfigPropertiesContext.initialize("core", servletContextEvent.getServletContext());
        super.contextInitialized(servletContextEvent);
    }

    @Override
    protected void initAppContext(@Nonnull ServletContext sc) {
        ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory factory = new SimpleMetadataReaderFactory(resourcePatternResolver);

        // classpath*: searches every classpath root, including all jars. The single * matches
        // classes directly in the package only, not those in subpackages.
        String packageSearchPath = "classpath*:com/telsaria/thesis/core/app/*.class";
        try {
            Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);
            for (final Resource resource : resources) {
                if (resource.isReadable()) {
                    MetadataReader metadataReader = factory.getMetadataReader(resource);
                    final AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();
                    // The annotation is read from class-file metadata, so only classes marked
                    // @Service are loaded.
                    if (annotationMetadata.isAnnotated(Service.class.getName())) {
                        final ClassMetadata classMetadata = metadataReader.getClassMetadata();
                        Class<Object> aClass = ReflectionHelper.getClass(classMetadata.getClassName());
                        // Calls the no-arg constructor outside Spring. The object is not stored,
                        // so only the side effects of loading and constructing the class remain.
                        BeanUtils.instantiateClass(aClass);
                    }
                }
            }
        } catch (IOException e) {
           // Wrapping in an unchecked exception aborts context initialization when the classpath
           // scan fails.
           throw new RuntimeException(e);
        }

        super.initAppContext(sc);
    }

    @Override
    protected void afterInitAppContext() {
        super.afterInitAppContext();

        // Must come after super.afterInitAppContext(), because the beans it fetches exist only
        // once the context is initialized.
        DynamicListeners dynamicListeners = AppBeans.get(DynamicListeners.NAME);
        dynamicListeners.performRegistration();

        List<UUID> defaultReportIds = AppBeans.get(ThesisReportWorker.class).getDefaultThesisReport();
        // Ids a and b give "a,b,", with a trailing comma; an empty list gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (UUID id : defaultReportIds) {
            sb.append(id.toString()).append(",");
        }

        AppContext.setProperty("defaultThesisReportIds", sb.toString());
        AppContext.setProperty("defaultThesisAppFoldersName",
                AppBeans.get(AppFolderWorkerBean.class).getDefaultThesisAppFoldersName());
    }
}

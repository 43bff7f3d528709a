/* Stand-in for the framework (cuba client tiers' remoting), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.client.sys.remoting;

import com.telsaria.cuba.core.sys.AppContext;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.RegexPatternTypeFilter;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Makes the middleware's services beans of a client tier's context: for each service interface under the base
 * packages (an interface whose name ends in "Service" with a constant NAME) that no bean of this context implements,
 * an HTTP-invoker proxy named NAME (of the most derived interface of that NAME) calling {@code <first of cuba.connectionUrlList>/remoting/<NAME>} (the application
 * property), carrying the
 * caller's user session ({@link SessionRemoteInvocationFactory}).
 */
public class RemoteServicesRegistrar implements BeanDefinitionRegistryPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(RemoteServicesRegistrar.class);

    private String basePackage = "com.telsaria";

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        String connectionUrlList = AppContext.getProperty("cuba.connectionUrlList");
        if (StringUtils.isBlank(connectionUrlList))
            throw new IllegalStateException("No middleware: property cuba.connectionUrlList is not set");
        String serverUrl = StringUtils.removeEnd(StringUtils.split(connectionUrlList, ",; ")[0].trim(), "/");
        ClassLoader classLoader = ClassUtils.getDefaultClassLoader();
        Set<Class<?>> implemented = new HashSet<>();
        for (String name : registry.getBeanDefinitionNames()) {
            String className = registry.getBeanDefinition(name).getBeanClassName();
            if (className == null)
                continue;
            try {
                implemented.addAll(ClassUtils.getAllInterfacesForClassAsSet(ClassUtils.forName(className, classLoader)));
            } catch (ClassNotFoundException | LinkageError e) {
                // not a class of this tier
            }
        }

        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(org.springframework.beans.factory.annotation.AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isInterface();
            }
        };
        scanner.addIncludeFilter(new RegexPatternTypeFilter(Pattern.compile(".*Service")));
        int count = 0;
        Map<String, Class<?>> proxied = new HashMap<>();
        for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
            Class<?> serviceInterface;
            String serviceName;
            try {
                serviceInterface = ClassUtils.forName(candidate.getBeanClassName(), classLoader);
                Field field = serviceInterface.getField("NAME");
                if (!Modifier.isStatic(field.getModifiers()) || field.getType() != String.class)
                    continue;
                serviceName = (String) field.get(null);
            } catch (ReflectiveOperationException | LinkageError e) {
                continue;
            }
            if (implemented.contains(serviceInterface))
                continue;
            if (registry.containsBeanDefinition(serviceName)) {
                // a service interface extending another one of the same NAME (the project's over the framework's)
                // takes the proxy's place
                Class<?> registered = proxied.get(serviceName);
                if (registered == null || !registered.isAssignableFrom(serviceInterface))
                    continue;
                registry.removeBeanDefinition(serviceName);
                count--;
            }
            proxied.put(serviceName, serviceInterface);
            GenericBeanDefinition proxy = new GenericBeanDefinition();
            proxy.setBeanClass(HttpInvokerProxyFactoryBean.class);
            proxy.getPropertyValues().add("serviceInterface", serviceInterface);
            proxy.getPropertyValues().add("serviceUrl", serverUrl + "/remoting/" + serviceName);
            proxy.getPropertyValues().add("remoteInvocationFactory", new SessionRemoteInvocationFactory());
            registry.registerBeanDefinition(serviceName, proxy);
            count++;
        }
        log.info("{} middleware services called at {}/remoting", count, serverUrl);
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
}

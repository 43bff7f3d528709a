/* Stand-in for the framework (cuba core tier's remoting), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.remoting;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.remoting.httpinvoker.HttpInvokerServiceExporter;
import org.springframework.util.ClassUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Objects;

/**
 * Declared in the remoting servlet's context: exports each service of the middleware's context (a bean named as the
 * constant NAME of an interface it implements whose name ends in "Service") at {@code /remoting/<NAME>} unless the
 * context already exports that name, and makes every exporter run the calls under the caller's user session
 * ({@link SessionRemoteInvocationExecutor}).
 */
public class ServiceExportersRegistrar implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(ServiceExportersRegistrar.class);

    private ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        ApplicationContext services = context.getParent() != null ? context.getParent() : context;
        int count = 0;
        for (String name : services.getBeanDefinitionNames()) {
            if (registry.containsBeanDefinition("/" + name))
                continue;
            Class<?> type;
            try {
                type = services.getType(name);
            } catch (BeansException | LinkageError e) {
                continue;
            }
            Class<?> serviceInterface = type == null ? null : serviceInterface(type, name);
            if (serviceInterface == null)
                continue;
            GenericBeanDefinition exporter = new GenericBeanDefinition();
            exporter.setBeanClass(HttpInvokerServiceExporter.class);
            exporter.getPropertyValues().add("service", new RuntimeBeanReference(name));
            exporter.getPropertyValues().add("serviceInterface", serviceInterface);
            registry.registerBeanDefinition("/" + name, exporter);
            count++;
        }
        for (String name : registry.getBeanDefinitionNames()) {
            BeanDefinition definition = registry.getBeanDefinition(name);
            if (HttpInvokerServiceExporter.class.getName().equals(definition.getBeanClassName())
                    || definition instanceof GenericBeanDefinition && ((GenericBeanDefinition) definition).hasBeanClass()
                    && HttpInvokerServiceExporter.class.isAssignableFrom(((GenericBeanDefinition) definition).getBeanClass()))
                definition.getPropertyValues().add("remoteInvocationExecutor", new SessionRemoteInvocationExecutor());
        }
        log.info("{} more middleware services exported", count);
    }

    private static Class<?> serviceInterface(Class<?> type, String beanName) {
        for (Class<?> candidate : ClassUtils.getAllInterfacesForClassAsSet(type)) {
            if (!candidate.getSimpleName().endsWith("Service"))
                continue;
            try {
                Field field = candidate.getField("NAME");
                if (Modifier.isStatic(field.getModifiers()) && Objects.equals(field.get(null), beanName))
                    return candidate;
            } catch (ReflectiveOperationException e) {
                // no NAME
            }
        }
        return null;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
    }
}

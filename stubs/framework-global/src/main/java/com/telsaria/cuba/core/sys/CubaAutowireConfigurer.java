/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.global.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.ContextAnnotationAutowireCandidateResolver;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Makes the context answer injection points of config interfaces (by {@link Configuration}) and resolve a
 * required dependency that no bean of the context (or of its parents) implements when it is first called (as Spring does for
 * {@code @Lazy}): a call then fails with the missing bean's name. Each such dependency is logged at start.
 */
public class CubaAutowireConfigurer implements BeanFactoryPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(CubaAutowireConfigurer.class);

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        if (beanFactory instanceof DefaultListableBeanFactory)
            ((DefaultListableBeanFactory) beanFactory).setAutowireCandidateResolver(new Resolver((DefaultListableBeanFactory) beanFactory));
    }

    private static class Resolver extends ContextAnnotationAutowireCandidateResolver {

        private final DefaultListableBeanFactory beanFactory;

        Resolver(DefaultListableBeanFactory beanFactory) {
            this.beanFactory = beanFactory;
            setBeanFactory(beanFactory);
        }

        @Override
        public Object getSuggestedValue(DependencyDescriptor descriptor) {
            Class<?> type = descriptor.getDependencyType();
            if (type.isInterface() && Config.class.isAssignableFrom(type) && type != Config.class) {
                @SuppressWarnings("unchecked")
                Class<? extends Config> configType = (Class<? extends Config>) type;
                return beanFactory.getBean(Configuration.NAME, Configuration.class).getConfig(configType);
            }
            return super.getSuggestedValue(descriptor);
        }

        /**
         * Unlike CUBA, where a required dependency that no bean implements stops the context at
         * start, this stub gives such an interface a lazy proxy, so the failure comes only when
         * the dependency is first called.
         */
        @Override
        public Object getLazyResolutionProxyIfNecessary(DependencyDescriptor descriptor, String beanName) {
            Object proxy = super.getLazyResolutionProxyIfNecessary(descriptor, beanName);
            if (proxy != null || !descriptor.isRequired())
                return proxy;
            Class<?> type = descriptor.getDependencyType();
            if (type.isPrimitive() || type.isArray() || java.lang.reflect.Modifier.isFinal(type.getModifiers())
                    || super.getSuggestedValue(descriptor) != null)
                return null;
            if (!type.isInterface() || Config.class.isAssignableFrom(type) || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type)
                    || type == Optional.class || type.getName().startsWith("org.springframework.")
                    || type.getName().startsWith("java."))
                return null;
            if (BeanFactoryUtils.beanNamesForTypeIncludingAncestors(beanFactory, type, true, false).length > 0)
                return null;
            log.warn("No bean implements {} (needed by {}): resolved when first called", type.getName(), beanName);
            return buildLazyResolutionProxy(descriptor, beanName);
        }
    }
}

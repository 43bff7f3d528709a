/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/** The bean locator over the application context it runs in. */
@Component(BeanLocator.NAME)
public class BeanLocatorImpl implements BeanLocator, ApplicationContextAware {

    protected ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String name) {
        return (T) applicationContext.getBean(name);
    }

    @Override
    public <T> T get(Class<T> beanType) {
        return applicationContext.getBean(beanType);
    }

    @Override
    public <T> T get(String name, Class<T> beanType) {
        return applicationContext.getBean(name, beanType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getPrototype(String name, Object... args) {
        return (T) applicationContext.getBean(name, args);
    }
}

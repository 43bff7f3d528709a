/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PlaceholderConfigurerSupport;
import org.springframework.util.PropertyPlaceholderHelper;
import org.springframework.util.StringValueResolver;

import java.util.Properties;

/** Resolves ${...} in bean definitions and @Value from the application's properties (system properties first). */
public class AppPropertiesPlaceholderConfigurer extends PlaceholderConfigurerSupport {

    @Override
    protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) throws BeansException {
        PropertyPlaceholderHelper helper = new PropertyPlaceholderHelper(placeholderPrefix, placeholderSuffix,
                valueSeparator, ignoreUnresolvablePlaceholders);
        StringValueResolver resolver = value -> {
            String resolved = helper.replacePlaceholders(value, AppContext::getProperty);
            return resolved.equals(nullValue) ? null : resolved;
        };
        doProcessProperties(beanFactory, resolver);
    }
}

/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys;

import java.lang.annotation.*;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** The bean exists only when the application property has the given value. */
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnAppProperty.OnAppPropertyCondition.class)
public @interface ConditionalOnAppProperty {

    String property();

    String value();

    String defaultValue() default "";

    class OnAppPropertyCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            java.util.Map<String, Object> attrs = metadata.getAnnotationAttributes(ConditionalOnAppProperty.class.getName());
            if (attrs == null) {
                return true;
            }
            String value = AppContext.getProperty((String) attrs.get("property"));
            if (value == null) {
                value = context.getEnvironment().getProperty((String) attrs.get("property"), (String) attrs.get("defaultValue"));
            }
            return attrs.get("value").equals(value);
        }
    }
}

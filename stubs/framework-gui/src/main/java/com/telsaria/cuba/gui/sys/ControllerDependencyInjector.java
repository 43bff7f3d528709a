/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Fills the {@code @Inject}/{@code @Named} fields of a screen controller: components (by field name or
 * "component.action" name) and datasources from its frame, the datasource context and its data supplier, the screen's
 * parameters ({@code @WindowParam}), and beans of the application context by type for the rest.
 */
public class ControllerDependencyInjector {

    protected final Object controller;
    protected final Frame frame;
    protected final Map<String, Object> params;

    public ControllerDependencyInjector(Object controller, Frame frame, Map<String, Object> params) {
        this.controller = controller;
        this.frame = frame;
        this.params = params == null ? Collections.emptyMap() : params;
    }

    public void inject() {
        for (Class<?> c = controller.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                WindowParam windowParam = field.getAnnotation(WindowParam.class);
                Named named = field.getAnnotation(Named.class);
                boolean inject = field.getAnnotation(Inject.class) != null;
                Object value;
                if (windowParam != null) {
                    String name = windowParam.name().isEmpty() ? field.getName() : windowParam.name();
                    value = params.get(name);
                } else if (named != null || inject) {
                    String name = named != null && !named.value().isEmpty() ? named.value() : field.getName();
                    value = resolve(field.getType(), name);
                } else {
                    continue;
                }
                if (value != null) {
                    set(field, value);
                }
            }
        }
    }

    /** The datasource of the context, else one that a frame of the screen declares in its own (child) context. */
    protected static Datasource datasource(DsContext context, String name) {
        Datasource ds = context.get(name);
        for (int i = 0; ds == null && i < context.getChildren().size(); i++) {
            ds = datasource(context.getChildren().get(i), name);
        }
        return ds;
    }

    protected Object resolve(Class<?> type, String name) {
        if (Component.class.isAssignableFrom(type)) {
            return frame == null ? null : frame.getComponent(name);
        }
        if (Action.class.isAssignableFrom(type)) {
            int dot = name.lastIndexOf('.');
            if (dot > 0 && frame != null) {
                Component owner = frame.getComponent(name.substring(0, dot));
                return owner instanceof ActionsHolder ? ((ActionsHolder) owner).getAction(name.substring(dot + 1)) : null;
            }
            return frame == null ? null : frame.getAction(name);
        }
        if (Datasource.class.isAssignableFrom(type)) {
            return frame == null || frame.getDsContext() == null ? null : datasource(frame.getDsContext(), name);
        }
        if (com.telsaria.cuba.gui.model.CollectionContainer.class.isAssignableFrom(type)) {
            // a data container of the screen's descriptor (held in its datasource context)
            return frame == null || frame.getDsContext() == null ? null : frame.getDsContext().get(name);
        }
        if (DsContext.class.isAssignableFrom(type)) {
            return frame == null ? null : frame.getDsContext();
        }
        if (com.telsaria.cuba.gui.data.DataSupplier.class.isAssignableFrom(type)) {
            // the data supplier of the screen's datasources
            return frame == null || frame.getDsContext() == null ? null : frame.getDsContext().getDataSupplier();
        }
        if (AppContext.getApplicationContext() == null) {
            return null;
        }
        if (com.telsaria.cuba.core.config.Config.class.isAssignableFrom(type) && type.isInterface()) {
            // a config interface: its proxy from the configuration
            return AppBeans.get(com.telsaria.cuba.core.global.Configuration.class)
                    .getConfig(type.asSubclass(com.telsaria.cuba.core.config.Config.class));
        }
        if (type == com.telsaria.cuba.gui.theme.ThemeConstants.class) {
            // the constants of the client's current theme
            return AppBeans.get(com.telsaria.cuba.gui.theme.ThemeConstantsManager.class).getConstants();
        }
        if (type == com.telsaria.cuba.security.global.UserSession.class) {
            // the user session of the current user
            return AppBeans.get(com.telsaria.cuba.core.global.UserSessionSource.class).getUserSession();
        }
        try {
            return AppBeans.get(type);
        } catch (NoSuchBeanDefinitionException | org.springframework.beans.factory.BeanNotOfRequiredTypeException e) {
            // none, or the name is another type's bean (the web client's own PhotoTools takes 003's name)
            return null;
        }
    }

    protected void set(Field field, Object value) {
        if (!org.springframework.util.ClassUtils.resolvePrimitiveIfNecessary(field.getType()).isInstance(value)) {
            return;
        }
        try {
            field.setAccessible(true);
            field.set(controller, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unable to inject " + field, e);
        }
    }
}

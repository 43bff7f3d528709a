/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.xml;

import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** An action declared in a screen descriptor whose "invoke" attribute names a controller method. */
public class DeclarativeAction extends AbstractAction {

    protected final Frame frame;
    protected final String methodName;

    public DeclarativeAction(String id, String caption, String description, String icon, String enable,
                             String visible, String methodName, Frame frame) {
        super(id);
        this.caption = caption;
        this.description = description;
        this.icon = icon;
        this.enabled = enable == null || Boolean.parseBoolean(enable);
        this.visible = visible == null || Boolean.parseBoolean(visible);
        this.methodName = methodName;
        this.frame = frame;
    }

    @Override
    public void actionPerform(Component component) {
        if (methodName == null) {
            return;
        }
        Object target = frame;
        try {
            Method method = findMethod(target.getClass(), true);
            if (method != null) {
                method.setAccessible(true);
                method.invoke(target, component);
                return;
            }
            method = findMethod(target.getClass(), false);
            if (method == null) {
                throw new IllegalStateException("No method " + methodName + " in " + target.getClass().getName());
            }
            method.setAccessible(true);
            method.invoke(target);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Exception on action " + id + " invoking " + methodName, e);
        }
    }

    private Method findMethod(Class<?> cls, boolean withComponent) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == (withComponent ? 1 : 0)
                        && (!withComponent || m.getParameterTypes()[0].isAssignableFrom(Component.class))) {
                    return m;
                }
            }
        }
        return null;
    }
}

/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import org.springframework.stereotype.Component;

/** Runs Groovy scripts with a GroovyShell. */
@Component(Scripting.NAME)
public class ScriptingImpl implements Scripting {

    @Override
    public <T> T evaluateGroovy(String text, Binding binding) {
        return (T) new GroovyShell(Thread.currentThread().getContextClassLoader(), binding).evaluate(text);
    }

    @Override
    public <T> T evaluateGroovy(String text, java.util.Map<String, Object> context) {
        return evaluateGroovy(text, new Binding(new java.util.HashMap<>(context)));
    }

    @Override
    public <T> T runGroovyScript(String name, Binding binding) {
        String text = readResource(name);
        if (text == null) {
            throw new IllegalArgumentException("Groovy script not found: " + name);
        }
        return evaluateGroovy(text, binding);
    }

    @Override
    public <T> T runGroovyScript(String name, java.util.Map<String, Object> context) {
        return runGroovyScript(name, new Binding(new java.util.HashMap<>(context)));
    }

    @Override
    public Class<?> loadClass(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            String text = readResource(name.replace('.', '/') + ".groovy");
            if (text == null) {
                return null;
            }
            return new groovy.lang.GroovyClassLoader(loader).parseClass(text);
        }
    }

    private String readResource(String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        try (java.io.InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new RuntimeException("Unable to read " + name, e);
        }
    }
}

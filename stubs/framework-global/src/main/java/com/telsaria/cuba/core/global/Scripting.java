/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import groovy.lang.Binding;

/** Runs Groovy scripts. */
public interface Scripting {

    String NAME = "cuba_Scripting";

    <T> T evaluateGroovy(String text, Binding binding);

    <T> T evaluateGroovy(String text, java.util.Map<String, Object> context);

    /** Runs the Groovy script resource (a path such as "scripts/Foo.groovy"). */
    <T> T runGroovyScript(String name, Binding binding);

    <T> T runGroovyScript(String name, java.util.Map<String, Object> context);

    /** The class by name: a compiled one, or one compiled from its .groovy source on the classpath; null where neither is. */
    Class<?> loadClass(String name);

    /** The text of the resource by name, as {@link Resources} finds it. */
    default String getResourceAsString(String name) {
        return AppBeans.get(Resources.class).getResourceAsString(name);
    }
}

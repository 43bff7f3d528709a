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
}

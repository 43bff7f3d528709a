/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

import groovy.lang.Binding;

/** Runs Groovy scripts. */
public interface Scripting {

    String NAME = "cuba_Scripting";

    <T> T evaluateGroovy(String text, Binding binding);
}

/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.screen;

import com.telsaria.cuba.core.entity.Entity;

import java.util.Collection;
import java.util.function.Consumer;

/** A screen that picks entity instances and hands them to a select handler. */
public interface LookupScreen<T extends Entity> {

    Consumer<Collection<T>> getSelectHandler();

    void setSelectHandler(Consumer<Collection<T>> selectHandler);
}

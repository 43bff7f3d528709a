/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.bali.events;

/** A listener registration; remove() unregisters it. */
@FunctionalInterface
public interface Subscription {

    void remove();
}

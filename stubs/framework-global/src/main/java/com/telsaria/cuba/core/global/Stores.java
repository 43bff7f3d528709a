/* Stand-in for the framework's global tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.global;

/** The names of the data stores: the main database store and additional ones. */
public final class Stores {

    public static final String MAIN = MetadataTools.MAIN_STORE;

    private Stores() {
    }

    /** Whether the store name is the main store's (null means the main store). */
    public static boolean isMain(String store) {
        return store == null || MAIN.equals(store);
    }
}

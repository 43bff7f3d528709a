/* Stand-in for the framework (chile), written from the project's callers; not the maker's code. */
package com.telsaria.chile.core.datatypes;

/** The registered datatypes by their ids. */
public interface DatatypeRegistry {

    String NAME = "chile_DatatypeRegistry";

    /** The id a datatype is registered under. */
    String getId(Datatype datatype);
}

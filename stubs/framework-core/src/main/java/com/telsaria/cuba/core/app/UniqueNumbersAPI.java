/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

/** Numbers from database sequences, one sequence per domain. */
public interface UniqueNumbersAPI {

    String NAME = "cuba_UniqueNumbers";

    long getNextNumber(String domain);

    long getCurrentNumber(String domain);

    /** Makes the next number of the domain the value plus one. */
    void setCurrentNumber(String domain, long value);

    void deleteSequence(String domain);
}

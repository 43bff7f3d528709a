/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.sys.persistence;

/** Database sequences on SQL Server 2012 and later (the project subclasses it and adds nothing). */
public class Mssql2012SequenceSupport {
}

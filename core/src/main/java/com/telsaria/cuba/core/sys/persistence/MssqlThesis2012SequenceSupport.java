/*
 * Reuses the SQL Server 2012 sequence support unchanged, adding no members.
 */
package com.telsaria.cuba.core.sys.persistence;

public class MssqlThesis2012SequenceSupport extends Mssql2012SequenceSupport {
}

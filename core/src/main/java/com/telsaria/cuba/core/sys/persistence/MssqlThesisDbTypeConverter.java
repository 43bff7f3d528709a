/*
 * Reuses the SQL Server type converter unchanged, adding no members.
 */
package com.telsaria.cuba.core.sys.persistence;

public class MssqlThesisDbTypeConverter extends MssqlDbTypeConverter {
}

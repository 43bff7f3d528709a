/*
 * Reuses the PostgreSQL type converter unchanged, adding no members.
 */
package com.telsaria.cuba.core.sys.persistence;

public class PostgresThesisDbTypeConverter extends PostgresDbTypeConverter {
}

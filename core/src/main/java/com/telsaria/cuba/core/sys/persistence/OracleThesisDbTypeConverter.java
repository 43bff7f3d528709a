/*
 * Reuses the Oracle type converter unchanged, adding no members.
 */
package com.telsaria.cuba.core.sys.persistence;

public class OracleThesisDbTypeConverter extends OracleDbTypeConverter {
}

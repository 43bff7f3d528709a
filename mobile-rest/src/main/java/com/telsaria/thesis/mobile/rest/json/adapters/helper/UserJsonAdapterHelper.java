/*
 * Serializes a TsUser into the JSON object a caller has already opened on a JsonGenerator, writing
 * identity, name parts, organization, the first non-deleted employee with its avatar, deletion
 * time, active flag and role names. Ids and dates go through the injected JsonAdapterHelper, so a
 * missing organization, employee, avatar or delete date becomes a JSON null rather than an error.
 */
package com.telsaria.thesis.mobile.rest.json.adapters.helper;

import com.fasterxml.jackson.core.JsonGenerator;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TsUser;

import java.io.IOException;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(UserJsonAdapterHelper.NAME)
public class UserJsonAdapterHelper {

    public static final String NAME = "thesis_UserJsonAdapterHelper";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    /**
     * Writes user entity fields
     */
    public void writeUserFields(TsUser user, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(user));
        // A null, empty or whitespace-only name falls back to the login, e.g. name "  " with login
        // "jdoe" writes "jdoe".
        gen.writeStringField("name", StringUtils.defaultIfBlank(user.getName(), user.getLogin()));
        gen.writeStringField("first_name", user.getFirstName());
        gen.writeStringField("middle_name", user.getMiddleName());
        gen.writeStringField("last_name", user.getLastName());
        gen.writeStringField("position", user.getPosition());

        // Only a non-deleted employee is used; when there is none, employee_id and avatar_id are
        // both written as null.
        Employee employee = getEmployee(user);
        Organization organization = user.getOrganization();
        gen.writeStringField("organization_id", organization != null ? jsonAdapterHelper.formatId(organization) : null);
        gen.writeStringField("employee_id", jsonAdapterHelper.formatId(employee));
        gen.writeStringField("avatar_id", employee != null ? jsonAdapterHelper.formatId(employee.getMobileAvatar()) : null);
        // Formatted with the configured date pattern; null when the user has no delete timestamp.
        gen.writeStringField("delete_ts", jsonAdapterHelper.formatDate(user.getDeleteTs()));
        gen.writeBooleanField("active", user.getActive());
        gen.writeFieldName("sec_roles");
        // One role name per UserRole, in list order; a user with no roles gets an empty array.
        gen.writeStartArray();
        List<UserRole> userRoles = user.getUserRoles();
        for (UserRole userRole : userRoles) {
            gen.writeString(userRole.getRole().getName());
        }
        gen.writeEndArray();
    }

    /**
     * Returns first not deleted linked employee
     */
    protected Employee getEmployee(TsUser user) {
        // Returns the first match in iteration order, so with several live employees the order of
        // getEmployees decides which one is chosen.
        for (Employee employee : user.getEmployees()) {
            if (employee.getDeleteTs() == null) {
                return employee;
            }
        }
        return null;
    }
}

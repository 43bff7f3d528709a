/*
 * Writes an Employee as a flat JSON object with snake_case keys. serialize opens the object, and
 * writeFields writes the fields in a fixed order. The shared helper formats the ids and the
 * deletion timestamp.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * For REST
 *
 */

@ManagedBean(EmployeeJsonAdapter.NAME)
public class EmployeeJsonAdapter implements JacksonSerializer<Employee> {

    public static final String NAME = "thesis_employeeJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(Employee employee, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        writeFields(employee, gen);
        gen.writeEndObject();
    }

    /**
     * Overridable field writer. A subclass can add fields or replace the set, and serialize still
     * supplies the enclosing braces.
     */
    protected void writeFields(Employee employee, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(employee));
        gen.writeStringField("name", employee.getName());
        gen.writeStringField("first_name", employee.getFirstName());
        gen.writeStringField("middle_name", employee.getMiddleName());
        gen.writeStringField("last_name", employee.getLastName());

        // Related entities are sent as ids, not nested objects; the organization's id comes
        // through the same helper as the employee's.
        gen.writeStringField("organization_id", jsonAdapterHelper.formatId(employee.getOrganization()));
        // A missing department or position is written as JSON null rather than leaving the key
        // out.
        gen.writeStringField("department", employee.getDepartment() == null ? null : employee.getDepartment().getName());
        gen.writeStringField("position", employee.getPosition() == null ? null : employee.getPosition().getName());

        gen.writeStringField("phone", employee.getPhone());
        gen.writeStringField("mobile_phone", employee.getMobilePhone());
        gen.writeStringField("email", employee.getEmail());
        gen.writeStringField("avatar_id", jsonAdapterHelper.formatId(employee.getMobileAvatar()));

        // The deletion timestamp goes through the helper's date formatting, the same as other
        // dates in these adapters.
        gen.writeStringField("delete_ts", jsonAdapterHelper.formatDate(employee.getDeleteTs()));
    }

    @Override
    public Class<Employee> getType() {
        return Employee.class;
    }
}

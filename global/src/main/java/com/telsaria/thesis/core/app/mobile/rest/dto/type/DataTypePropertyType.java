package com.telsaria.thesis.core.app.mobile.rest.dto.type;

/**
 * Type descriptor for a property holding a plain value; its name is the datatype's name
 * ("string", "decimal", "date", ...).
 */
public class DataTypePropertyType implements PropertyType {

    private static final long serialVersionUID = -4046311873506442706L;

    protected String name;

    public DataTypePropertyType() {
    }

    public DataTypePropertyType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public DataTypePropertyType setName(String name) {
        this.name = name;
        return this;
    }
}

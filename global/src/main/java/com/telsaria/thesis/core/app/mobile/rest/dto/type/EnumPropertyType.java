/*
 * Describes a card property whose value comes from an enum class and an untyped options list. Its
 * type name is always the fixed "enum", whatever the enum class.
 */
package com.telsaria.thesis.core.app.mobile.rest.dto.type;

import java.util.List;

public class EnumPropertyType implements PropertyType {

    /**
     * Редактируемое поле является энумом
     */
    protected Class enumClass;

    /**
     * Stays null until setOptionsList is called, because neither constructor fills it.
     */
    protected List optionsList;


    public EnumPropertyType() {
    }

    public EnumPropertyType(Class enumClass) {
        this.enumClass = enumClass;
    }

    @Override
    public String getName() {
        return "enum";
    }

    public Class getEnumClass() {
        return enumClass;
    }

    public EnumPropertyType setEnumClass(Class enumClass) {
        this.enumClass = enumClass;
        return this;
    }

    public List getOptionsList() {
        return optionsList;
    }

    public void setOptionsList(List optionsList) {
        this.optionsList = optionsList;
    }
}

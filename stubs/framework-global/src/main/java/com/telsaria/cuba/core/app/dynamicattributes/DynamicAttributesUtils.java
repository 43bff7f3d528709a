/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.chile.core.model.MetaPropertyPath;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.AppBeans;

import javax.annotation.Nullable;

/** Dynamic attributes are addressed as properties named "+" followed by the attribute's code. */
public final class DynamicAttributesUtils {

    private DynamicAttributesUtils() {
    }

    public static boolean isDynamicAttribute(String name) {
        return name != null && name.startsWith("+");
    }

    public static boolean isDynamicAttribute(MetaProperty metaProperty) {
        return metaProperty instanceof DynamicAttributesMetaProperty;
    }

    public static String encodeAttributeCode(String code) {
        return code.startsWith("+") ? code : "+" + code;
    }

    public static String decodeAttributeCode(String name) {
        return name.startsWith("+") ? name.substring(1) : name;
    }

    /** The path of a dynamic attribute of the meta-class, or null if the class has no such attribute. */
    @Nullable
    public static MetaPropertyPath getMetaPropertyPath(MetaClass metaClass, String attributeCode) {
        DynamicAttributes dynamicAttributes = AppBeans.get(DynamicAttributes.NAME);
        CategoryAttribute attribute = dynamicAttributes.getAttributeForMetaClass(metaClass, decodeAttributeCode(attributeCode));
        return attribute == null ? null : new MetaPropertyPath(metaClass, new DynamicAttributesMetaProperty(metaClass, attribute));
    }

    public static MetaPropertyPath getMetaPropertyPath(MetaClass metaClass, CategoryAttribute attribute) {
        return new MetaPropertyPath(metaClass, new DynamicAttributesMetaProperty(metaClass, attribute));
    }

    public static CategoryAttribute getCategoryAttribute(MetaProperty metaProperty) {
        return ((DynamicAttributesMetaProperty) metaProperty).getAttribute();
    }
}

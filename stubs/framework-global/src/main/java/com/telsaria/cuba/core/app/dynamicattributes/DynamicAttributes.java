/* Stand-in for the framework (cuba), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.CategoryAttribute;

import java.util.Collection;

import javax.annotation.Nullable;

/** The category attributes (dynamic attributes) defined for entities; implemented by the core tier. */
public interface DynamicAttributes {

    String NAME = "cuba_DynamicAttributesService";

    Collection<CategoryAttribute> getAttributesForMetaClass(MetaClass metaClass);

    @Nullable
    CategoryAttribute getAttributeForMetaClass(MetaClass metaClass, String code);
}

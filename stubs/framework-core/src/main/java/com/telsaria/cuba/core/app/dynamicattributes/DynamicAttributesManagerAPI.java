/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;

import javax.annotation.Nullable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/** Categories, attributes and values of dynamic attributes (sys$Category, sys$CategoryAttribute, sys$CategoryAttributeValue). */
public interface DynamicAttributesManagerAPI {

    String NAME = "cuba_DynamicAttributesManager";

    Collection<Category> getCategoriesForMetaClass(MetaClass metaClass);

    Collection<CategoryAttribute> getAttributesForMetaClass(MetaClass metaClass);

    @Nullable
    CategoryAttribute getAttributeForMetaClass(MetaClass metaClass, String code);

    /** Loads the values of the entities' dynamic attributes into them. */
    void fetchDynamicAttributes(List<? extends BaseGenericIdEntity> entities, Set<Class> dependentClasses);

    /** Stores the values of the entity's dynamic attributes, where they are loaded or set, in the current transaction. */
    void storeDynamicAttributes(BaseGenericIdEntity entity);
}

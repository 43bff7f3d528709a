/*
 * Makes dynamic-attribute lookups treat the entity named "tm$TaskPattern" as Task, so task
 * patterns share the categories and attributes defined for tasks. Each lookup override maps its
 * meta class through getBaseMetaClass and then delegates to the parent manager. Before the parent
 * stores an entity's dynamic attributes, doStoreDynamicAttributes points each attribute's category
 * at a freshly reloaded copy of the entity's own category.
 */
package com.telsaria.thesis.core.sys.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesManager;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Categorized;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.entity.Task;

import java.util.Collection;

import javax.annotation.Nullable;
import javax.inject.Inject;

public class ThesisDynamicAttributesManager extends DynamicAttributesManager {

    @Inject
    protected Metadata metadata;

    @Override
    public Collection<Category> getCategoriesForMetaClass(MetaClass metaClass) {
        return super.getCategoriesForMetaClass(getBaseMetaClass(metaClass));
    }

    @Override
    public Collection<CategoryAttribute> getAttributesForMetaClass(MetaClass metaClass) {
        return super.getAttributesForMetaClass(getBaseMetaClass(metaClass));
    }

    @Nullable
    @Override
    public CategoryAttribute getAttributeForMetaClass(MetaClass metaClass, String code) {
        return super.getAttributeForMetaClass(getBaseMetaClass(metaClass), code);
    }

    /**
     * Resolves the original meta class of an extended entity, falling back to the argument when
     * none is registered. That resolved class is used only for the name check. If it is
     * "tm$TaskPattern" the result is Task's meta class; otherwise the argument itself is returned
     * unchanged.
     */
    protected MetaClass getBaseMetaClass(MetaClass metaClass) {
        MetaClass targetMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        if (targetMetaClass == null)
            targetMetaClass = metaClass;
        if ("tm$TaskPattern".equals(targetMetaClass.getName())) {
            return metadata.getClass(Task.class);
        }
        return metaClass;
    }

    @Override
    protected void doStoreDynamicAttributes(BaseGenericIdEntity entity) {
        // This must run before the parent store so that the stored attribute values already
        // reference the reloaded category.
        updateCategoryEntityInCategoryAttributeValues(entity);
        super.doStoreDynamicAttributes(entity);
    }

    /**
     * Applies only to Categorized entities that have both a dynamic attribute map and a category;
     * otherwise it does nothing. Each attribute whose category equals the entity's category gets
     * the instance returned by the entity manager's reload. Attributes of other categories, or
     * with no category, are left as they are.
     */
    protected void updateCategoryEntityInCategoryAttributeValues(BaseGenericIdEntity entity) {
        if (entity instanceof Categorized) {
            Category category = ((Categorized) entity).getCategory();
            if (entity.getDynamicAttributes() != null && category != null) {
                Category reloadedCategory = persistence.getEntityManager().reload(category);
                for (Object value : entity.getDynamicAttributes().values()) {
                    // Every value in the dynamic attribute map must be a CategoryAttributeValue,
                    // or this cast throws ClassCastException.
                    CategoryAttributeValue cav = (CategoryAttributeValue) value;
                    if (cav.getCategoryAttribute() != null) {
                        Category cavCategory = cav.getCategoryAttribute().getCategory();
                        if (cavCategory != null && cavCategory.equals(reloadedCategory)) {
                            cav.getCategoryAttribute().setCategory(reloadedCategory);
                        }
                    }
                }
            }
        }
    }
}

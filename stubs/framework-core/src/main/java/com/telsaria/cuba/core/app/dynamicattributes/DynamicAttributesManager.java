/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
import com.telsaria.cuba.core.entity.Categorized;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.CategoryAttributeValue;
import org.springframework.stereotype.Component;

import javax.annotation.Nullable;
import javax.inject.Inject;
import java.util.*;

/** {@link DynamicAttributesManagerAPI} over the database, read at each call. */
@Component(DynamicAttributesManagerAPI.NAME)
public class DynamicAttributesManager implements DynamicAttributesManagerAPI {

    @Inject
    protected Persistence persistence;

    @Override
    public Collection<Category> getCategoriesForMetaClass(MetaClass metaClass) {
        return persistence.callInTransaction(em ->
                em.createQuery("select c from sys$Category c where c.entityType = :entityType", Category.class)
                        .setParameter("entityType", metaClass.getName())
                        .getResultList());
    }

    @Override
    public Collection<CategoryAttribute> getAttributesForMetaClass(MetaClass metaClass) {
        return persistence.callInTransaction(em ->
                em.createQuery("select a from sys$CategoryAttribute a where a.categoryEntityType = :entityType"
                        + " order by a.orderNo", CategoryAttribute.class)
                        .setParameter("entityType", metaClass.getName())
                        .getResultList());
    }

    @Nullable
    @Override
    public CategoryAttribute getAttributeForMetaClass(MetaClass metaClass, String code) {
        for (CategoryAttribute attribute : getAttributesForMetaClass(metaClass)) {
            if (code.equals(attribute.getCode()))
                return attribute;
        }
        return null;
    }

    @Override
    public void fetchDynamicAttributes(List<? extends BaseGenericIdEntity> entities, Set<Class> dependentClasses) {
        // The stub ignores dependentClasses and loads values only for the given entities. The
        // framework also loads the dynamic attributes of the entities of those classes that the
        // given entities refer to.
        if (entities.isEmpty())
            return;
        Map<Object, BaseGenericIdEntity> byId = new HashMap<>();
        for (BaseGenericIdEntity entity : entities) {
            byId.put(entity.getId(), entity);
            entity.setDynamicAttributes(new HashMap<>());
        }
        List<CategoryAttributeValue> values = persistence.callInTransaction(em ->
                em.createQuery("select v from sys$CategoryAttributeValue v where v.entityId in :ids",
                        CategoryAttributeValue.class)
                        .setParameter("ids", new ArrayList<>(byId.keySet()))
                        .getResultList());
        for (CategoryAttributeValue value : values) {
            BaseGenericIdEntity entity = byId.get(value.getEntityId());
            if (entity != null)
                entity.getDynamicAttributes().put(value.getCode(), value);
        }
    }

    @Override
    public void storeDynamicAttributes(BaseGenericIdEntity entity) {
        if (entity.getDynamicAttributes() != null)
            doStoreDynamicAttributes(entity);
    }

    /**
     * Writes each value of the entity's dynamic attributes, bound to the entity's id and to its attribute (a value set
     * by code only gets the attribute of that code of the entity's category, or of its class); the map keeps the
     * stored values.
     */
    protected void doStoreDynamicAttributes(BaseGenericIdEntity entity) {
        EntityManager em = persistence.getEntityManager();
        Map<String, CategoryAttributeValue> values = entity.getDynamicAttributes();
        for (Map.Entry<String, CategoryAttributeValue> entry : values.entrySet()) {
            CategoryAttributeValue attributeValue = entry.getValue();
            // The stub writes the owner's id into the value only where that id is a UUID. The
            // framework also binds values to entities whose ids are strings, integers or longs.
            if (entity.getId() instanceof UUID)
                attributeValue.setEntityId((UUID) entity.getId());
            if (attributeValue.getCategoryAttribute() == null)
                attributeValue.setCategoryAttribute(findAttribute(em, entity, attributeValue.getCode()));
            entry.setValue(em.merge(attributeValue));
        }
    }

    @Nullable
    protected CategoryAttribute findAttribute(EntityManager em, BaseGenericIdEntity entity, String code) {
        Category category = entity instanceof Categorized ? ((Categorized) entity).getCategory() : null;
        if (category == null)
            return getAttributeForMetaClass(entity.getMetaClass(), code);
        List<CategoryAttribute> attributes = em.createQuery("select a from sys$CategoryAttribute a"
                + " where a.category.id = :category and a.code = :code", CategoryAttribute.class)
                .setParameter("category", category.getId())
                .setParameter("code", code)
                .getResultList();
        return attributes.isEmpty() ? null : attributes.get(0);
    }
}

/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.dynamicattributes;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.BaseGenericIdEntity;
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

    /** Writes each value of the entity's dynamic attributes, bound to the entity's id. */
    protected void doStoreDynamicAttributes(BaseGenericIdEntity entity) {
        EntityManager em = persistence.getEntityManager();
        for (Object value : entity.getDynamicAttributes().values()) {
            CategoryAttributeValue attributeValue = (CategoryAttributeValue) value;
            if (entity.getId() instanceof UUID)
                attributeValue.setEntityId((UUID) entity.getId());
            em.merge(attributeValue);
        }
    }
}

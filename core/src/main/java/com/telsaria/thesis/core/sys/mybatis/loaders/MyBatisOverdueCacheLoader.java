package com.telsaria.thesis.core.sys.mybatis.loaders;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.events.AppContextStartedEvent;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.persistence.DiscriminatorValue;

import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;

/**
 * Needs extended entities to resolve effective meta classes.
 */
@DependsOn("cuba_ExtendedEntities")
public class MyBatisOverdueCacheLoader extends HazelcastMyBatisLoader {
    /**
     * Discriminators of all Doc and AbstractTask descendants, without duplicates; passed to the
     * mapper as excluded classes.
     */
    protected List<Integer> docAndTaskDiscriminators = new ArrayList<>();

    @Inject
    protected Metadata metadata;

    /**
     * Filled after context start, when metadata is complete; loads before that run with no
     * exclusion.
     */
    @EventListener(AppContextStartedEvent.class)
    public void postConstruct() {
        Collection<MetaClass> metaClasses =
                metadata.getExtendedEntities().getEffectiveMetaClass(Doc.class).getDescendants();
        addClassesInCollection(metaClasses);
        metaClasses = metadata.getExtendedEntities().getEffectiveMetaClass(AbstractTask.class).getDescendants();
        addClassesInCollection(metaClasses);
    }

    /**
     * Returns null when the annotation is missing or its value is empty; a non-numeric value
     * throws NumberFormatException.
     */
    protected Integer getDiscriminator(MetaClass metaClass) {
        Integer discriminator = null;
        DiscriminatorValue discriminatorValueAnnotation = metaClass.getJavaClass().getAnnotation(DiscriminatorValue.class);
        if (discriminatorValueAnnotation != null) {
            String discriminatorString = discriminatorValueAnnotation.value();
            if (StringUtils.isNotEmpty(discriminatorString)) {
                discriminator = Integer.parseInt(discriminatorString.trim());
            }
        }
        return discriminator;
    }

    protected void addClassesInCollection(Collection<MetaClass> metaClasses) {
        for (MetaClass metaClass : metaClasses) {
            Integer discriminator = getDiscriminator(metaClass);
            if (discriminator != null && !docAndTaskDiscriminators.contains(discriminator)) {
                docAndTaskDiscriminators.add(discriminator);
            }
        }
    }

    @Override
    protected List<? extends Entity> selectItems(Map<String, Object> params) {
        // The key is omitted when the list is empty, so the mapper must handle its absence.
        if(!docAndTaskDiscriminators.isEmpty()) {
            params.put("excludedClasses", docAndTaskDiscriminators);
        }
        return super.selectItems(params);
    }
}

/*
 * Builds localized entity captions by composing a message key from the entity's class name, a
 * caption kind and the case's enum name, then resolving that key with Messages in the package of
 * the given class. getOriginalClassName maps an extended entity back to the class it extends, so
 * every extension shares the base entity's message keys. The plural overload falls back to the
 * singular detailedDescription key unless isPlural is true.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.enums.MorphologyCase;

import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component(MorphologyTools.NAME)
public class MorphologyToolsImpl implements MorphologyTools {
    @Inject
    protected Messages messages;
    @Inject
    protected Metadata metadata;

    @Override
    public String getEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase) {
        // For entity class Contract the key is Contract.detailedDescription. followed by the case
        // name. The pack is the package of entityClass itself, even when the key uses the name of
        // the class it extends.
        return messages.findMessage(entityClass.getPackage().getName(), getOriginalClassName(entityClass) +
                ".detailedDescription." + morphologyCase.name(), locale);
    }

    @Override
    public String getEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase, Boolean isPlural) {
        // isTrue treats null as false, so a null isPlural gives the singular caption.
        if (BooleanUtils.isTrue(isPlural)) {
            return messages.findMessage(entityClass.getPackage().getName(), getOriginalClassName(entityClass) +
                    ".plural." + morphologyCase.name(), locale);
        } else {
            return getEntityCaption(entityClass, locale, morphologyCase);
        }
    }

    @Override
    public String getPatternEntityCaption(Class entityClass, Locale locale, MorphologyCase morphologyCase) {
        // Same key scheme as getEntityCaption with a pattern segment, e.g.
        // Contract.detailedDescription.pattern. followed by the case name.
        return messages.findMessage(entityClass.getPackage().getName(), getOriginalClassName(entityClass) +
                ".detailedDescription.pattern." + morphologyCase.name(), locale);
    }

    /**
     * Falls back to the given class's simple name when metadata has no MetaClass for it or when
     * the class extends no other entity.
     */
    protected String getOriginalClassName(Class entityClass) {
        MetaClass metaClass = metadata.getClass(entityClass);
        String className = entityClass.getSimpleName();
        if (metaClass != null) {
            Class originalClass = metadata.getExtendedEntities().getOriginalClass(metaClass);
            if (originalClass != null)
                className = originalClass.getSimpleName();
        }
        return className;
    }
}

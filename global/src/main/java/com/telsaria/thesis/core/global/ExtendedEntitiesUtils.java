/*
 * Resolves a meta class, given by name, Java class or meta class, to its original meta class when
 * ExtendedEntities reports one; otherwise it returns the class unchanged.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;

public class ExtendedEntitiesUtils {

    public static MetaClass getCurrentOrOriginal(String metaClassName) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        return getCurrentOrOriginal(metadata.getClassNN(metaClassName));
    }

    public static MetaClass getCurrentOrOriginal(Class javaClass) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        return getCurrentOrOriginal(metadata.getClassNN(javaClass));
    }

    /**
     * The name and Java-class overloads both resolve through getClassNN and then delegate here.
     */
    public static MetaClass getCurrentOrOriginal(MetaClass metaClass) {
       Metadata metadata = AppBeans.get(Metadata.NAME);
       MetaClass original = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
       return original == null ? metaClass : original;
    }
}

/*
 * Resolves the CardAccessData implementation for a card class from a static registry. Each entry
 * maps a card class either to a prototype bean name or to a CardAccessData class. Both
 * registerClass and getCardAccessData first pass the class through
 * ExtendedEntitiesUtils.getCurrentOrOriginal and key the map by the resulting Java class, so
 * registration and lookup use the same key. Registrations replace earlier entries for the same
 * key, including the defaults.
 */
package com.telsaria.thesis.gui.processaction;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.HashMap;
import java.util.Map;

public class CardAccessDataProvider {
    /**
     * Values are either a String bean name or a Class, and only these two kinds are ever resolved.
     * The map is a plain static HashMap shared by all callers.
     */
    private static final Map<Class<? extends Card>, Object> accessDataMap = new HashMap<>();

    static {
        accessDataMap.put(Task.class, "thesis_TaskAccessData");
        // SimpleDoc, Contract and AccountDoc all share one bean name.
        accessDataMap.put(SimpleDoc.class, "thesis_DocAccessData");
        accessDataMap.put(Contract.class, "thesis_DocAccessData");
        accessDataMap.put(AccountDoc.class, "thesis_DocAccessData");
        accessDataMap.put(MeetingDoc.class, "thesis_MeetingDocAccessData");
    }

    public static CardAccessData getCardAccessData(Class<? extends Card> javaClass, Map<String, Object> params) {
        MetaClass original = ExtendedEntitiesUtils.getCurrentOrOriginal(javaClass);
        Object mappedObject = accessDataMap.get(original.getJavaClass());
        // Cards with no entry get null rather than a default.
        if (mappedObject == null)
            return null;

        CardAccessData result = null;
        if (mappedObject.getClass() == String.class) {
            // The params map is handed to the prototype bean lookup.
            result = tryGetBean((String) mappedObject, params);
        }

        // Only a Class value that implements CardAccessData is instantiated by reflection with
        // params. A String whose bean is not a CardAccessData, or a value of any other type,
        // yields null.
        if (result == null && mappedObject.getClass() == Class.class
                && CardAccessData.class.isAssignableFrom((Class<?>) mappedObject)) {
            try {
                //noinspection unchecked
                result = ReflectionHelper.newInstance((Class<? extends CardAccessData>) mappedObject, params);
            } catch (NoSuchMethodException e) {
                // A class without a constructor matching params surfaces as an unchecked
                // exception.
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    private static CardAccessData tryGetBean(String name, Map<String, Object> params) {
        Object bean = AppBeans.getPrototype(name, params);
        // Any bean that does not implement CardAccessData yields null instead of a
        // ClassCastException.
        return bean instanceof CardAccessData ? (CardAccessData) bean : null;
    }

    public static void registerClass(Class<? extends Card> javaClass, Object accessData) {
        MetaClass original = ExtendedEntitiesUtils.getCurrentOrOriginal(javaClass);
        accessDataMap.put(original.getJavaClass(), accessData);
    }
}

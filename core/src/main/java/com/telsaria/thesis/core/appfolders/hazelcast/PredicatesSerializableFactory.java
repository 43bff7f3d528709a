/*
 * Builds, once per class load, a fixed registry of every predicate class it can find, so Hazelcast
 * can turn a type id back into a fresh predicate object. The static block scans the configured
 * packages for concrete DynamicPredicate classes and creates one prototype of each. It sorts them
 * by fully qualified class name and numbers them from 0 in that order. getPredicateId maps a
 * predicate to its number, and create maps a number to a new instance from the prototype's
 * createInstance. Numbers come only from the sorted list of classes found, so two processes give a
 * class the same id only when both find the same set of predicate classes.
 */
package com.telsaria.thesis.core.appfolders.hazelcast;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.sys.AppContext;
import com.hazelcast.nio.serialization.DataSerializableFactory;
import com.hazelcast.nio.serialization.IdentifiedDataSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;

public class PredicatesSerializableFactory implements DataSerializableFactory {
    public static final int FACTORY_ID = 20;
    /**
     * Both maps are built once in the static block and wrapped as unmodifiable; nothing else in
     * this class assigns them.
     */
    private static Map<String, Integer> predicateIds; // predicate classname -> id
    private static Map<Integer, DynamicPredicate> predicatesMap; // id -> predicate instance

    private static ResourcePatternResolver resourcePatternResolver = new PathMatchingResourcePatternResolver();
    /**
     * Reads class metadata straight from class files without loading the classes, caches it per
     * resource, and is shared by every scan.
     */
    private static MetadataReaderFactory metadataReaderFactory = new CachingMetadataReaderFactory(resourcePatternResolver);

    static {
        List<DynamicPredicate> dynamicPredicates = findPredicatesInClasspath();

        // The ids must exist before mapPredicatesById runs, because it looks up each predicate
        // through getPredicateId; assignPredicateIds also sorts the list in place. Any exception
        // thrown here reaches callers as ExceptionInInitializerError, and the class then stays
        // unusable.
        predicateIds = assignPredicateIds(dynamicPredicates);
        predicatesMap = mapPredicatesById(dynamicPredicates);
    }

    public static int getPredicateId(DynamicPredicate dynamicPredicate) {
        // Looks up by the runtime class name; a class the scan did not find gives a null Integer,
        // and unboxing it throws NullPointerException.
        return predicateIds.get(dynamicPredicate.getClass().getName());
    }

    protected static Map<Integer, DynamicPredicate> mapPredicatesById(List<DynamicPredicate> dynamicPredicates) {
        Map<Integer, DynamicPredicate> predicatesMap = new HashMap<>();

        for (DynamicPredicate dynamicPredicate : dynamicPredicates) {
            predicatesMap.put(getPredicateId(dynamicPredicate), dynamicPredicate);
        }
        return Collections.unmodifiableMap(predicatesMap);
    }

    /**
     * Ids are list positions after sorting by name, so classes a.B and a.A get a.A = 0 and a.B =
     * 1. If one class appears twice, as with overlapping scan packages, the later position
     * overwrites the earlier, so [X, X, Y] gives X = 1, Y = 2 and no class gets 0.
     */
    protected static Map<String, Integer> assignPredicateIds(List<DynamicPredicate> predicates) {
        Collections.sort(predicates, new Comparator<DynamicPredicate>() {
            @Override
            public int compare(DynamicPredicate o1, DynamicPredicate o2) {
                return o1.getClass().getName().compareTo(o2.getClass().getName());
            }
        });

        Map<String, Integer> predicateIds = new HashMap<>();

        for (int predicateId = 0; predicateId < predicates.size(); predicateId++) {
            predicateIds.put(predicates.get(predicateId).getClass().getName(), predicateId);
        }
        return Collections.unmodifiableMap(predicateIds);
    }

    protected static List<DynamicPredicate> findPredicatesInClasspath() {
        List<DynamicPredicate> dynamicPredicates = new ArrayList<>();

        for (String scanPackage : getScanPackages()) {
            try {
                doScanPackageForPredicates(dynamicPredicates, scanPackage);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        return dynamicPredicates;
    }

    protected static void doScanPackageForPredicates(List<DynamicPredicate> dynamicPredicates, String scanPackage) throws IOException {
        String packageSearchPath = ResourcePatternResolver.CLASSPATH_ALL_URL_PREFIX +
                scanPackage.replace('.', '/') + "/**/*.class";

        Resource[] resources = resourcePatternResolver.getResources(packageSearchPath);

        List<Class<? extends DynamicPredicate>> predicateClasses = getPredicateClasses(resources);

        for (Class<? extends DynamicPredicate> predicateClass : predicateClasses) {
            DynamicPredicate predicate = createDynamicPredicate(predicateClass);
            dynamicPredicates.add(predicate);
        }
    }

    protected static String[] getScanPackages() {
        // A blank or missing property falls back to the appfolders package. Each single comma,
        // semicolon or space separates entries, so "com.a;com.b" yields two packages.
        String scanPackages = StringUtils.defaultIfBlank(AppContext.getProperty("thesis.hazelcast.dynamicPredicatesScanPackages"),
                "com.telsaria.thesis.core.appfolders");

        return scanPackages.split("[,; ]");
    }

    protected static List<Class<? extends DynamicPredicate>> getPredicateClasses(Resource[] resources) {
        List<Class<? extends DynamicPredicate>> predicateClasses = new ArrayList<>();

        for (Resource resource : resources) {
            // Unreadable resources are skipped; a read failure on a readable one aborts the whole
            // scan.
            if (resource.isReadable()) {
                try {
                    MetadataReader metadataReader = metadataReaderFactory.getMetadataReader(resource);
                    ClassMetadata classMetadata = metadataReader.getClassMetadata();

                    if (classMetadata.isConcrete()) {
                        // Abstract classes and interfaces implementing DynamicPredicate are not instantiable,
                        // this check helps not to include them
                        @SuppressWarnings("unchecked")
                        Class clazz = ReflectionHelper.getClass(classMetadata.getClassName());
                        // Only concrete classes are loaded, and of those only subtypes of
                        // DynamicPredicate are kept.
                        if (DynamicPredicate.class.isAssignableFrom(clazz)) {
                            predicateClasses.add(clazz);
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e.getMessage(), e);
                }
            }
        }
        return predicateClasses;
    }

    protected static DynamicPredicate createDynamicPredicate(Class<? extends DynamicPredicate> predicateClass) {
        DynamicPredicate dynamicPredicate;
        try {
            // Requires an accessible no-argument constructor; otherwise the reflective failure is
            // rethrown unchecked and ends class initialization.
            dynamicPredicate = predicateClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e.getMessage(), e);
        }

        validateCreateInstanceMethod(dynamicPredicate, predicateClass);
        return dynamicPredicate;
    }

    protected static void validateCreateInstanceMethod(DynamicPredicate dynamicPredicate,
                                                       Class<? extends DynamicPredicate> expectedClass) {
        // The class must match exactly, not merely be a subtype, because create relies on
        // createInstance for the object Hazelcast then fills through readData. A prototype that
        // returns itself, as ArchivePredicate does, passes.
        Class<? extends DynamicPredicate> instanceClass = dynamicPredicate.createInstance().getClass();
        if (!instanceClass.equals(expectedClass)) {
            throw new DevelopmentException(String.format("Dynamic predicate must " +
                            "create instances of same class as its own. Expected: %s, got: %s",
                    expectedClass, instanceClass));
        }
    }

    @Override
    public IdentifiedDataSerializable create(int typeId) {
        // An id not in the registry returns null rather than throwing.
        DynamicPredicate dynamicPredicate = predicatesMap.get(typeId);
        return dynamicPredicate != null ? dynamicPredicate.createInstance() : null;
    }
}

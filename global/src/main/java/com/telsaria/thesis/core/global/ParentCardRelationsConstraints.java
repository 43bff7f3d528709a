package com.telsaria.thesis.core.global;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Singleton defining restrictions on creating relations between parent and child cards. <br>
 * Restrictions are configured in <code>app.properties</code> files.
 *
 */
@Component("thesis_ParentCardRelationsConstraints")
public class ParentCardRelationsConstraints {

    public static final String NAME = "thesis_ParentCardRelationsConstraints";

    /**
     * <p> It used for parsing parentCardExcludedRelations and parentCardIncludedRelations properties lines in <code>app.properties</code> files. </p>
     */
    private static final String PACES_REGEXP = "[ \n\t]*";

    /**
     * Map containing child cards metaclasses names (as keys) and list of parent cards metaclasses names (as values) <br>
     * */
    protected Map<String, List<String>> parentCardExcludedRelations;

    /**
     * Map containing child cards metaclasses names (as keys) and list of parent cards metaclasses names (as values) <br>
     * */
    protected Map<String, List<String>> parentCardIncludedRelations;

    /**
     * Map containing parent cards metaclasses names (as keys) and list of child cards metaclasses names (as values) built by switching parentCardExcludedRelations map
     * */
    protected Map<String, List<String>> childrenCardExcludedRelations;

    /**
     * Map containing parent cards metaclasses names (as keys) and list of child cards metaclasses names (as values) built by switching parentCardIncludedRelations map
     * */
    protected Map<String, List<String>> childrenCardIncludedRelations;

    public static ParentCardRelationsConstraints getInstance() {
        return AppBeans.get(NAME);
    }

    public ParentCardRelationsConstraints() {
        // Config is loaded once the application has started rather than in the constructor,
        // because metadata and app properties are not yet ready when the bean is created.
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                reloadConfig();
            }

            @Override
            public void applicationStopped() {
                //nothing to do
            }
        });
    }

    /**
     * Method reloads relations from app properties
     * */
    public synchronized void reloadConfig() {
        // The four maps are reassigned one by one, so a getter running concurrently on another
        // thread may see new excluded maps next to old included ones until this finishes.
        parentCardExcludedRelations = loadRelations("thesis.parentCardExcludedRelations");
        parentCardIncludedRelations = loadRelations("thesis.parentCardIncludedRelations");
        // The inverse maps are built from the already expanded maps, so they also list descendant
        // metaclasses.
        childrenCardExcludedRelations = inverseMap(parentCardExcludedRelations);
        childrenCardIncludedRelations = inverseMap(parentCardIncludedRelations);
    }

    /**
     * Build map with parents as keys and children to them as values
     * */
    protected Map<String, List<String>> inverseMap(Map<String, List<String>> map) {
        // Returns the shared immutable empty map, so callers must not add to the result.
        if (map.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> result = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
            String child = entry.getKey();
            for (String parent : entry.getValue()) {
                // A child listed under several parents is added to each parent's list; e.g.
                // {C=[P1,P2]} becomes {P1=[C], P2=[C]}.
                List<String> children = result.computeIfAbsent(parent, k -> new ArrayList<>());
                children.add(child);
            }
        }
        return result;
    }

    /**
     * Call {@link #mergeRelationsWithRespectToDescendants} and store results in result map
     * */
    protected Map<String, List<String>> loadRelations(String config) {
        // A missing property gives an empty map, which means no restriction of this kind.
        String relationsStr = AppContext.getProperty(config);
        if (relationsStr == null) {
            return Collections.emptyMap();
        }

        Map<String, List<String>> result = new HashMap<>();
        // Whitespace around separators is dropped; e.g. "a$A : b$B, c$C ; d$D:e$E" gives rows
        // "a$A:b$B, c$C" and "d$D:e$E".
        String[] relationRowsStrings = relationsStr.split(PACES_REGEXP + ";" + PACES_REGEXP);
        for (String relationRowString : relationRowsStrings) {
            String[] relationsMap = relationRowString.split(PACES_REGEXP + ":" + PACES_REGEXP);
            // Rows without a colon, or with nothing after it, are skipped. Anything after a second
            // colon is ignored.
            if (relationsMap.length >= 2) {
                String key = relationsMap[0];
                String[] values = relationsMap[1].split(PACES_REGEXP + "," + PACES_REGEXP);

                // Map MetaClass name to a list of MetaClassNames and all their descendants
                mergeRelationsWithRespectToDescendants(result, key, values);
            }
        }
        return result;
    }

    /**
     * Add values for key to result map and for all relatedMetaClassName descendants
     * */
    protected void mergeRelationsWithRespectToDescendants(Map<String, List<String>> result, String key, String... values) {
        // descendants inclusive - key MetaClass descendants with key itself
        for (MetaClass keyMetaClass : getDescendantsInclusive(key)) {
            for (String relatedMetaClassName : values) {

                // descendants inclusive - all related MetaClass descendants with the related MetaClass itself
                List<MetaClass> relatedMetaClasses = getDescendantsInclusive(relatedMetaClassName);
                for (MetaClass relatedMetaClass : relatedMetaClasses) {

                    // Every descendant of the key gets every descendant of each listed value; e.g.
                    // key A with child A1 and value B with child B1 gives A and A1 each mapped to
                    // [B1, B].
                    List<String> relatedMcNames = result.get(keyMetaClass.getName());
                    if (relatedMcNames == null) {
                        result.put(keyMetaClass.getName(), relatedMcNames = new ArrayList<>());
                    }

                    // Duplicates are dropped, so overlapping rows or hierarchies add each name
                    // only once.
                    if (!relatedMcNames.contains(relatedMetaClass.getName()))
                        relatedMcNames.add(relatedMetaClass.getName());
                }
            }
        }
    }

    /**
     * Returns the current or original MetaClass named [metaClassName] and all its descendants
     * */
    protected List<MetaClass> getDescendantsInclusive(String metaClassName) {
        // The base is resolved through the extension mechanism, so a name of an original entity
        // maps to its current extension.
        MetaClass baseMc = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClassName);

        List<MetaClass> descendants = new ArrayList<>(baseMc.getDescendants());
        // The base class goes last, after its descendants.
        descendants.add(baseMc);
        return descendants;
    }

    /**
     * Key <code>thesis.parentCardExcludedRelations</code> in <code>app.properties</code> files<br>
     * It's a list of relations between parent and child cards that should NOT be created
     * @param card card for which relation will be created
     * @return list of metaclasses names of parent cards for given card
     */
    public List<String> getParentCardExcludedRelations(Card card) {
        return getParentCardExcludedRelations(card.getMetaClass().getName());
    }

    /**
     * Key <code>thesis.parentCardIncludedRelations</code> in <code>app.properties</code> files<br>
     * It's a list of relations between parent and child cards that ONLY can be created
     * @param card card for which relation will be created
     * @return list of metaclasses names of parent cards for given card
     */
    public List<String> getParentCardIncludedRelations(Card card) {
        return getParentCardIncludedRelations(card.getMetaClass().getName());
    }

    /**
     * Key <code>thesis.parentCardExcludedRelations</code> in <code>app.properties</code> files<br>
     * It's a list of relations between parent and child cards that should NOT be created
     * @param card card for which relation will be created
     * @return list of metaclasses names of children cards for given card
     */
    public List<String> getChildrenCardExcludedRelations(Card card) {
        return getChildrenCardExcludedRelations(card.getMetaClass().getName());
    }

    /**
     * Key <code>thesis.parentCardIncludedRelations</code> in <code>app.properties</code> files<br>
     * It's a list of relations between parent and child cards that ONLY can be created
     * @param card card for which relation will be created
     * @return list of metaclasses names of children cards for given card
     */
    public List<String> getChildrenCardIncludedRelations(Card card) {
        return getChildrenCardIncludedRelations(card.getMetaClass().getName());
    }

    public List<String> getParentCardExcludedRelations(String metaClass) {
        // An unknown metaclass gives an empty list and never null.
        return Optional.ofNullable(parentCardExcludedRelations.get(metaClass))
                .orElse(Collections.emptyList());
    }

    public List<String> getParentCardIncludedRelations(String metaClass) {
        return Optional.ofNullable(parentCardIncludedRelations.get(metaClass))
                .orElse(Collections.emptyList());
    }

    public List<String> getChildrenCardExcludedRelations(String metaClass) {
        return Optional.ofNullable(childrenCardExcludedRelations.get(metaClass))
                .orElse(Collections.emptyList());
    }

    public List<String> getChildrenCardIncludedRelations(String metaClass) {
        return Optional.ofNullable(childrenCardIncludedRelations.get(metaClass))
                .orElse(Collections.emptyList());
    }
}

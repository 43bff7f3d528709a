/* Stand-in for the framework (fts core tier): the indexing description of an entity, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.chile.core.model.MetaClass;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What the full-text index keeps of an entity: its own properties (text), its link properties (references
 * whose ids are stored so a hit on the referenced entity finds this one), the searchableIf script (whether
 * an instance is indexed) and the searchables script (the entities to reindex when this one changes).
 */
public class EntityDescr {

    protected final MetaClass metaClass;
    protected final Set<String> propertyNames = new LinkedHashSet<>();
    protected final Set<String> linkProperties = new LinkedHashSet<>();
    protected final String searchableIfScript;
    protected final String searchablesScript;
    protected final boolean show;

    public EntityDescr(MetaClass metaClass, String searchableIfScript, String searchablesScript, boolean show) {
        this.metaClass = metaClass;
        this.searchableIfScript = searchableIfScript;
        this.searchablesScript = searchablesScript;
        this.show = show;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public Set<String> getPropertyNames() {
        return propertyNames;
    }

    public Set<String> getLinkProperties() {
        return linkProperties;
    }

    public String getSearchableIfScript() {
        return searchableIfScript;
    }

    public String getSearchablesScript() {
        return searchablesScript;
    }

    public boolean isShow() {
        return show;
    }

    public void addProperty(String name) {
        propertyNames.add(name);
    }

    public void addLinkProperty(String name) {
        linkProperties.add(name);
    }
}

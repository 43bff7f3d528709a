/* Stand-in for the framework (fts), written from the project's callers; not the maker's code. */
package com.telsaria.fts.global;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** An entity found by full-text search, with its caption and its hits. */
public class SearchResultEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object entityId;
    private final String entityName;
    private final List<HitInfo> hitInfos = new ArrayList<>();
    private String caption;

    public SearchResultEntry(Object entityId, String entityName) {
        this.entityId = entityId;
        this.entityName = entityName;
    }

    public Object getEntityId() {
        return entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    /** The found instance's name, shown for it in the results. */
    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public List<HitInfo> getHitInfos() {
        return hitInfos;
    }

    public EntityInfo getEntityInfo() {
        return new EntityInfo(entityName, entityId);
    }

    public void setHitInfos(List<HitInfo> hitInfos) {
        this.hitInfos.clear();
        if (hitInfos != null) {
            this.hitInfos.addAll(hitInfos);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SearchResultEntry && java.util.Objects.equals(entityId, ((SearchResultEntry) o).entityId)
                && java.util.Objects.equals(entityName, ((SearchResultEntry) o).entityName);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(entityId, entityName);
    }
}

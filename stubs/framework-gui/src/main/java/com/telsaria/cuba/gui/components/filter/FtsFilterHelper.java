/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter;

import java.util.Map;
import java.util.UUID;

/** Full-text search for the generic filter: the ids found are stored under a query key the filter's condition joins. */
public interface FtsFilterHelper {

    String NAME = "cuba_FtsFilterHelper";

    boolean isEntityIndexed(String entityName);

    FtsSearchResult search(String searchTerm, String entityName);

    /** The where clause of the FTS condition: the entity's id among the ids stored under the query key parameter. */
    String createFtsWhereClause(String entityName);

    class FtsSearchResult {
        protected int queryKey;
        protected Map<UUID, String> hitInfos;

        public int getQueryKey() {
            return queryKey;
        }

        public void setQueryKey(int queryKey) {
            this.queryKey = queryKey;
        }

        public Map<UUID, String> getHitInfos() {
            return hitInfos;
        }

        public void setHitInfos(Map<UUID, String> hitInfos) {
            this.hitInfos = hitInfos;
        }
    }
}

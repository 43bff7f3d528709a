/*
 * Contract for beans that match a search folder to one entity and supply the query and named
 * parameters used to load that entity's cards.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import com.telsaria.cuba.core.entity.AbstractSearchFolder;

import java.util.Map;

public interface FolderCardsLoader {

    boolean isApplicable(AbstractSearchFolder folder);

    LoaderQueryData getLoaderQueryData();

    String getBaseEntityName();

    /**
     * Result holder that implementations in this package fill directly. Either field may come back
     * null: params when the base query is used unchanged, and both when nothing qualifies.
     */
    class LoaderQueryData {
        String queryString;
        Map<String, Object> params;

        public String getQueryString() {
            return queryString;
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }
}

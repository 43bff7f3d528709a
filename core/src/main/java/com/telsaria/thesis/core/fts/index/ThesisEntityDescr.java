/*
 * Entity descriptor with three extra settings read by ThesisFtsConfigLoader: whether to store
 * links, whether to disable the searchableIf script during reindexing, and parsed filter clauses
 * for the reindex query.
 */
package com.telsaria.thesis.core.fts.index;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.fts.core.sys.EntityDescr;
import com.telsaria.thesis.core.app.mobile.rest.app.appfolder.filter.FilterConditionsParser;

public class ThesisEntityDescr extends EntityDescr {
    /**
     * Set for every descriptor the loader creates; false when the storeLinks attribute is absent.
     */
    protected boolean storeLinks;
    protected boolean disableSearchableIfScriptOnReindex;

    /**
     * Null unless the entity element contains a reindexQueryFilter.
     */
    protected FilterConditionsParser.QueryClauses reindexQueryClauses;

    public ThesisEntityDescr(MetaClass metaClass, String searchableIfScript, String searchablesScript, boolean show) {
        super(metaClass, searchableIfScript, searchablesScript, show);
    }

    public boolean getStoreLinks() {
        return storeLinks;
    }

    public void setStoreLinks(boolean storeLinks) {
        this.storeLinks = storeLinks;
    }

    public FilterConditionsParser.QueryClauses getReindexQueryClauses() {
        return reindexQueryClauses;
    }

    public void setReindexQueryClauses(FilterConditionsParser.QueryClauses reindexQueryClauses) {
        this.reindexQueryClauses = reindexQueryClauses;
    }

    public boolean isDisableSearchableIfScriptOnReindex() {
        return disableSearchableIfScriptOnReindex;
    }

    public void setDisableSearchableIfScriptOnReindex(boolean disableSearchableIfScriptOnReindex) {
        this.disableSearchableIfScriptOnReindex = disableSearchableIfScriptOnReindex;
    }
}

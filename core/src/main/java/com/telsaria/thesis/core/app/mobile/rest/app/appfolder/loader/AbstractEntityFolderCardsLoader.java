/*
 * Decides whether a search folder belongs to one entity type, and builds the query and parameters
 * that list that entity's cards for the mobile client. Subclasses supply the entity name and a
 * base query. getBaseEntityName resolves the name through metadata, and isApplicable and
 * getLoaderQueryData both match or look up by that resolved name. When the base entity's card
 * metadata cannot be unloaded, the query is narrowed to descendant types whose metadata can.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.entity.AbstractSearchFolder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.QueryTransformer;
import com.telsaria.cuba.core.global.QueryTransformerFactory;
import com.telsaria.cuba.security.entity.SearchFolder;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientMetadataService;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractEntityFolderCardsLoader implements FolderCardsLoader {

    @Override
    public boolean isApplicable(AbstractSearchFolder folder) {
        String baseEntityName = getBaseEntityName();
        // A SearchFolder with a non-blank entity type is matched by exact name. Otherwise the
        // filter component id only has to contain the name as a substring, so any id containing
        // df$Doc matches the df$Doc loader.
        if (folder instanceof SearchFolder && StringUtils.isNotBlank(((SearchFolder) folder).getEntityType())) {
            return ((SearchFolder) folder).getEntityType().equals(baseEntityName);
        }
        String filterComponentId = folder.getFilterComponentId();
        return StringUtils.isNotBlank(filterComponentId) && filterComponentId.contains(baseEntityName);
    }

    @Override
    public FolderCardsLoader.LoaderQueryData getLoaderQueryData() {
        LoaderQueryData queryData = new LoaderQueryData();
        Metadata metadata = AppBeans.get(Metadata.class);
        MobileClientMetadataService mobileClientMetadataService = AppBeans.get(MobileClientMetadataService.class);
        MetaClass loaderEntityMetaClass = metadata.getClass(getBaseEntityName());
        String baseQuery = getQuery();
        // If the base class itself can be unloaded, the base query is used unchanged and params
        // stays null.
        if (mobileClientMetadataService.isCardMetadataAvailableToUnload(loaderEntityMetaClass)) {
            queryData.queryString = baseQuery;
        } else {
            // restrict the query to descendants whose card metadata can be unloaded
            List<Class> availableDescendants = new ArrayList<>();
            for (MetaClass descendant : loaderEntityMetaClass.getDescendants()) {
                if (mobileClientMetadataService.isCardMetadataAvailableToUnload(descendant)) {
                    // Each qualifying descendant is stored as its effective class, so the type()
                    // comparison is bound to the class actually in use when the entity is
                    // extended.
                    availableDescendants.add(metadata.getExtendedEntities().getEffectiveClass(descendant));
                }
            }
            // If no descendant qualifies, queryString and params both stay null and the holder is
            // returned empty.
            if (!availableDescendants.isEmpty()) {
                List<String> whereClauses = new ArrayList<>();
                queryData.params = new HashMap<>();
                // Parameter names are numbered from 1. With two qualifying descendants, the
                // clauses are type({E}) = :type1 and type({E}) = :type2, joined by or, and type1
                // and type2 are bound to their classes.
                for (int i = 1; i <= availableDescendants.size(); i++) {
                    String paramName = "type" + i;
                    whereClauses.add("type({E}) = :" + paramName);
                    queryData.params.put(paramName, availableDescendants.get(i - 1));
                }
                QueryTransformer queryTransformer = QueryTransformerFactory.createTransformer(baseQuery);
                queryTransformer.addWhere(StringUtils.join(whereClauses, " or "));
                queryData.queryString = queryTransformer.getResult();
            }
        }
        return queryData;
    }

    @Override
    public String getBaseEntityName() {
        String entityName = getApplicableEntityName();
        // A null or blank name is returned as is, before any metadata lookup.
        if (StringUtils.isBlank(entityName)) {
            return entityName;
        }
        Metadata metadata = AppBeans.get(Metadata.class);
        MetaClass metaClass = metadata.getClass(entityName);
        // A name that metadata does not know is returned as given. A known one is replaced by the
        // name of the class that getCurrentOrOriginal returns for it.
        return metaClass == null ? entityName : ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass).getName();
    }

    /**
     * Raw entity name this loader serves, before getBaseEntityName resolves it.
     */
    protected abstract String getApplicableEntityName();

    /**
     * Base JPQL query over that entity. The descendant filter may later extend its where part.
     */
    protected abstract String getQuery();
}

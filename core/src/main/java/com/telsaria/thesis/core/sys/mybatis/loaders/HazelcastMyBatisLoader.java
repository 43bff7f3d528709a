package com.telsaria.thesis.core.sys.mybatis.loaders;

import com.google.common.collect.Lists;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.cache.ObjectsCache;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.hazelcast.Loader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;

/**
 * Loads cache entities through a named MyBatis statement, either all at once or for the ids of
 * given entities, split into batches.
 */
public class HazelcastMyBatisLoader implements Loader {
    protected static final Log log = LogFactory.getLog(ObjectsCache.class);

    protected String mapperName;
    protected Persistence persistence;
    protected DbTypeConverter converter;
    protected int paramsCounts;

    @Inject
    protected SqlSession sqlSession;

    /**
     * Converter and parameter limit are read once here, so they reflect the persistence setup at
     * injection time.
     */
    @Inject
    public void setPersistence(Persistence persistence) {
        this.persistence = persistence;
        converter = persistence.getDbTypeConverter();
        paramsCounts = ThesisDbmsHelper.getMaxQueryParameters();
    }

    @Override
    public List<? extends Entity> load() {
        Transaction tx = persistence.createTransaction();
        try {
            Map<String, Object> params = new HashMap<>();
            // The mapper receives the converter under this key in both load paths.
            params.put("converter", converter);

            List<? extends Entity> items = selectItems(params);
            tx.commit();
            return items;
        } finally {
            tx.end();
        }
    }

    @Override
    public List<? extends Entity> load(List<? extends Entity> updateItems) {
        // Null or empty input returns a new empty list without opening a transaction.
        if (CollectionUtils.isEmpty(updateItems)) {
            return Lists.newArrayList();
        }

        // split the ids into batches that fit the query parameter limit
        int paramsCountsSubList = getMaxParamsCountForSelect();
        // Always one more batch than full batches; with a limit of 1000 and 2500 items this gives
        // 3 lists (1000, 1000, 500). When the size is an exact multiple, the last list stays empty
        // and is still queried.
        int subListCount = updateItems.size() / paramsCountsSubList + 1;
        List<List<Object>> idsList = new ArrayList<>(subListCount);
        for (int i = 0; i < subListCount - 1; i++) {
            idsList.add(new ArrayList(paramsCountsSubList));
        }
        idsList.add(new ArrayList(updateItems.size() % paramsCountsSubList));

        int numberItem = 0;
        for (Entity entity : updateItems) {
            // Integer division keeps items in order; with a limit of 1000, item 1500 goes to list
            // 1.
            int numberSubList = numberItem / paramsCountsSubList;
            idsList.get(numberSubList).add(entity.getId());
            numberItem++;
        }

        Transaction tx = persistence.createTransaction();
        try {
            List<Entity> loadedEntities = new ArrayList<>();
            for (List<Object> ids : idsList) {
                Map<String, Object> selectItemsParams = new HashMap<>(2);
                selectItemsParams.put("list", ids);
                selectItemsParams.put("converter", converter);
                loadedEntities.addAll(selectItems(selectItemsParams));
            }

            tx.commit();
            return loadedEntities;
        } finally {
            tx.end();
        }
    }

    /**
     * This statement gets half the limit, e.g. 500 of 1000, since each batch may use about two
     * parameters per id.
     */
    protected int getMaxParamsCountForSelect() {
        return "selectNewCards".equals(mapperName) ? paramsCounts / 2 : paramsCounts;
    }

    @Override
    public String getMapperName() {
        return mapperName;
    }

    @Override
    public void setMapperName(String mapperName) {
        this.mapperName = mapperName;
    }

    /**
     * Each call runs in its own transaction, nested inside the caller's.
     */
    protected List<? extends Entity> selectItems(Map<String, Object> params) {
        Transaction tx = persistence.createTransaction();
        try {
            List result = sqlSession.selectList(mapperName, params);
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }
}

/*
 * Loads and refreshes the items of an ObjectsCache through one MyBatis statement named by
 * mapperName, inside a persistence transaction. loadData runs the statement once with only the DB
 * type converter as a parameter. updateData removes the given items from the cached set and
 * reloads them by id, in batches no larger than the DBMS parameter limit. setPersistence must run
 * before either method, because it also sets the converter and that limit.
 */
package com.telsaria.thesis.core.appfolders;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.cache.CacheException;
import com.telsaria.cuba.core.app.cache.CacheLoader;
import com.telsaria.cuba.core.app.cache.CacheSet;
import com.telsaria.cuba.core.app.cache.ObjectsCache;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.persistence.DbTypeConverter;
import com.telsaria.thesis.core.app.dbms.ThesisDbmsHelper;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.ibatis.session.SqlSession;

public class MyBatisCacheLoader implements CacheLoader {
    /**
     * MyBatis statement id passed to selectList; it is also compared with "selectNewCards" to
     * halve the batch size.
     */
    protected String mapperName;

    protected Persistence persistence;
    @Inject
    protected SqlSession sqlSession;
    @Inject
    protected Metadata metadata;
    protected DbTypeConverter converter;
    /**
     * Logs under the ObjectsCache category rather than this class.
     */
    protected static final Log log = LogFactory.getLog(ObjectsCache.class);

    //максимальное количество параметров в запросе для СУБД. Если параметров больше, запрос разбивается на
    // несколько подзапросов.
    protected int paramsCounts;

    /**
     * Also sets converter and paramsCounts, which stay null and 0 until this runs.
     */
    @Inject
    public void setPersistence(Persistence persistence) {
        this.persistence = persistence;
        converter = persistence.getDbTypeConverter();
        paramsCounts = ThesisDbmsHelper.getMaxQueryParameters();
    }

    @Override
    public CacheSet loadData(ObjectsCache cache) throws CacheException {
        Transaction tx = persistence.createTransaction();
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("converter", converter);
            List cards = selectItems(params);
            CacheSet cacheSet = new CacheSet(cards);
            tx.commit();
            return cacheSet;
        } catch (Exception e) {
            throw new CacheException(e);
        } finally {
            tx.end();
        }
    }

    @Override
    public void updateData(CacheSet cacheSet, Map<String, Object> params) throws CacheException {
        Collection<Object> cacheItems = cacheSet.getItems();

        List updateItems = (List) params.get("items");
        // Null or empty items only log at debug level and open no transaction.
        if (updateItems != null && updateItems.size() > 0) {
            Transaction tx = persistence.createTransaction();
            try {
                int paramsCountsSubList = getMaxParamsCountForSelect();
                // Example: 1200 items with a limit of 500 give 1200/500 + 1 = 3 sub-lists, two of
                // 500 and a last one of 200; with exactly 1000 items, the third sub-list stays
                // empty.
                int subListCount = updateItems.size()/paramsCountsSubList + 1; //определяем количество под списков
                List<List<Object>> idsList = new ArrayList<>(subListCount);
                for (int i = 0; i < subListCount - 1; i++) {
                    idsList.add(new ArrayList(paramsCountsSubList));
                }
                //последний подсписок для остатка
                idsList.add(new ArrayList(updateItems.size() % paramsCountsSubList));

                //заодно соберем номера ИД
                int numberItem = 0;
                Object item;
                int numberSubList;
                for (Object o : updateItems) {
                    // Integer division routes items in order: with a limit of 500, items 0-499 go
                    // to sub-list 0 and items 500-999 to sub-list 1.
                    numberSubList = numberItem/paramsCountsSubList;

                    item = o;
                    //обычная Card заменяется на TsCard с тем же ид
                    if (Card.class.getName().equals(o.getClass().getName())) {
                        Card oldCard = (Card) o;
                        item = metadata.create(TsCard.class);
                        ((Card) item).setId(oldCard.getId());
                    }
                    //удаляем закешированный итем
                    cacheItems.remove(item);
                    idsList.get(numberSubList).add(((Entity) item).getId());
                    numberItem++;
                }

                //Загрузка элементов
                for (List<Object> ids : idsList) {
                    for (int i = 0, idsSize = ids.size(); i < idsSize; i++) {
                        // Ids are converted to their SQL form in place before the batch is sent.
                        ids.set(i, converter.getSqlObject(ids.get(i)));
                    }
                    Map<String, Object> selectParams = new HashMap<>(2);
                    selectParams.put("list", ids);
                    selectParams.put("converter", converter);
                    // Reloaded rows are added back, so updated ids get fresh copies; an id with no
                    // matching row stays removed from the cache.
                    cacheItems.addAll(selectItems(selectParams));
                }

                tx.commit();
            } catch (Exception e) {
                throw new CacheException(e);
            } finally {
                tx.end();
            }
        } else {
            log.debug("Nothing to update");
        }
    }

    /**
     * Example: a limit of 1000 gives 500 for selectNewCards and 1000 for any other statement.
     */
    protected int getMaxParamsCountForSelect() {
        //для selectNewCards допускается вдвое меньше элементов в одном запросе
        return "selectNewCards".equals(mapperName) ? paramsCounts/2 : paramsCounts;
    }

    protected List selectItems(Map<String, Object> params) {
        return sqlSession.selectList(mapperName, params);
    }

    /**
     * Trimmed so the name matches the statement id and the selectNewCards check; a null name
     * throws NullPointerException.
     */
    public void setMapperName(String mapperName) {
        this.mapperName = mapperName.trim();
    }
}

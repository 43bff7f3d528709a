package com.telsaria.thesis.core.app;

import com.telsaria.fts.app.FtsService;
import com.telsaria.thesis.core.entity.filter.RangeSearchResult;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.List;

/**
 * Класс-сервис.
 *
 * Расширяет сервис {@link FtsService} возможностью производить "облечения" поиска.
 * Признак того, что поиск производится облегченно устанавливается переданным типом результата - {@link ThesisFtsFilterResult}
 *
 * @see ThesisFtsFilterResult
 */
public interface ThesisFtsService extends FtsService {

    /**
     * The startsWith list restricts the light search. The result type marks the search as
     * lightweight.
     */
    ThesisFtsFilterResult lightSearch(String query, List<String> startsWith);

    /**
     * Returns one page or range of results, limited to the given entity names.
     */
    RangeSearchResult pagedSearch(String query, List<String> entities);
}

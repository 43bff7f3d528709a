/*
 * Builds ascending lists of years for year selection fields and fills LookupField options from
 * them. The default list runs from the configured minimum year to two years past the current year
 * and is cached per current year. Every range is checked against fixed bounds, with localized
 * messages in the exceptions.
 */
package com.telsaria.thesis.web.app;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.thesis.web.config.TezisWebConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(NomenclatureYearTools.NAME)
public class NomenclatureYearTools {
    
    public static final String NAME = "thesis_NomenclatureYearTools";
    public static final int LOWER_YEAR_BOUND = 0;
    public static final int UPPER_YEAR_BOUND = 9999;

    /**
     * Static, so one cache is shared by all instances; the minimum year is read only when a year
     * is first computed.
     */
    protected static Map<Integer, List<Integer>> optionsCache = new ConcurrentHashMap<>();

    @Inject
    protected TimeSource timeSource;
    
    @Inject
    protected Messages messages;
    
    @Inject
    protected Configuration configuration;

    public List<Integer> getYears() {
        int currentYear = getCurrentYear();
        
        // Each call returns the same cached list instance for a given year, so callers must not
        // modify it; a failed computation stores nothing.
        return optionsCache.computeIfAbsent(currentYear, y -> getYears(getMinYear(), y + 2));
    }
    
    public List<Integer> getYears(int first) {
        // Throws when first is later than two years past the current year.
        return getYears(first, getCurrentYear() + 2);
    }
    
    public List<Integer> getYears(int first, int last) {
        ensureYearBounds(first, last);
        
        // Bounds were checked first, so size is between 1 and 10000; for example 10 to 12 gives 3
        // entries: 10, 11, 12.
        final int size = last - first + 1;
        List<Integer> years = new ArrayList<>(size);
        
        for (int i = 0; i < size; i++) {
            years.add(first + i);
        }
        
        return years;
    }
    
    public int getCurrentYear() {
        return timeSource.now().getYear();
    }
    
    public int getMinYear() {
        return configuration.getConfig(TezisWebConfig.class).getNomenclatureMinYear();
    }
    
    public void initYearLookupField(LookupField<Integer> lookupField) {
        lookupField.setOptionsList(getYears());
        lookupField.setOptionCaptionProvider(Object::toString);
    }
    
    /**
     * Each bound is checked for range before their order, so an out-of-range year gets that
     * message first.
     */
    protected void ensureYearBounds(int first, int last) {
        ensureYearBound(first);
        ensureYearBound(last);

        if (last < first) {
            throw new IllegalArgumentException(
                    messages.formatMessage(NomenclatureYearTools.class, "nomenclatureYearTools.incorrectYearBoundsError",
                            first, last)
            );
        }
    }
    
    protected void ensureYearBound(int year) {
        if (year < LOWER_YEAR_BOUND || year > UPPER_YEAR_BOUND) {
            throw new IllegalArgumentException(
                    messages.formatMessage(NomenclatureYearTools.class, "nomenclatureYearTools.yearIsNotInBoundsError", 
                            year, LOWER_YEAR_BOUND, UPPER_YEAR_BOUND)
            );
        }
    }
}

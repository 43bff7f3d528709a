/*
 * Prunes a filter-selection combo box by removing each filter entity whose remove criteria say so.
 * For every item that is a FilterEntity, the injected container is asked for criteria keyed by the
 * component path and the filter's code, and the Groovy scripting service decides the case when a
 * script is present. Matches are collected first and removed afterwards.
 */
package com.telsaria.thesis.web.gui.components.filter.tools;

import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.cuba.web.toolkit.ui.CubaComboBox;

import groovy.lang.Binding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@ManagedBean
public class FilterTools {
    public static final String NAME = "thesis_filterTools";

    @Inject
    protected Scripting scripting;
    
    @Inject
    protected FilterRemoveCriteriasContainer filterRemoveCriteriasContainer;
    
    protected Log log = LogFactory.getLog(FilterTools.class);

    /**
     * An item with no criteria stays, criteria with a blank script remove the item
     * unconditionally, and otherwise the script's result decides, with true meaning remove.
     */
    public void doFilterOfListOfFilters(String componentPath, CubaComboBox filterSelect) {
        List<FilterEntity> filteredFilterEntities = new ArrayList<>();

        for (Object item : filterSelect.getItemIds()) {
            if (item instanceof FilterEntity) {
                FilterEntity filterEntity = (FilterEntity) item;

                FilterRemoveCriteriasContainer.FilterCriteria filterCriteria = filterRemoveCriteriasContainer.getRemoveCriteriaForFilter
                        (componentPath, filterEntity.getCode());

                if (filterCriteria != null) {
                    if (StringUtils.isBlank(filterCriteria.getCriteriaGroovyScript())) {
                        filteredFilterEntities.add(filterEntity);
                    } else {
                        boolean doFilter;

                        Map<String, Object> params = filterCriteria.getGroovyScriptParams();

                        if (null != params) {
                            // The script result is unboxed to boolean, so the script must yield a
                            // Boolean; when the criteria carry no params, an empty Binding is
                            // passed instead.
                            doFilter = (boolean) scripting.evaluateGroovy(filterCriteria.getCriteriaGroovyScript(), params);
                        } else {
                            doFilter = (boolean) scripting.evaluateGroovy(filterCriteria.getCriteriaGroovyScript(), new Binding());
                        }

                        if (doFilter) {
                            filteredFilterEntities.add(filterEntity);
                        }
                    }
                }
            }
        }

        // Removal runs after the scan so that the item-id collection is not changed while it is
        // being iterated.
        for (FilterEntity filteredFilterEntity : filteredFilterEntities) {
            filterSelect.removeItem(filteredFilterEntity);
        }
    }
}

/*
 * Keeps a two-level lookup from a filter component path and a filter code to a FilterCriteria that
 * tells when that filter should be removed. The map is built once in the post-construct hook, and
 * getRemoveCriteriaForFilter only reads it afterwards. All eight registered entries share one
 * criteria whose Groovy script returns the negation of the portal integration flag. A registered
 * code with no criteria yields the unconditional sentinel, and an unregistered pair yields null.
 */
package com.telsaria.thesis.web.gui.components.filter.tools;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
/**
 * Сборщик дополнительных условий фильтра
 */
public class FilterRemoveCriteriasContainer {

    public static final String NAME = "thesis_filterRemoveCriteriasContainer";

    /**
     * Outer key is a component path such as "[df$DocIncome.browse].genericFilter"; inner key is a
     * filter code. The map stays null until fillCriterias runs.
     */
    protected Map<String, HashMap<String, FilterCriteria>> filterCriterias;

    /**
     * Runs once after the bean is created and replaces the whole map, so
     * getRemoveCriteriaForFilter must not be called before this.
     */
    @PostConstruct
    public void fillCriterias() {
        filterCriterias = new HashMap<>();
        fillCriteriasForPortalIntegrationDependsFilters(filterCriterias);
    }

    /**
     * Being protected, this can be overridden or extended to register more paths; it fills the map
     * passed in rather than the field directly.
     */
    protected void fillCriteriasForPortalIntegrationDependsFilters(Map<String, HashMap<String, FilterCriteria>> filterCriterias) {
        // Общее условие для всех фильтров
        HashMap<String, FilterCriteria> simpleDocBrowseGenericFilterContextFilters = new HashMap<>();
        HashMap<String, FilterCriteria> docIncomeBrowseGenericFilterContextFilters = new HashMap<>();
        HashMap<String, FilterCriteria> docOutcomeBrowseGenericFilterContextFilters = new HashMap<>();
        HashMap<String, FilterCriteria> docInternalBrowseGenericFilterContextFilters = new HashMap<>();
        // A single instance is shared by all eight entries and has no script parameters, so
        // changing it affects every registered filter.
        FilterCriteria portalFilterRemoveCriteria = new FilterCriteria(getPortalFilterRemoveCriteriaScript(), null);
        // [df$SimpleDoc.browse].genericFilter   [df$DocIncome.browse].genericFilter
        // [df$DocOutcome.browse].genericFilter  [df$DocInternal.browse].genericFilter
        //  SimpleDoc.SysFilter.FromPortal,
        //  SimpleDoc.SysFilter.OnPortalPublished
        //  Doc.SysFilter.FromPortal
        //  Doc.SysFilter.OnPortalPublished
        simpleDocBrowseGenericFilterContextFilters.put("SimpleDoc.SysFilter.OnPortalPublished", portalFilterRemoveCriteria);
        // The SimpleDoc browser uses "SimpleDoc."-prefixed codes, while the three Doc browsers use
        // "Doc."-prefixed ones.
        simpleDocBrowseGenericFilterContextFilters.put("SimpleDoc.SysFilter.FromPortal", portalFilterRemoveCriteria);

        docIncomeBrowseGenericFilterContextFilters.put("Doc.SysFilter.OnPortalPublished", portalFilterRemoveCriteria);
        docIncomeBrowseGenericFilterContextFilters.put("Doc.SysFilter.FromPortal", portalFilterRemoveCriteria);
        docOutcomeBrowseGenericFilterContextFilters.put("Doc.SysFilter.OnPortalPublished", portalFilterRemoveCriteria);
        docOutcomeBrowseGenericFilterContextFilters.put("Doc.SysFilter.FromPortal", portalFilterRemoveCriteria);
        docInternalBrowseGenericFilterContextFilters.put("Doc.SysFilter.OnPortalPublished", portalFilterRemoveCriteria);
        docInternalBrowseGenericFilterContextFilters.put("Doc.SysFilter.FromPortal", portalFilterRemoveCriteria);

        // These keys must match exactly the filterComponentPath that callers pass to
        // getRemoveCriteriaForFilter.
        filterCriterias.put("[df$SimpleDoc.browse].genericFilter", simpleDocBrowseGenericFilterContextFilters);
        filterCriterias.put("[df$DocIncome.browse].genericFilter", docIncomeBrowseGenericFilterContextFilters);
        filterCriterias.put("[df$DocOutcome.browse].genericFilter", docOutcomeBrowseGenericFilterContextFilters);
        filterCriterias.put("[df$DocInternal.browse].genericFilter", docInternalBrowseGenericFilterContextFilters);
    }

    /**
     * The script looks up PortalIntegrationService through AppBeans and returns true exactly when
     * integration is not enabled.
     */
    protected String getPortalFilterRemoveCriteriaScript() {
        return "import com.telsaria.cuba.core.global.AppBeans;\n" +
               "import com.telsaria.thesis.core.app.PortalIntegrationService;\n" +
               "PortalIntegrationService portalIntegrationService = AppBeans.get(PortalIntegrationService.NAME);\n" +
               "return !portalIntegrationService.getIntegrationEnabled();";
    }

    /**
     * Получает критерий исключения для фильтра.
     * @param filterComponentPath
     * @param filterCode
     * @return критерий для фильтра или null, если для фильтра не задан критерий
     * @see FilterCriteria
     */
    public FilterCriteria getRemoveCriteriaForFilter(String filterComponentPath, String filterCode) {
        HashMap<String, FilterCriteria> simpleDocGenericFilterContextFilters = filterCriterias.get(filterComponentPath);
        // containsKey is checked rather than a null get, so a code mapped to null counts as
        // registered.
        if (null != simpleDocGenericFilterContextFilters && simpleDocGenericFilterContextFilters.containsKey(filterCode)) {
            FilterCriteria filteredFilterAndFilterCriteria = simpleDocGenericFilterContextFilters.get(filterCode);
            if (null == filteredFilterAndFilterCriteria) {
                // A registered code with a null value becomes the sentinel with no script, so it
                // stays distinct from the null that means "not registered".
                return FilterCriteria.DO_FILTER_UNCONDITIONAL;
            }

            return filteredFilterAndFilterCriteria;
        }

        // Reached when the path is unknown or the code is not registered under it.
        return null;
    }

    /**
     * Holds the Groovy script text and its parameters; both may be null.
     */
    static class FilterCriteria {
        /**
         * Shared sentinel with a null script and null params, returned for codes registered
         * without a criteria.
         */
        public static final FilterCriteria DO_FILTER_UNCONDITIONAL = new FilterCriteria(null, null);

        private String criteriaGroovyScript;
        private Map<String, Object> groovyScriptParams;

        FilterCriteria(String criteriaGroovyScript, Map<String, Object> groovyScriptParams) {
            this.criteriaGroovyScript = criteriaGroovyScript;
            this.groovyScriptParams = groovyScriptParams;
        }

        public String getCriteriaGroovyScript() {
            return criteriaGroovyScript;
        }

        public Map<String, Object> getGroovyScriptParams() {
            return groovyScriptParams;
        }
    }
}

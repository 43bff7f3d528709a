/*
 * After the standard filter editor setup, makes the filter name optional when the edited filter's
 * code contains "SysFilter".
 */
package com.telsaria.thesis.gui.components.filter;

import com.telsaria.cuba.gui.components.filter.edit.FilterEditor;
import com.telsaria.cuba.security.entity.FilterEntity;

import java.util.Map;

public class ThesisFilterEditor extends FilterEditor {

    public static final String SYS_FILTER = "SysFilter";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // params must hold a FilterEntity under "filterEntity"; without one, the getCode call
        // below fails.
        FilterEntity filterEntity = (FilterEntity) params.get("filterEntity");

        if (filterEntity.getCode() != null
                && !"".equals(filterEntity.getCode())
                && filterEntity.getCode().contains(SYS_FILTER)) {
            filterName.setRequired(false);
        }
    }
}

/*
 * Filter editor that makes the filter name optional for system filters.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.gui.components.filter.edit.FilterEditor;
import com.telsaria.cuba.security.entity.FilterEntity;

import java.util.Map;

public class ThesisFilterEditor extends FilterEditor {

    public static final String SYS_FILTER = "SysFilter";

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // params must hold a FilterEntity under filterEntity; a code containing SysFilter makes
        // the name optional, and a null or empty code keeps it required.
        FilterEntity filterEntity = (FilterEntity) params.get("filterEntity");
        if ((filterEntity.getCode() != null) && !"".equals(filterEntity.getCode())) {
            if (filterEntity.getCode().contains(SYS_FILTER)) {
                filterName.setRequired(false);
            }
        }
    }
}

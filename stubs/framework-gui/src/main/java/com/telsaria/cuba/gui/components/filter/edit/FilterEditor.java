/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.components.filter.edit;

import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.security.entity.FilterEntity;

import java.util.Map;

import javax.inject.Inject;

/**
 * The editor of a saved filter ({@link FilterEntity}, passed as the "filterEntity" parameter): its name, required
 * unless the caller frees it; commit writes it into the filter and closes with "commit".
 */
public class FilterEditor extends AbstractWindow {

    @Inject
    protected TextField<String> filterName;

    protected FilterEntity filterEntity;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        filterEntity = (FilterEntity) params.get("filterEntity");
        if (filterEntity != null && filterName != null) {
            filterName.setValue(filterEntity.getName());
            filterName.setRequired(true);
        }
    }

    public void commit() {
        if (validateAll()) {
            filterEntity.setName(filterName.getValue());
            close("commit");
        }
    }
}

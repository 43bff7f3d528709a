/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.dynamicattributes;

import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.gui.components.PickerField;

/** Sets up the fields of dynamic attributes. */
public class DynamicAttributesGuiTools {

    public static final String NAME = "cuba_DynamicAttributesGuiTools";

    /** An entity-valued attribute's picker: it picks from the lookup screen and can be cleared. */
    public void initEntityPickerField(PickerField pickerField, CategoryAttribute categoryAttribute) {
        pickerField.addLookupAction();
        pickerField.addClearAction();
    }

    /** The options of a dynamic attribute's lookup: the entities of the class, narrowed by the join and where clauses. */
    public com.telsaria.cuba.gui.data.CollectionDatasource createOptionsDatasourceForLookup(
            com.telsaria.chile.core.model.MetaClass metaClass, String joinClause, String whereClause) {
        com.telsaria.cuba.gui.data.CollectionDatasource datasource = com.telsaria.cuba.gui.data.DsBuilder.create()
                .setMetaClass(metaClass)
                .setViewName(com.telsaria.cuba.core.global.View.MINIMAL)
                .buildCollectionDatasource();
        StringBuilder query = new StringBuilder("select e from ").append(metaClass.getName()).append(" e");
        if (joinClause != null && !joinClause.trim().isEmpty()) {
            query.append(" ").append(joinClause.trim());
        }
        if (whereClause != null && !whereClause.trim().isEmpty()) {
            query.append(" where ").append(whereClause.trim());
        }
        datasource.setQuery(query.toString());
        return datasource;
    }
}

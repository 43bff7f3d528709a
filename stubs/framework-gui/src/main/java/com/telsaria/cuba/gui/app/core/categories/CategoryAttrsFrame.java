/* Stand-in for the framework's GUI tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.app.core.categories;

import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

/**
 * The attributes of a category (categoryAttrsTable over categoryAttrsDs, the category in categoryDs):
 * "create" opens the attribute editor for a new attribute of the category, "edit" and "remove" the selected.
 */
public class CategoryAttrsFrame extends AbstractFrame {

    @Inject
    protected Table<CategoryAttribute> categoryAttrsTable;

    @Inject
    protected CollectionDatasource<CategoryAttribute, UUID> categoryAttrsDs;

    @Inject
    protected Datasource<Category> categoryDs;

    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        categoryAttrsTable.addAction(new CategoryAttributeCreateAction());
        categoryAttrsTable.addAction(new EditAction(categoryAttrsTable, WindowManager.OpenType.DIALOG));
        categoryAttrsTable.addAction(new RemoveAction(categoryAttrsTable, false));
    }

    /** Opens the attribute editor for a new attribute of the edited category, added to the table when committed. */
    protected class CategoryAttributeCreateAction extends AbstractAction {

        public CategoryAttributeCreateAction() {
            super("create");
            setCaption(com.telsaria.cuba.core.global.AppBeans.<com.telsaria.cuba.core.global.Messages>get(
                    com.telsaria.cuba.core.global.Messages.NAME).getMainMessage("actions.Create"));
            setPrimary(true);
        }

        @Override
        public void actionPerform(Component component) {
            CategoryAttribute attribute = metadata.create(CategoryAttribute.class);
            Category category = categoryDs.getItem();
            attribute.setCategory(category);
            attribute.setOrderNo(categoryAttrsDs.size() + 1);
            openEditor("sys$CategoryAttribute.edit", attribute, WindowManager.OpenType.DIALOG, categoryAttrsDs);
        }
    }
}

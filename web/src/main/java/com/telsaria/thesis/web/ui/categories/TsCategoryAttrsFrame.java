/*
 * Customises the frame that lists a category's attributes. The stock remove action is replaced by
 * one whose confirmation text reports how many cards use the selected attribute. After any commit
 * that includes a CategoryAttribute, the server's dynamic attributes cache is reloaded and then
 * the client copy of that cache is refreshed.
 */
package com.telsaria.thesis.web.ui.categories;

import com.telsaria.cuba.client.sys.cache.ClientCacheManager;
import com.telsaria.cuba.core.app.dynamicattributes.DynamicAttributesCacheService;
import com.telsaria.cuba.core.entity.CategoryAttribute;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.gui.app.core.categories.CategoryAttrsFrame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.thesis.core.app.RuntimePropertiesService;

import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

public class TsCategoryAttrsFrame extends CategoryAttrsFrame {

    @Inject
    protected RuntimePropertiesService runtimePropertiesService;

    @Inject
    protected DynamicAttributesCacheService dynamicAttributesCacheService;

    @Inject
    protected ClientCacheManager clientCacheManager;

    @Inject
    protected Table categoryAttrsTable;


    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The inherited remove action is dropped and replaced by RemoveAttrAction without
        // autocommit, so removals are saved with the frame's normal commit.
        categoryAttrsTable.removeAction("remove");
        categoryAttrsTable.addAction(new RemoveAttrAction(categoryAttrsTable, false));

        getDsContext().addListener(new DsContext.CommitListenerAdapter() {
            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                // One refresh is enough per commit however many attributes were saved, so the loop
                // returns at the first CategoryAttribute found.
                for (Entity entity : result) {
                    if (entity instanceof CategoryAttribute) {
                        refreshDynamicAttributesCache();
                        return;
                    }
                }
            }
        });
        ((CategoryAttributeCreateAction) categoryAttrsTable.getActionNN("create")).setPrimary(false);
    }

    /**
     * The server cache is reloaded before the named client cache is refreshed so the client picks
     * up the new attribute set.
     */
    protected void refreshDynamicAttributesCache() {
        dynamicAttributesCacheService.loadCache();
        clientCacheManager.refreshCached("cuba_DynamicAttributesCacheStrategy");
    }

    protected class RemoveAttrAction extends RemoveAction {

        public RemoveAttrAction(ListComponent owner, boolean autocommit) {
            super(owner, autocommit);
        }

        @Override
        public String getConfirmationMessage() {
            // Only the first selected attribute is counted, even when several rows are selected.
            Long count = runtimePropertiesService.getCountCardWithCategoryAttribute(
                    (CategoryAttribute) target.getSelected().iterator().next());
            // With a non-zero count the message shows how many cards hold the attribute; otherwise
            // the default confirmation text is used.
            if (count != 0) {
                return formatMessage("deleteAttributeConfirmation", count);
            } else {
                return super.getConfirmationMessage();
            }
        }
    }
}

/*
 * Lookup screen that shows project groups as a tree to pick from, leaving out a given group and
 * everything beneath it. init may fix the dialog size, then gathers the group passed as "group"
 * and all its descendants through the recursive getChildGroups. It hands that list to the
 * hierarchical datasource refresh under the key "groups". It then warns when nothing loaded,
 * expands the tree and preselects the first root item.
 */
package com.telsaria.thesis.web.ui.projectgroup;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Tree;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.thesis.core.entity.ProjectGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public class ProjectGroupLookup extends AbstractLookup {

    private static final Integer DIALOG_DEFAULT_WIDTH = 600;
    private static final Integer DIALOG_DEFAULT_HEIGHT = 380;

    @Inject
    protected HierarchicalDatasource<ProjectGroup, UUID> projectGroupDs;

    @Inject
    protected Tree projectGroups;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // BooleanUtils.isTrue returns false for a missing (null) flag, so the fixed 600 by 380
        // size applies only when the caller passes true.
        if (BooleanUtils.isTrue((Boolean) params.get("useDefaultDialogSizeParams"))) {
            getDialogOptions().setWidth(DIALOG_DEFAULT_WIDTH).setHeight(DIALOG_DEFAULT_HEIGHT);
        }

        // Stays empty when no group is passed, so the refresh then receives an empty exclusion
        // list.
        List<ProjectGroup> excludeGroups = new ArrayList<>();
        ProjectGroup parentGroup = (ProjectGroup) params.get("group");
        if (parentGroup != null) {
            excludeGroups.add(parentGroup);
            getChildGroups(parentGroup, excludeGroups);
        }

        Map<String, Object> groups = new HashMap<>();
        groups.put("groups", excludeGroups);

        projectGroupDs.refresh(groups);

        if (projectGroupDs.getItemIds().size() == 0) {
            showNotification(
                    getMessage("validTreeProjectGroups"),
                    Frame.NotificationType.HUMANIZED
            );
        }

        projectGroups.expandTree();

        // Root ids come from the refreshed datasource; when it holds nothing, nothing is selected.
        Collection<UUID> itemIds = projectGroupDs.getRootItemIds();
        if (!itemIds.isEmpty()) {
            projectGroups.setSelected(projectGroupDs.getItem(itemIds.iterator().next()));
        }
    }

    /**
     * Depth-first walk that loads the direct children of parent with one query per visited group
     * and appends them, so groups ends up holding every descendant.
     */
    private void getChildGroups(ProjectGroup parent, List<ProjectGroup> groups) {
        LoadContext<ProjectGroup> ctx = new LoadContext(ProjectGroup.class).setView("browse");
        ctx.setQueryString("select p from tm$ProjectGroup p where p.parentProjectGroup.id = :parent")
                .setParameter("parent", parent);
        List<ProjectGroup> projectGroups = getDsContext().getDataSupplier().loadList(ctx);
        groups.addAll(projectGroups);
        for (ProjectGroup group : projectGroups)
            getChildGroups(group, groups);
    }
}

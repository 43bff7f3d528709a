/*
 * Runs a project browser with three linked panes: a project-group tree, the projects of the
 * selected group, and optionally the task and document cards of the selected project. Selection
 * flows down through datasource listeners: a group change feeds the create actions' initial
 * values, a project change reloads the cards while "showCards" is checked, and the "showAll" and
 * "showCards" check boxes move split panels to hide or reveal panes. Groups and projects can be
 * moved between groups through a lookup dialog, and group removal turns the removed group's direct
 * children into root groups. The check box fields are assigned only in init, so settings can be
 * read or saved only after init has run.
 */
package com.telsaria.thesis.web.ui.projectgroup;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.SplitPanel;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.TreeTable;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.HierarchicalDatasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.ProjectGroup;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.ui.Label;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.BooleanUtils;

/**
 * Can open as a lookup: with an "isLookup" parameter of true the group action buttons are hidden.
 */
public class ProjectGroupBrowser extends AbstractLookup {

    @Inject
    private Table cardTable;
    @Inject
    protected TreeTable projectGroups;
    @Inject
    protected Table projectTable;
    @Inject
    private CollectionDatasource<Card, UUID> cardDs;
    @Inject
    protected CollectionDatasource<Project, UUID> projectDs;
    @Inject
    protected HierarchicalDatasource<ProjectGroup, UUID> projectGroupDs;
    @Named("projectGroups.edit")
    protected com.telsaria.cuba.gui.components.actions.EditAction editProjectGroupAction;
    @Named("projectGroups.create")
    protected CreateAction createProjectGroupAction;

    @Named("projectTable.edit")
    protected com.telsaria.cuba.gui.components.actions.EditAction editProjectAction;
    @Named("projectTable.create")
    protected CreateAction createProjectAction;

    @Inject
    protected UserSession userSession;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected Configuration configuration;

    protected SplitPanel splitProjectCard;
    protected SplitPanel splitGroupProject;
    protected CheckBox showCards;
    protected CheckBox showAll;

    @Inject
    protected Button projectCreate;
    @Inject
    protected Button projectGroupCreate;
    @Inject
    protected Button projectRemove;
    @Inject
    protected Button projectMoveToGroup;
    /**
     * Looked up by id in initProjectGroupTree rather than injected; setEnabledMoveButton depends
     * on that lookup having happened.
     */
    protected Button projectGroupsMoveToGroup;

    @Inject
    protected Button groupNameSearchButton;

    @Inject
    protected TextField groupName;

    @Inject
    protected LookupField<ProjectGroup> group;

    @Inject
    protected ButtonsPanel projectGroupsActions;

    /**
     * Set once in init from the "isLookup" parameter; a missing or false value leaves it false.
     */
    protected boolean isLookup = false;

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // A missing stored attribute converts to false, so both check boxes start unchecked on
        // first use.
        showAll.setValue(BooleanUtils.toBoolean(getSettings().get("showAll").attributeValue("value")));
        showCards.setValue(BooleanUtils.toBoolean(getSettings().get("showCards").attributeValue("value")));

        // The create-project button is shown only when at least one project group exists, since a
        // new project is placed in the selected group.
        projectCreateEnabledIfDatasourceNotEmpty((CollectionDatasource)getDsContext().get("projectGroupDs"));
    }

    @Override
    public void saveSettings() {
        final Settings settings = getSettings();
        if (settings != null) {
            // Stored as "true" or "false" strings so applySettings can convert them back.
            settings.get("showAll").addAttribute("value", showAll.getValue().toString());
            settings.get("showCards").addAttribute("value", showCards.getValue().toString());
        }
        super.saveSettings();
    }

    @Override
    public void init(Map<String, Object> params) {
        // The init steps below run in a fixed order: the group tree is loaded before the search
        // options are built from its items, and the check boxes are fetched before any settings
        // are applied.
        super.init(params);

        isLookup = BooleanUtils.isTrue((Boolean)params.get("isLookup"));
        if (isLookup) {
            projectGroupsActions.setVisible(false);
        }
        initProjectGroupTree();
        initProjectsTable(params);
        initCardsTable();
        initSearchAction();
        initVoiceControl();
    }

    protected void initVoiceControl() {
        // The spoken command for each create button is taken from the localized message of the
        // same key.
        VoiceCompanionsRepository.voiceCompanion(projectCreate).setComponentCommand(getMessage("projectCreate"));
        VoiceCompanionsRepository.voiceCompanion(projectGroupCreate).setComponentCommand(getMessage("projectGroupCreate"));
    }

    protected void initProjectGroupTree() {
        projectGroupsMoveToGroup = (Button) getComponent("projectGroupsMoveToGroup");

        // The tree is loaded and fully expanded before listeners and actions are attached.
        projectGroupDs.refresh();
        projectGroups.expandAll();

        // When no group is selected both initial values are null, so a new group is created as a
        // root and a new project gets no group.
        projectGroupDs.addItemChangeListener(e -> {
            Entity selectedGroup = projectGroupDs.getItem();
            createProjectGroupAction.setInitialValues(Collections.singletonMap("parentProjectGroup", selectedGroup));
            createProjectAction.setInitialValues(Collections.singletonMap("projectGroup", selectedGroup));
        });

        createProjectGroupAction.setOpenType(WindowManager.OpenType.DIALOG);
        editProjectGroupAction.setOpenType(WindowManager.OpenType.DIALOG);

        projectGroups.addAction(new RemoveAction());

        projectGroups.addAction(new AbstractAction("moveToGroup") {
            // Captured once when the action is built; the permission check below uses it each time
            // the enabled state is asked.
            private MetaClass metaClass = projectGroups.getDatasource().getMetaClass();

            @Override
            public boolean isEnabled() {
                return super.isEnabled() &&
                        AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.UPDATE);
            }

            @Override
            public void actionPerform(Component component) {
                final ProjectGroup group = (ProjectGroup) projectGroups.getSingleSelected();
                if (group != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("group", group);
                    // The group being moved is passed to the lookup under "group", the same key
                    // the group editor passes.
                    openLookup("tm$ProjectGroup.lookup", items -> {
                            ProjectGroup parentGroup = null;
                            // Cancelling or picking nothing leaves parentGroup null, which makes
                            // the moved group a root group.
                            if (items != null && items.size() > 0) {
                                parentGroup = (ProjectGroup) items.iterator().next();
                            }

                            // a group cannot be moved under one of its own descendants
                            if (hasGroupParentGroup(parentGroup, group)) {
                                showNotification(getMessage("errorMoveToGroup"), Frame.NotificationType.HUMANIZED);
                                return;
                            }

                            // Picking the moved group itself as its own parent is skipped without
                            // a message.
                            if (!group.equals(parentGroup)) {
                                group.setParentProjectGroup(parentGroup);
                                projectGroupDs.commit();
                                // Refresh and expand rebuild the tree so the group appears under
                                // its new parent.
                                projectGroupDs.refresh();
                                projectGroups.expandAll();
                            }
                        }, WindowManager.OpenType.DIALOG, params);
                }
            }
        });

        // The first root group is selected on open, which fires the item-change listener above and
        // fills the create actions' initial values.
        Collection<UUID> itemIds = projectGroupDs.getRootItemIds();
        if (!itemIds.isEmpty()) {
            projectGroups.setSelected(projectGroupDs.getItem(itemIds.iterator().next()));
        }
    }

    protected void initProjectsTable(Map<String, Object> params) {
        Boolean paramMultiSelect = (Boolean) WindowParams.MULTI_SELECT.get(params);
        // Multi-select is on only when the screen was opened with the multi-select window
        // parameter set to true.
        projectTable.setMultiSelect(BooleanUtils.isTrue(paramMultiSelect));

        createProjectAction.setOpenType(WindowManager.OpenType.DIALOG);
        editProjectAction.setOpenType(WindowManager.OpenType.DIALOG);

        projectCreate = (Button) getComponent("projectCreate");

        // Any change in the group list recomputes whether project creation and group moving are
        // offered.
        projectGroupDs.addCollectionChangeListener(e -> {
            projectCreateEnabledIfDatasourceNotEmpty((CollectionDatasource)e.getDs());
            setEnabledMoveButton();
        });

        projectTable.addAction(new AbstractAction("moveToGroup") {
            private MetaClass metaClass = projectTable.getDatasource().getMetaClass();

            @Override
            public boolean isEnabled() {
                return super.isEnabled() &&
                        AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.UPDATE);
            }

            @Override
            public void actionPerform(Component component) {
                final Project project = (Project) projectTable.getSingleSelected();
                if (project != null) {
                    openLookup("tm$ProjectGroup.lookup", items -> {
                        if (items != null && items.size() > 0) {
                            ProjectGroup projectGroup = (ProjectGroup) items.iterator().next();
                            // Choosing the project's current group does nothing; otherwise the new
                            // group is saved and the table reloaded.
                            if (!project.getProjectGroup().equals(projectGroup)) {
                                project.setProjectGroup(projectGroup);
                                projectDs.commit();
                                projectDs.refresh();
                            }
                        }
                    }, WindowManager.OpenType.DIALOG);
                }
            }
        });

        splitGroupProject = (SplitPanel) getComponent("splitGroupProject");
        showAll = (CheckBox) getComponent("showAll");
        // Checked, the split moves to 0 and locks so the group tree is hidden and all projects are
        // listed; unchecked, it returns to 35 and can be resized.
        showAll.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            splitGroupProject.setSplitPosition(value ? 0 : 35);
            splitGroupProject.setLocked(value);
            // When showing all with nothing selected, the first root group is selected instead of
            // refreshing; otherwise the project list is reloaded directly.
            if (value && projectGroupDs.getItem() == null && projectGroupDs.getRootItemIds().size() > 0) {
                projectGroupDs.setItem(projectGroupDs.getItem(projectGroupDs.getRootItemIds().iterator().next()));
            }
            else
                projectDs.refresh();
        });

        // Cards are reloaded for the newly selected project only while the card pane is visible,
        // which avoids queries for a hidden pane.
        projectDs.addItemChangeListener(e -> {
            if (showCards.getValue()) {
                cardDs.refresh();
            }
        });

        // After a new project is saved the list is reloaded so it shows up in the table.
        createProjectAction.setAfterCommitHandler(entity -> projectDs.refresh());
    }

    protected void initCardsTable() {
        cardTable.addAction(new EditAction("edit"));

        // The id column is replaced through the underlying Vaadin table with a label showing the
        // card's entity caption, so tasks and documents can be told apart.
        com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(cardTable);
        vTable.addGeneratedColumn(
                cardDs.getMetaClass().getPropertyPath("id"),
                (com.vaadin.v7.ui.Table.ColumnGenerator & Serializable) (table, itemId, columnId) -> {
                    // getItemNN expects every rendered row id to be present in cardDs.
                    MetaClass metaClass = cardDs.getItemNN((UUID) itemId).getMetaClass();
                    return new Label(messageTools.getEntityCaption(metaClass));
                });

        splitProjectCard = (SplitPanel) getComponentNN("splitProjectCard");
        // The card pane starts locked; the check box listener below unlocks it only while cards
        // are shown.
        splitProjectCard.setLocked(true);
        showCards = (CheckBox) getComponent("showCards");
        showCards.addValueChangeListener(e -> {
            Boolean value = e.getValue();
            // Cards are loaded only when the pane is opened; the split goes to 50 to show them and
            // to 100 to hide them.
            if (value)
                cardDs.refresh();
            splitProjectCard.setSplitPosition(value ? 50 : 100);
            splitProjectCard.setLocked(!value);
        });
    }

    /**
     * Returns true when parentGroup is a proper ancestor of group, by following parent links
     * upward and comparing ids. Null on either side returns false, and a group is not counted as
     * its own ancestor.
     */
    private boolean hasGroupParentGroup(ProjectGroup group, ProjectGroup parentGroup) {
        if (group == null || parentGroup == null) return false;
        ProjectGroup current = group;
        while (current != null) {
            if (current.getParentProjectGroup() != null && current.getParentProjectGroup().getId().equals(parentGroup.getId())) {
                return true;
            }
            current = current.getParentProjectGroup();
        }
        return false;
    }

    /**
     * Collects only direct children of parentGroup among the loaded groups, by comparing each
     * group's parent with equals; deeper descendants are not included.
     */
    private List<ProjectGroup> getChildrenGroups(ProjectGroup parentGroup) {
        List<ProjectGroup> projectGroupList = new ArrayList<>();
        for (UUID o : projectGroupDs.getItemIds()) {
            ProjectGroup projectGroup = projectGroupDs.getItemNN(o);
            if (parentGroup != null && parentGroup.equals(projectGroup.getParentProjectGroup()))
                projectGroupList.add(projectGroup);
        }
        return projectGroupList;
    }

    /**
     * Hides the group move action when the selected group is the only root group, since it then
     * has nowhere to go but under its own descendants; in every other case the action is visible.
     */
    private void setEnabledMoveButton() {
        List<ProjectGroup> projectGroupList = new ArrayList<>();
        for (UUID o : projectGroupDs.getItemIds()) {
            ProjectGroup projectGroup = projectGroupDs.getItemNN(o);
            if (projectGroup.getParentProjectGroup() == null) {
                projectGroupList.add(projectGroup);
            }
        }
        ProjectGroup pg = (ProjectGroup) projectGroups.getSingleSelected();
        if (pg != null && projectGroupList.contains(pg) && projectGroupList.size() == 1) {
            projectGroupsMoveToGroup.getAction().setVisible(false);
        } else {
            projectGroupsMoveToGroup.getAction().setVisible(true);
        }
    }

    /**
     * Toggles visibility rather than the enabled state: the create-project action is hidden while
     * the datasource is empty.
     */
    private void projectCreateEnabledIfDatasourceNotEmpty(CollectionDatasource ds) {
        if (ds.size() > 0)
            projectCreate.getAction().setVisible(true);
        else
            projectCreate.getAction().setVisible(false);
    }

    /**
     * Opens the selected card in its own entity editor, with the table edit shortcut from the
     * client configuration.
     */
    private class EditAction extends AbstractAction {

        protected EditAction(String id) {
            super(id);

            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableEditShortcut());
        }

        @Override
        public void actionPerform(Component component) {
            Card entity = (Card) cardTable.getSingleSelected();
            if (entity == null)
                return;

            // The editor screen id is built from the entity name plus ".edit", so tasks and
            // documents each open their own editor in the current tab.
            Window.Editor window = frame.openEditor(entity.getMetaClass().getName() + ".edit", entity, WindowManager.OpenType.THIS_TAB);
            window.addListener(actionId -> {
                // Only a commit puts the edited instance back into cardDs so the row shows the
                // saved values; closing without commit leaves the row unchanged.
                if ("commit".equals(actionId)) {
                    Card item = (Card) window.getItem();
                    cardDs.updateItem(item);
                }
            });
        }
    }

    /**
     * Removes the selected project group after confirmation, allowed only with DELETE permission
     * on the group entity.
     */
    protected class RemoveAction extends AbstractAction {
        private MetaClass metaClass;

        public RemoveAction() {
            super("remove");

            CollectionDatasource ds = projectGroups.getDatasource();
            metaClass = ds.getMetaClass();

            ClientConfig config = AppBeans.get(Configuration.class).getConfig(ClientConfig.class);
            setShortcut(config.getTableRemoveShortcut());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled()
                    && AppBeans.get(Security.class).isEntityOpPermitted(metaClass, EntityOp.DELETE);
        }

        @Override
        public String getCaption() {
            String messagesPackage = AppConfig.getMessagesPack();
            return messages.getMessage(messagesPackage, "actions.Remove");
        }

        @Override
        public void actionPerform(Component component) {
            // The permission check is repeated here so a direct call cannot remove a group without
            // DELETE permission.
            if (!isEnabled()) {
                return;
            }
            final ProjectGroup projectGroup = (ProjectGroup) projectGroups.getSingleSelected();
            if (projectGroup != null) {
                String messagesPackage = AppConfig.getMessagesPack();
                frame.showOptionDialog(
                        messages.getMessage(messagesPackage, "dialogs.Confirmation"),
                        messages.getMessage(messagesPackage, "dialogs.Confirmation.Remove"),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.OK) {
                                    @Override
                                    public void actionPerform(Component component) {
                                        // The children are found after removal because they still
                                        // point at the removed group as their parent.
                                        projectGroupDs.removeItem(projectGroup);
                                        // child groups become root groups
                                        for (ProjectGroup pg : getChildrenGroups(projectGroup)) {
                                            pg.setParentProjectGroup(null);
                                        }
                                        try {
                                            projectGroupDs.commit();
                                        } catch (RuntimeException e) {
                                            // On a failed commit the datasource is reloaded to
                                            // drop the local removal and parent changes, and the
                                            // error is passed on.
                                            projectGroupDs.refresh();
                                            throw e;
                                        }
                                    }
                                },
                                new DialogAction(DialogAction.Type.CANCEL)
                        }
                );
            }
        }
    }

    /**
     * The options list is filled before the search action is created so the group field can be
     * used right away.
     */
    protected void initSearchAction() {
        initOptionsListGroup();
        Action search = new AbstractAction("search",
                configuration.getConfig(ClientConfig.class).getFilterApplyShortcut()){

            @Override
            public void actionPerform(Component component) {
                // A picked group is selected, expanded and shown with the tree visible; with no
                // group but a name entered, all projects are shown instead.
                ProjectGroup projectGroup = group.getValue();
                if(projectGroup != null) {
                    projectGroups.setSelected(projectGroup);
                    projectGroups.expand(projectGroup.getId());
                    showAll.setValue(false);
                } else if (groupName.getValue() != null)
                    showAll.setValue(true);

                projectDs.refresh();
                projectTable.repaint();
            }

            @Override
            public String getCaption() {
                // A null caption leaves the search button without text.
                return null;
            }
        };

        groupNameSearchButton.setAction(search);
        addAction(search);

        projectGroupDs.addCollectionChangeListener(event -> {
            // Refreshes are skipped because they do not change which groups exist; other changes
            // rebuild the options.
            if (!CollectionDatasource.Operation.REFRESH.equals(event.getOperation())) {
                initOptionsListGroup();
            }
        });
    }

    protected void initOptionsListGroup() {
        // The options are a copy of the current group items, so they change only when this method
        // runs again.
        group.setOptionsList(Lists.newArrayList(projectGroupDs.getItems()));
    }
}

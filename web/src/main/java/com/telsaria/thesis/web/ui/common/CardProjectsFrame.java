/*
 * Lets the user attach projects to a card and mark one of them as the card's main project. init
 * adds add and remove actions to the table. It then wires the main-project logic, but only when
 * the projects datasource is a property datasource whose master entity implements HasProject. That
 * logic is a generated checkbox column, a set-main action bound to setMainBtn, and listeners that
 * keep the master's project in step with selection, additions and removals. The editable flag
 * controls whether these actions are enabled, both when they are created and later through
 * setEditable.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Image;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.ThemeResource;
import com.telsaria.cuba.gui.components.actions.AddAction;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.PropertyDatasource;
import com.telsaria.thesis.core.entity.HasProject;
import com.telsaria.thesis.core.entity.Project;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class CardProjectsFrame extends AbstractFrame {

    @Inject
    protected Table cardProjectsTable;

    @Inject
    protected CollectionDatasource<Project, UUID> cardProjectsDs;

    @Inject
    protected Button setMainBtn;

    @Inject
    protected UiComponents uiComponents;

    /**
     * Read when the actions are created in init. setEditable returns early when the flag is
     * unchanged, so this field must match the actions' real enabled state.
     */
    protected boolean editable = true;

    /**
     * Stays null unless initMainProjectColumn gets past its checks, which is why setEditable tests
     * it before use.
     */
    protected Action setMainProjectAction;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        cardProjectsTable.addAction(createAddAction());
        cardProjectsTable.addAction(createRemoveAction());

        // The card passed in the window parameters goes to needMainProjectAction, which in this
        // class ignores it and returns true.
        Object item = WindowParams.ITEM.get(params);
        initMainProjectColumn(item);
    }

    protected Action createAddAction() {
        final AddAction addAction = new AddAction(cardProjectsTable);
        // Opens the project group browse screen as a lookup with multi-select, so several projects
        // can be added in one pick.
        addAction.setWindowId("tm$ProjectGroup.browse");
        final Map<String, Object> params = new HashMap<>();
        params.put("isLookup", true);
        WindowParams.MULTI_SELECT.set(params, true);
        addAction.setIcon("");
        addAction.setWindowParams(params);
        // Takes the editable value at creation time; later changes arrive through setEditable,
        // which loops over all table actions.
        addAction.setEnabled(editable);
        return addAction;
    }

    protected Action createRemoveAction() {
        Action removeAction = new RemoveAction(cardProjectsTable, false) {

            @Override
            protected boolean isPermitted() {
                return true;
            }
        };
        removeAction.setEnabled(editable);
        return removeAction;
    }

    protected void initMainProjectColumn(Object card) {
        // Subclasses can override needMainProjectAction to skip the whole main-project setup for a
        // particular card.
        if (!needMainProjectAction(card))
            return;

        // The main project lives on the master entity, so nothing is added unless the datasource
        // exposes a master and that master's Java class implements HasProject.
        if (cardProjectsDs instanceof PropertyDatasource) {
            final Datasource masterDs = ((PropertyDatasource) cardProjectsDs).getMaster();
            if (HasProject.class.isAssignableFrom(masterDs.getMetaClass().getJavaClass())) {

                final String checkedRes = "components/table/images/checkbox-checked.png";
                final String uncheckedRes = "components/table/images/checkbox-unchecked.png";

                // Latest generated image per project, updated by a single master listener.
                final Map<Project, Image> checkBoxImages = new HashMap<>();

                // Generated column showing whether the project is the main one
                cardProjectsTable.addGeneratedColumn(getMessage("Project.isMainProject"), entity -> {
                    // The master item is read each time a cell is generated, so a regenerated cell
                    // shows the current main project.
                    HasProject hasProject = (HasProject) masterDs.getItem();
                    final Project project = (Project) entity;
                    final Image checkBoxImg = uiComponents.create("image");
                    checkBoxImg.setSource(ThemeResource.class).setPath(
                            (project.equals(hasProject.getProject()) ? checkedRes : uncheckedRes));

                    // Each generated cell replaces the previous image kept for its project.
                    checkBoxImages.put(project, checkBoxImg);

                    return checkBoxImg;
                });

                // Repaints every stored image when the master's project changes, without
                // regenerating the table. For example, if the main project changes from A to B,
                // A's image switches to unchecked and B's to checked. A null new value unchecks
                // all of them.
                masterDs.addItemPropertyChangeListener(e -> {
                    if ("project".equals(e.getProperty())) {
                        Project projectValue = (Project) e.getValue();
                        for (Map.Entry<Project, Image> entry : checkBoxImages.entrySet()) {
                            entry.getValue().setSource(ThemeResource.class).setPath(
                                    (projectValue != null && projectValue.equals(entry.getKey()) ? checkedRes : uncheckedRes));
                        }
                    }
                });

                setMainProjectAction = new AbstractAction("setMainProject") {
                    @Override
                    public void actionPerform(Component component) {
                        Project selectedProject = cardProjectsDs.getItem();
                        // The item-change listener keeps this action disabled while no row is
                        // selected, so reaching this line means that rule was broken.
                        if (selectedProject == null)
                            throw new DevelopmentException("SetMainProject action must be disabled when project is not selected");

                        getMasterDsItem().setProject(selectedProject);
                        // The selected project is now the main one, so setting it again would do
                        // nothing. The item-change listener applies the same rule on the next
                        // selection change.
                        setMainProjectAction.setEnabled(false);
                    }

                    @Override
                    public String getCaption() {
                        return getMessage("setMainProject");
                    }
                };

                cardProjectsTable.addAction(setMainProjectAction);

                // Starts disabled because no row is selected yet. The button is only shown when
                // this wiring takes place.
                setMainProjectAction.setEnabled(false);
                setMainBtn.setAction(setMainProjectAction);
                setMainBtn.setVisible(true);

                cardProjectsDs.addItemChangeListener(e -> {

                    Project mainProject = getMasterDsItem().getProject();
                    // Enabled only when the frame is editable, a row is selected, and that row is
                    // not already the main project.
                    setMainProjectAction.setEnabled(
                            editable && e.getItem() != null && !e.getItem().equals(mainProject)
                    );
                });

                cardProjectsDs.addCollectionChangeListener(e -> {
                    // If the removed batch contains the main project, the main project is cleared
                    // and the first remaining project is promoted. If none remain, the master's
                    // project stays null.
                    if (e.getOperation() == CollectionDatasource.Operation.REMOVE) {
                        Project mainProject = getMasterDsItem().getProject();
                        for (Project project : e.getItems()) {
                            if (project.equals(mainProject)) {
                                getMasterDsItem().setProject(null);
                                setRandomMainProject();
                            }
                        }
                    } else if (e.getOperation() == CollectionDatasource.Operation.ADD) {
                        // Only the first project of an added batch becomes main, and only when the
                        // card had none. An existing main project is kept.
                        HasProject masterDsItem = getMasterDsItem();
                        if (masterDsItem.getProject() == null) {
                            masterDsItem.setProject(e.getItems().get(0));
                        }
                    }
                });
            }
        }
    }

    /**
     * Relies on the property-datasource and HasProject checks in initMainProjectColumn. Every
     * caller runs only after that wiring has succeeded.
     */
    protected HasProject getMasterDsItem() {
        return (HasProject) ((PropertyDatasource) cardProjectsDs).getMaster().getItem();
    }

    /**
     * The project chosen is whichever id the datasource's id collection returns first, not a
     * random pick.
     */
    protected void setRandomMainProject() {
        Collection<UUID> itemIds = cardProjectsDs.getItemIds();
        if (!itemIds.isEmpty()) {
            getMasterDsItem().setProject(cardProjectsDs.getItemNN(itemIds.iterator().next()));
        }
    }

    protected boolean needMainProjectAction(Object card) {
        return true;
    }

    public void setEditable(boolean editable) {
        // Skips work when the flag is unchanged; otherwise enables or disables every table action,
        // and the set-main action also follows the current selection.
        if (this.editable != editable) {
            this.editable = editable;
            cardProjectsTable.setEditable(editable);
            for (Action action : cardProjectsTable.getActions()) {
                action.setEnabled(editable);
            }
            if (setMainProjectAction != null) {
                Project selectedProject = cardProjectsDs.getItem();
                setMainProjectAction.setEnabled(editable && selectedProject != null
                        && !selectedProject.equals(getMasterDsItem().getProject()));
            }
        }
    }
}

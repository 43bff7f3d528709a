/*
 * Shows an office file's nomenclature relations as a vertical list of picker rows, one per
 * relation. It lets a permitted user extend the file into later years, or step it back one year.
 * init stores the file and the current year, draws the rows, and hooks the host DsContext commit.
 * That hook adds every pending nomenclature gathered in toCommit, plus its related entities, to
 * the host's commit. repaintNomenclatures rebuilds all rows from scratch after each add or remove,
 * and only the row matching the file's main nomenclature is bound to officeFileDs. AddAction
 * checks volume-number uniqueness and transfer rules for each target year, asks for confirmation,
 * then collects transfer hierarchies; RemoveAction makes the relation one year earlier the main
 * one again.
 */
package com.telsaria.thesis.web.ui.officefile;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.contracts.Id;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.CaptionMode;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DataSupplier;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.app.TransferOfficeFileService;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.comparators.OfficeFileNomenclatureRelationComparator;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.app.NomenclatureYearTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

public class OfficeFileNomenclatureListFrame extends AbstractFrame {

    @Inject
    protected Messages messages;

    @Inject
    protected DataService dataService;

    @Inject
    protected UserSession userSession;

    @Inject
    protected TransferOfficeFileService transferService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DataSupplier dataSupplier;

    @Inject
    protected NomenclatureYearTools nomenclatureYearTools;

    /**
     * Datasource that the main picker is bound to through its "nomenclature" property, so picking
     * a value there writes the office file's main nomenclature.
     */
    @Inject
    protected Datasource<OfficeFileNomenclature> officeFileDs;

    /**
     * Relations drawn as rows; its size decides whether the lookup action (0 or 1 items) and the
     * remove action (more than 1 item) are offered.
     */
    @Inject
    protected CollectionDatasource<OfficeFileNomenclatureRelation, UUID> relationNomenclaturesDs;

    /**
     * Passed as the parent datasource when an unsaved nomenclature is opened in its editor.
     */
    @Inject
    protected CollectionDatasource officeFileNomenclaturesDs;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected VBoxLayout nomenclaturePanel;

    /**
     * Reassigned each time a main row is built, so after a repaint it points at the newest main
     * picker; AddAction and RemoveAction use it to add or drop the remove button.
     */
    protected PickerField<OfficeFileNomenclature> mainNomenclatureField;

    protected OfficeFile officeFile;

    /**
     * Holds the current rows; replaced as a whole on every repaint so that old rows are discarded
     * rather than duplicated.
     */
    protected WebVBoxLayout mainBox;

    /**
     * Pending nomenclatures and their related entities; filled by AddAction, pruned by
     * RemoveAction and read in beforeCommit.
     */
    protected List<ToCommitEntityWrapper> toCommit = new ArrayList<>();

    /**
     * Width strings passed to setWidth: MIDDLE for row labels, LONG for picker fields.
     */
    public static final String MIDDLE = "125";
    public static final String LONG = "300";

    /**
     * Read once in init; the add and remove logic compares nomenclature years against this value.
     */
    protected int currentYear;

    /**
     * Must run before the frame is used, because it sets the officeFile that almost every other
     * method dereferences and builds the first set of rows.
     */
    public void init(OfficeFile officeFile, DsContext dsContext) {
        this.officeFile = officeFile;
        this.currentYear = getCurrentYear();
        repaintNomenclatures();
        // Nomenclatures created for later periods exist only in memory, so they are added to the
        // host's commit instances to be saved together with the host screen's changes.
        dsContext.addListener(new DsContext.CommitListener() {
            @Override
            public void beforeCommit(CommitContext context) {
                for (ToCommitEntityWrapper needCommit : toCommit) {
                    context.getCommitInstances().add(needCommit.getToCommitEntity());
                    context.getCommitInstances().addAll(needCommit.getRelativeHierarchy());
                }
            }

            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {

            }
        });
    }


    /**
     * Removing the previous box first keeps exactly one set of rows in the panel after each add or
     * remove.
     */
    protected void repaintNomenclatures() {
        if (mainBox != null) {
            nomenclaturePanel.remove(mainBox);
        }
        mainBox = uiComponents.create(WebVBoxLayout.class);
        mainBox.setSpacing(true);
        mainBox.setWidth("-1");
        nomenclaturePanel.add(mainBox);

        // Sorts a copy so the order of the datasource items themselves is left alone.
        List<OfficeFileNomenclatureRelation> relations = new ArrayList<>(getDataSourceList());
        compareNomenclatures(relations);
        for (OfficeFileNomenclatureRelation item : relations) {
            addNomenclatureVbox(item);
        }
    }

    protected List<OfficeFileNomenclatureRelation> getDataSourceList() {
        return new ArrayList<>(relationNomenclaturesDs.getItems());
    }

    /*
    *  сортировка вынесена в OfficeFileNomenclatureRelationComparator
    */
    protected List<OfficeFileNomenclatureRelation> compareNomenclatures(List<OfficeFileNomenclatureRelation> nomenclatures) {
        // The comparator is obtained from the bean container on every call rather than held in a
        // field.
        nomenclatures.sort(AppBeans.get(OfficeFileNomenclatureRelationComparator.class));
        return nomenclatures;
    }

    /**
     * Each row is a label plus a picker; the label id is derived from the picker id, for example
     * "mainNomenclatureFieldLabel" for the main row.
     */
    protected void addNomenclatureVbox(final OfficeFileNomenclatureRelation ofn) {
        PickerField<OfficeFileNomenclature> nomenclaturePickerField;
        boolean isMainNomenclature = isMainNomenclature(ofn.getNomenclature());
        if (isMainNomenclature) {
            nomenclaturePickerField = createMainNomenclatureField(ofn);
        } else {
            nomenclaturePickerField = createRelatedNomenclatureField(ofn);
        }
        HBoxLayout newHBoxNomenclature = uiComponents.create(HBoxLayout.class);
        Label<String> nomenclatureLabel = generateLabel("nomenclature", MIDDLE);
        nomenclatureLabel.setId(nomenclaturePickerField.getId() + "Label");
        newHBoxNomenclature.add(nomenclatureLabel);
        newHBoxNomenclature.add(nomenclaturePickerField);
        newHBoxNomenclature.setSpacing(true);
        mainBox.add(newHBoxNomenclature);
    }

    /**
     * Builds the editable main picker bound to officeFileDs and remembers it in
     * mainNomenclatureField.
     */
    protected PickerField<OfficeFileNomenclature> createMainNomenclatureField(final OfficeFileNomenclatureRelation ofn) {
        PickerField<OfficeFileNomenclature> nomenclatureField;

        nomenclatureField = (PickerField<OfficeFileNomenclature>) uiComponents.create(PickerField.class);
        nomenclatureField.setId("mainNomenclatureField");
        mainNomenclatureField = nomenclatureField;
        nomenclatureField.setRequired(true);
        nomenclatureField.setRequiredMessage(getMessage("nomenclatureMsg"));
        nomenclatureField.setDatasource(officeFileDs, "nomenclature");

        addFieldActions(nomenclatureField);
        // Actions are added before the value is set.
        nomenclatureField.setValue(ofn.getNomenclature());

        nomenclatureField.setWidth(LONG);
        nomenclatureField.setCaptionMode(CaptionMode.PROPERTY);
        nomenclatureField.setCaptionProperty("displayedYearName");
        // Editable only while the file is ACTIVE and the user may update office files.
        nomenclatureField.setEditable(isPermitted());
        nomenclatureField.addValueChangeListener(e -> {
            // Compares references, not equals. A real change retargets this row's relation to the
            // new nomenclature and re-checks which add and remove buttons the new main value
            // allows.
            if (e.getValue() != null && e.getValue() != e.getPrevValue()) {
                ofn.setNomenclature(e.getValue());
                setOperationAction(mainNomenclatureField);
            }
        });

        return nomenclatureField;
    }

    /**
     * Related pickers have no datasource, so the meta class is set directly; they get only an open
     * action and never a lookup.
     */
    protected PickerField<OfficeFileNomenclature> createRelatedNomenclatureField(final OfficeFileNomenclatureRelation ofn) {
        PickerField<OfficeFileNomenclature> nomenclatureField;
        nomenclatureField = (PickerField<OfficeFileNomenclature>) uiComponents.create(PickerField.class);
        nomenclatureField.setMetaClass(metadata.getExtendedEntities().getEffectiveMetaClass(OfficeFileNomenclature.class));
        nomenclatureField.setId("relatedNomenclatureField");
        nomenclatureField.setValue(ofn.getNomenclature());

        nomenclatureField.setWidth(LONG);
        nomenclatureField.setCaptionMode(CaptionMode.PROPERTY);
        nomenclatureField.setCaptionProperty("displayedYearName");
        nomenclatureField.setEditable(isPermitted());

        nomenclatureField.addAction(getOpenAction(nomenclatureField));
        return nomenclatureField;
    }

    /*
    * на первом проходе mainNomecnlature==null, потом не null
    */
    protected boolean isMainNomenclature(OfficeFileNomenclature nomenclature) {
        // While the file has no main nomenclature, every relation counts as main and gets a bound
        // main picker; once one is set, only the equal nomenclature does.
        return officeFile.getNomenclature() == null || nomenclature.equals(officeFile.getNomenclature());
    }


    /*
    * пока связанных номенклатур 0 или 1, доступен выбор номенклатуры
    */
    protected void addFieldActions(PickerField<OfficeFileNomenclature> nomenclatureField) {
        // A lookup is offered only for permitted users and while there are 0 or 1 relations; once
        // the file spans two or more years, the main value can no longer be picked.
        if (isPermitted() && relationNomenclaturesDs.getItems().size() <= 1) {
            nomenclatureField.addLookupAction();
        }
        // setOperationAction runs after the open action, so its add and remove buttons follow the
        // open button.
        nomenclatureField.addAction(getOpenAction(nomenclatureField));
        setOperationAction(nomenclatureField);
    }

    /**
     * The open action works on whatever picker it receives, bound or not.
     */
    protected PickerField.OpenAction getOpenAction(PickerField pickerField) {
        return new PickerField.OpenAction(pickerField) {
            @Override
            public void actionPerform(Component component) {
                // Unsaved nomenclatures are opened by screen id in the current tab, with
                // officeFileNomenclaturesDs as the parent datasource; saved ones use the default
                // open behaviour.
                if (pickerField.getValue() != null && PersistenceHelper.isNew(pickerField.getValue())) {
                    OfficeFileNomenclatureListFrame.this.openEditor("df$OfficeFileNomenclature.edit", (Entity) pickerField.getValue(), WindowManager.OpenType.THIS_TAB,
                            getEditScreenParams() != null ? getEditScreenParams() : Collections.emptyMap(), officeFileNomenclaturesDs);
                } else {
                    super.actionPerform(component);
                }
            }
            @Override
            protected void afterCommitOpenedEntity(Entity item) {
                // Runs after the opened editor commits, and only for editable pickers.
                if (pickerField.isEditable()) {
                    if (pickerField.getDatasource() != null) {
                       // Setting null and then the item forces a value change even when the item
                       // equals the current value. The saved modified flag is restored so this
                       // refresh alone does not mark the datasource dirty.
                       boolean modified =  pickerField.getDatasource().isModified();
                       pickerField.setValue(null);
                       pickerField.setValue(item);
                      ((DatasourceImplementation)pickerField.getDatasource()).setModified(modified);
                    } else {
                        pickerField.setValue(null);
                        pickerField.setValue(item);
                    }
                    // If a relation holds the edited nomenclature, it is dropped and
                    // ensureRelation, finding none left, creates a fresh relation pointing at the
                    // returned instance.
                    OfficeFileNomenclatureRelation relation = relatedContainsNomenclature((OfficeFileNomenclature) item);
                    if (relation != null) {
                        relationNomenclaturesDs.removeItem(relation);
                        ensureRelation((OfficeFileNomenclature) item);
                    }
                }
            }
        };
    }

    /**
     * True when the main year is not after the current one, for example main 5 with current 7, but
     * false for main 8 with current 7; it needs a non-null main nomenclature.
     */
    protected boolean isOfficeFilePossibilityProlonged() {
        return officeFile.getNomenclature().getYear() <= currentYear;
    }

    /**
     * Extending is unavailable for an unsaved file. It is also unavailable when the file has no
     * main nomenclature or that nomenclature lies in a future year.
     */
    protected boolean isAddActionAvailable() {
        if (PersistenceHelper.isNew(officeFile)) {
            return false;
        }
        return (officeFile.getNomenclature() != null && isOfficeFilePossibilityProlonged());
    }

    protected void setOperationAction(PickerField<OfficeFileNomenclature> nomenclatureField) {
        // The add button is looked up by name first, so repeated calls add it at most once.
        if (isAddActionAvailable()) {
            {
                Action addAction = nomenclatureField.getAction(AddAction.NAME);
                if (addAction == null) {
                    addAction = new AddAction();
                    addAction.setIcon("icons/plus-btn.png");
                    addAction.setCaption("");
                    nomenclatureField.addAction(addAction);
                }
            }

        }
        // Removing needs at least two relations, so a file is never left without one.
        if (relationNomenclaturesDs.getItemIds().size() > 1) {
            Action remove = nomenclatureField.getAction(RemoveAction.NAME);
            if (remove == null) {
                nomenclatureField.addAction(getRemoveAction());
            }
        }
    }

    protected Action getRemoveAction() {
        RemoveAction removeAction = new RemoveAction();
        removeAction.setIcon("icons/remove.png");
        removeAction.setCaption("");
        return removeAction;
    }

    /**
     * The message key is used both as the label id and to fetch the label text.
     */
    protected Label<String> generateLabel(String message, String width) {
        Label<String> label = (Label<String>) uiComponents.create(Label.class);
        label.setId(message);
        label.setValue(getMessage(message));
        label.setWidth(width);
        return label;
    }

    /**
     * Requires both an ACTIVE file and the ENTITY_OP update permission on the effective meta class
     * name, for example "<name>:update".
     */
    protected boolean isPermitted() {
        final String metaClassName = metadata.getExtendedEntities().getEffectiveMetaClass(OfficeFile.class).getName();
        return isOpened() && userSession.isPermitted(PermissionType.ENTITY_OP, metaClassName + ":update");
    }

    protected boolean isOpened() {
        return officeFile.getState() == OfficeFileState.ACTIVE;
    }

    public int getCurrentYear() {
        return nomenclatureYearTools.getCurrentYear();
    }

    /**
     * True only for consecutive years, for example (6, 7) is true and (5, 7) is false; a null
     * argument fails on unboxing.
     */
    protected boolean isPreviousYear(Integer firstYear, Integer secondYear) {
        return (secondYear - firstYear) == 1;
    }

    /**
     * Looks for any other office file, excluding this one, that has the same volume number and a
     * relation to the given nomenclature. An empty result means the number is unique there.
     */
    protected boolean validVolumeNo(OfficeFileNomenclature nomenclature) {
        LoadContext<OfficeFile> context = new LoadContext(OfficeFile.class);
        context.setQueryString("select o from df$OfficeFile o join o.nomenclatures ofn " +
                "   where ofn.nomenclature.id = :nomenclatureId" +
                "    and o.volumeNo = :volumeNo" +
                "    and o.id <> :currentOfficeId")
                .setParameter("nomenclatureId", nomenclature)
                .setParameter("volumeNo", officeFile.getVolumeNo())
                .setParameter("currentOfficeId", officeFile);
        List<OfficeFile> res = dataService.loadList(context);

        return CollectionUtils.isEmpty(res);
    }


    /**
     * Returns the first relation whose nomenclature equals the argument, scanning in datasource
     * order, or null; every relation must have a non-null nomenclature.
     */
    protected OfficeFileNomenclatureRelation relatedContainsNomenclature(OfficeFileNomenclature num) {
        OfficeFileNomenclatureRelation ofn = null;
        for (OfficeFileNomenclatureRelation relation : relationNomenclaturesDs.getItems()) {
            if (relation.getNomenclature().equals(num)) {
                ofn = relation;
                break;
            }
        }
        return ofn;
    }

    /**
     * Idempotent: calling it twice with the same nomenclature returns the same relation and adds
     * only one item.
     */
    protected OfficeFileNomenclatureRelation ensureRelation(OfficeFileNomenclature num) {
        OfficeFileNomenclatureRelation ofn = relatedContainsNomenclature(num);
        if (ofn == null) {
            ofn = metadata.create(OfficeFileNomenclatureRelation.class);
            ofn.setOfficeFile(officeFile);
            ofn.setNomenclature(num);
            relationNomenclaturesDs.addItem(ofn);
        }
        return ofn;
    }

    /**
     * Extends the file to one or more later years, each backed by a nomenclature from the transfer
     * service.
     */
    public class AddAction extends AbstractAction {

        /**
         * Also the key under which the action is found on a picker and the message key for its
         * caption.
         */
        public static final String NAME = "add";

        public AddAction() {
            super(NAME);
            setCaption(NAME);
        }

        @Override
        public void actionPerform(Component component) {
            if (officeFile == null) {
                return;
            }

            // The organization is checked before any dialog, so a deleted organization stops the
            // action with only a warning.
            if (organizationIsDeleted(officeFile.getNomenclature())) {
                showNotification(OfficeFileNomenclatureListFrame.this.getMessage("OrganizationIsDeleted"), NotificationType.WARNING);
            } else {
                showConfirmDialog();
            }
        }

        protected void showConfirmDialog() {
            // When the main year differs from the current year, the user picks an option in
            // OfficeFileConfirmDialog and its value becomes the decision. Otherwise decision is
            // null, meaning one year ahead, with confirmation asked later.
            if (officeFile.getNomenclature().getYear() != currentYear) {
                String titleDoAction = OfficeFileNomenclatureListFrame.this.getMessage("titleDoAction");
                Map<String, Object> dialogParams = new HashMap<>();
                dialogParams.put("title", titleDoAction);
                dialogParams.put("currentYear", currentYear);

                final ConfirmDialog dialog = (ConfirmDialog) OfficeFileNomenclatureListFrame.this.openWindow("OfficeFileConfirmDialog", WindowManager.OpenType.DIALOG, dialogParams);
                dialog.addListener(actionId -> {
                    if (actionId.equals("okClose")) {
                        perform(dialog.getOptionGroupValue());
                    }
                });
            } else {
                perform(null);
            }
        }

        protected void perform(Integer decision) {
            int mainNomenclatureYear = officeFile.getNomenclature().getYear();
            // Example: main year 5, current 7, decision 0 gives 2 iterations; decision 1 gives 3;
            // a null decision with main 7 and current 7 gives 7-7+1 = 1.
            int countIteration = currentYear - mainNomenclatureYear + (decision != null ? decision : 1);

            List<Integer> transferHierarchy = new LinkedList<>();
            ValidResult validResult = new ValidResult();
            boolean needCreate = false;
            // Years are produced in descending order, for example 8, 7, 6 for main 5 with 3
            // iterations.
            for (int i = countIteration; i > 0; i--) {
                int year = mainNomenclatureYear + i;
                OfficeFileNomenclature nomenclature = transferService.searchNomenclatureNextPeriodByIndex(officeFile.getNomenclature(), year);
                // needCreate only changes the dialog wording and caption; it becomes true if any
                // target year lacks an existing nomenclature.
                if (nomenclature == null) {
                    needCreate = true;
                }
                transferHierarchy.add(year);
                // Every year is checked before anything is collected; errors accumulate in one
                // result.
                valid(nomenclature, year, validResult);
            }
            // With a null decision the user has not confirmed yet, so the option dialog is shown;
            // a dialog decision goes straight to collecting hierarchies.
            if (validResult.hasError()) {
                validResult.showFirstErrorNotification();
            } else if (decision == null) {
                showDialog(transferHierarchy, needCreate);
            } else {
                processAddAction(transferHierarchy);
            }

        }

        /**
         * Adds at most two errors per year, and creates a result if none is passed in.
         */
        protected ValidResult valid(OfficeFileNomenclature nomenclature, int year, ValidResult validResult) {
            if (validResult == null) {
                validResult = new ValidResult();
            }
            if (!validVolumeNo(nomenclature)) {
                validResult.addError(messages.getMainMessage("IDX_DF_OFFICE_FILE_UNIQ"));
            }
            String validStructure = transferService.validateOfficeFileForTransfer(officeFile, year);
            // The service returns the literal "permissible" when the transfer is allowed; any
            // other string is shown to the user as the error text.
            if (!"permissible".equals(validStructure)) {
                validResult.addError(validStructure);
            }
            return validResult;
        }

        protected boolean organizationIsDeleted(OfficeFileNomenclature nomenclature) {
            // Loads the nomenclature's organization by id with the "_minimal" view; a missing or
            // deleted organization counts as deleted.
            Optional<Organization> orgOpt = dataSupplier.load(Id.of(nomenclature.getOrganization())).view("_minimal").optional();
            if (!orgOpt.isPresent() || orgOpt.get().isDeleted()) {
                return true;
            }
            return false;
        }

        protected void showDialog(List<Integer> transferHierarchy, Boolean needCreate) {
            // The message key chooses between the creating and the extending wording.
            String bodyMessageKey = needCreate ? "bodyDoCreateAction" : "bodyDoExtendAction";
            String titleDoAction = OfficeFileNomenclatureListFrame.this.getMessage("titleDoAction");
            OfficeFileNomenclatureListFrame.this.showOptionDialog(titleDoAction,
                    OfficeFileNomenclatureListFrame.this.getMessage(bodyMessageKey),
                    MessageType.WARNING,
                    new Action[]{getDialogSuccessAction(transferHierarchy, needCreate), getDialogCancelAction()});
        }

        /**
         * The caption is computed on each getCaption call, so it follows needCreate rather than
         * the name "doAddAction".
         */
        protected Action getDialogSuccessAction(List<Integer> transferHierarchy, Boolean needCreate) {
            Action action = new AbstractAction("doAddAction") {
                @Override
                public void actionPerform(Component component) {
                    processAddAction(transferHierarchy);
                }

                @Override
                public String getCaption() {
                    return needCreate
                            ? OfficeFileNomenclatureListFrame.this.getMessage("doCreateAction.caption")
                            : OfficeFileNomenclatureListFrame.this.getMessage("doAddAction.caption");
                }
            };
            action.setIcon("icons/ok.png");
            return action;
        }

        /**
         * Cancelling does nothing beyond closing the dialog.
         */
        protected Action getDialogCancelAction() {
            Action action = new AbstractAction("cancel") {
                @Override
                public void actionPerform(Component component) {

                }

                @Override
                public String getCaption() {
                    return OfficeFileNomenclatureListFrame.this.getMessage("cancel.caption");
                }
            };
            action.setIcon("icons/cancel.png");

            return action;
        }

        /**
         * Only the first entry of each hierarchy map is used: its key is the nomenclature for that
         * year and its value holds the entities saved alongside it. An empty map throws
         * NoSuchElementException.
         */
        protected void processAddAction(List<Integer> transferHierarchy) {
            List<OfficeFileNomenclature> nomenclatures = new ArrayList<>();
            for (Integer year : transferHierarchy) {
                Map<OfficeFileNomenclature, List<Entity>> hierarchy = transferService.getTransferHierarchy(officeFile, year);
                Map.Entry<OfficeFileNomenclature, List<Entity>> firstEntry = hierarchy.entrySet().iterator().next();
                nomenclatures.add(firstEntry.getKey());
                ToCommitEntityWrapper toCommitEntityWrapper = new ToCommitEntityWrapper(firstEntry.getKey(), firstEntry.getValue());
                toCommit.add(toCommitEntityWrapper);
            }
            doAddAction(nomenclatures);
        }

        /**
         * The latest year becomes the main nomenclature. The previous main one is kept as a
         * relation, so the rows then show both old and new years.
         */
        protected void doAddAction(List<OfficeFileNomenclature> nomenclatures) {
            OfficeFileNomenclature prevNomenclature = officeFile.getNomenclature();
            officeFile.setNomenclature(getMaxYearNomenclature(nomenclatures));
            ensureRelation(prevNomenclature);
            for (OfficeFileNomenclature nom : nomenclatures) {
                ensureRelation(nom);
            }
            repaintNomenclatures();
            // After an add there are at least two relations, so the rebuilt main picker gets a
            // remove button if it lacks one.
            if (mainNomenclatureField.getAction(RemoveAction.NAME) == null) {
                mainNomenclatureField.addAction(getRemoveAction());
            }
        }

        /**
         * Keeps the first nomenclature on equal years because of the strict comparison; an empty
         * or null list throws RuntimeException.
         */
        protected OfficeFileNomenclature getMaxYearNomenclature(List<OfficeFileNomenclature> nomenclatures) {
            OfficeFileNomenclature result = null;
            if (CollectionUtils.isNotEmpty(nomenclatures)) {
                result = nomenclatures.get(0);
                for (OfficeFileNomenclature nomenclature : nomenclatures) {
                    if (nomenclature.getYear() > result.getYear()) {
                        result = nomenclature;
                    }
                }
            }
            if (result == null) {
                throw new RuntimeException("nomenclatures year not defined or empty list");
            }
            return result;
        }

        /**
         * super.getCaption() returns the key set in the constructor, which is then resolved from
         * the frame's messages.
         */
        @Override
        public String getCaption() {
            return OfficeFileNomenclatureListFrame.this.getMessage(super.getCaption());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled();
        }

        /**
         * Visibility follows the file state and user permission; enablement keeps the default.
         */
        @Override
        public boolean isVisible() {
            return OfficeFileNomenclatureListFrame.this.isPermitted();
        }
    }

    /**
     * Steps the file back to the relation whose year is exactly one below the current main year.
     */
    protected class RemoveAction extends AbstractAction {

        public static final String NAME = "removeAddressee";

        public RemoveAction() {
            super(NAME);
            setCaption(NAME);
        }

        @Override
        public void actionPerform(Component component) {
            // Resolved before anything changes, so a missing previous year throws while the
            // relations and the file are still untouched. Example: main year 8 with relations 6,
            // 7, 8 picks 7.
            OfficeFileNomenclature item = getPrevNomenclature(officeFile.getNomenclature().getYear());

            OfficeFileNomenclature current = officeFile.getNomenclature();
            // The removed year's pending entities are dropped so beforeCommit no longer saves
            // them.
            removeFromToCommit(current);

            OfficeFileNomenclatureRelation ofn = relatedContainsNomenclature(current);
            if (ofn != null) relationNomenclaturesDs.removeItem(ofn);

            officeFile.setNomenclature(item);
            repaintNomenclatures();

            // With fewer than two relations left, the remove button is taken off the rebuilt main
            // picker.
            if ((relationNomenclaturesDs.getItemIds().size() < 2) && (mainNomenclatureField.getAction(RemoveAction.NAME) != null)) {
                mainNomenclatureField.removeAction(mainNomenclatureField.getAction(RemoveAction.NAME));
            }
        }

        protected void removeFromToCommit(OfficeFileNomenclature nomenclature) {
            // Matches by equals on the wrapped nomenclature and removes every matching wrapper.
            toCommit.removeIf(p -> nomenclature.equals(p.toCommitEntity));
        }

        /**
         * Returns the first relation one year below the given year, in datasource order.
         */
        protected OfficeFileNomenclature getPrevNomenclature(Integer year) {
            OfficeFileNomenclature nomenclature = null;

            for (OfficeFileNomenclatureRelation relation : relationNomenclaturesDs.getItems()) {
                if (OfficeFileNomenclatureListFrame.this.isPreviousYear(relation.getNomenclature().getYear(), year)) {
                    nomenclature = relation.getNomenclature();
                    break;
                }

            }

            if (nomenclature == null) {
                throw new RuntimeException("Can't find previous nomenclature");
            } else {
                return nomenclature;
            }
        }

        @Override
        public String getCaption() {
            return OfficeFileNomenclatureListFrame.this.getMessage(super.getCaption());
        }

        @Override
        public boolean isEnabled() {
            return super.isEnabled();
        }

        @Override
        public boolean isVisible() {
            return OfficeFileNomenclatureListFrame.this.isPermitted();
        }
    }

    /**
     * A LinkedHashSet drops duplicate messages and keeps insertion order, so the notification
     * shows the earliest error added.
     */
    protected class ValidResult {
        protected Set<String> errorMessages = new LinkedHashSet<>();

        protected boolean hasError() {
            return CollectionUtils.isNotEmpty(errorMessages);
        }

        protected void addError(String error) {
            errorMessages.add(error);
        }

        protected void showFirstErrorNotification() {
            if (hasError()) {
                showNotification(errorMessages.iterator().next(), NotificationType.WARNING);
            }
        }
    }

    /**
     * Pairs one nomenclature with the related entities that beforeCommit adds to the commit
     * alongside it; it is static, so it holds no reference to the frame.
     */
    protected static class ToCommitEntityWrapper {
        protected OfficeFileNomenclature toCommitEntity;
        protected List<Entity> relativeHierarchy;

        public ToCommitEntityWrapper(OfficeFileNomenclature toCommitEntity, List<Entity> relativeHierarchy) {
            this.toCommitEntity = toCommitEntity;
            this.relativeHierarchy = relativeHierarchy;
        }

        public OfficeFileNomenclature getToCommitEntity() {
            return toCommitEntity;
        }

        public void setToCommitEntity(OfficeFileNomenclature toCommitEntity) {
            this.toCommitEntity = toCommitEntity;
        }

        public List<Entity> getRelativeHierarchy() {
            return relativeHierarchy;
        }

        public void setRelativeHierarchy(List<Entity> relativeHierarchy) {
            this.relativeHierarchy = relativeHierarchy;
        }
    }
}

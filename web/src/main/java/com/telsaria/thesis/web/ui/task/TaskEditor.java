/*
 * Runs the editor screen for a task card and keeps its fields, roles, tabs and actions in step
 * with the edited task. init reads the launch parameters and builds the hand-made widgets;
 * postInit and setItem then apply defaults, templates, numbering, access rules and visibility, and
 * listeners on the card datasource react to changes of name, process, type, duration and primary
 * task. Templates (task patterns) go through fillTask, which copies selected fields, roles,
 * attachments, projects and permits into the task, either from the user's saved template on open
 * or from the fill-from-pattern button. Commit checks dependent-task roles and parent/primary
 * cycles before delegating to the superclass, and commit listeners number the task and save
 * pending reminders. Much of the logic is coordinated through shared fields: the task reference,
 * the pending reminder and attachment lists, and one-shot flags that let one listener tell the
 * next event how to behave.
 */
package com.telsaria.thesis.web.ui.task;

import com.google.common.collect.ImmutableList;
import com.telsaria.cuba.core.entity.Category;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserFormatTools;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.ButtonsPanel;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.HasButtonsPanel;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.gui.components.RuntimePropertiesFrame;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.screen.compatibility.LegacyFrame;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebFragment;
import com.telsaria.cuba.web.gui.components.WebVBoxLayout;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.app.CardService;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.ThesisReportService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.TmConfig;
import com.telsaria.thesis.core.entity.AbstractTask;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.NumeratorType;
import com.telsaria.thesis.core.entity.Priority;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskGroup;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.thesis.core.entity.TaskType;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.core.global.TsPersistenceHelper;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.thesis.gui.processaction.task.TaskAccessData;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.actions.PrintReportAction;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.common.ActionsFrame;
import com.telsaria.thesis.web.ui.common.CardRelationsFrame;
import com.telsaria.thesis.web.ui.common.CreateDependentTaskAction;
import com.telsaria.thesis.web.ui.common.CreateFromCurrentAction;
import com.telsaria.thesis.web.ui.common.DurationValueChangeListener;
import com.telsaria.thesis.web.ui.common.ParentCardLookupHandler;
import com.telsaria.thesis.web.ui.common.ReminderBrowser;
import com.telsaria.thesis.web.ui.common.ReportHidingHelperBean;
import com.telsaria.thesis.web.ui.common.cardcomment.CardCommentFrame;
import com.telsaria.thesis.web.ui.common.cardroles.TsCardRolesFrame;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.ui.task.actions.TaskParentCardLookupHandler;
import com.telsaria.thesis.web.ui.templates.TemplateSettingHelper;
import com.telsaria.thesis.web.ui.tools.CardAttachmentTools;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;
import com.vaadin.shared.ui.ContentMode;
import com.vaadin.ui.Layout;
import com.vaadin.v7.data.Property;
import com.vaadin.v7.ui.HorizontalLayout;
import com.vaadin.v7.ui.Slider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class TaskEditor <T extends Task> extends AbstractCardEditor<T>
{
	/**
	 * Template passed in the "initialTemplate" launch parameter. When set, initTaskByDefault skips
	 * the user's saved template (unless the task was opened from a reminder) and seeds category
	 * attributes from it instead.
	 */
	protected AbstractTask taskPattern;
	/**
	 * One-shot flag raised just before the duration listener writes a computed plan date, so the
	 * finishDateTimePlan branch of the same listener consumes it and does not clear the duration
	 * field.
	 */
	protected boolean isAutoFinishDate = false;

	/**
	 * Vaadin slider built in code with range 0 to 100; each move writes the integer value into the
	 * task's percent completion.
	 */
	protected Slider percentCompletionSlider;

	/**
	 * Read from TmConfig: ON_CREATE numbers the task in setItem, ON_COMMIT numbers it in the
	 * beforeCommit listener, and only when the number is still empty.
	 */
	protected NumeratorType numeratorType;

	/**
	 * First taken from the ITEM launch parameter, then replaced in postInit by the instance the
	 * editor actually edits; most methods below read this field rather than calling getItem().
	 */
	protected Task task;
	/**
	 * Taken from the "isSelfAssignedTask" parameter; when true, roles are not copied from
	 * templates and selfAssignedTaskRolesInit replaces all role rows with the current user as
	 * initiator and executor.
	 */
	protected boolean isNewSelfAssignedTask;
	/**
	 * Computed in setItem by the task service for the current or substituted user.
	 */
	protected boolean isSelfAssignedTask;

	/**
	 * Reminders edited in the reminder dialog but not saved yet. beforeCommit adds them to the
	 * commit set, afterCommit empties the list, and setReminderCaption adds its size to the saved
	 * count.
	 */
	protected List<Entity> remindersToCommit = new ArrayList<>();

	/**
	 * Collects attachments cloned from a template in fillTask; the task's existing attachments are
	 * appended and the list then becomes the task's attachment collection.
	 */
	protected List<CardAttachment> addedAttachment = new LinkedList<>();

   

	protected TmConfig tmConfig;
	protected DefaultEntityConfig defaultEntityConfig;

	/**
	 * Raised by the Cancel button of the type-change dialog just before it restores the previous
	 * type, so the change event that restore triggers skips the dialog and only re-applies the
	 * layout.
	 */
	protected boolean cancelChangeTaskType = false;

	/**
	 * Read from the "isDependentTask" launch parameter, which is removed from the map once read.
	 */
	protected boolean isDependentTask = false;
	/**
	 * Raised on any change of the planned finish date so that validation also rejects a past date
	 * for a saved task after the user edits it.
	 */
	protected boolean isFinishDateTimePlanChange = false;
	/**
	 * Raised by fillTask before it writes the template's task type, so taskTypeChanged applies the
	 * new type without asking the user; taskTypeChanged lowers it again.
	 */
	protected boolean taskTypeIsChangedFromTemplate = false;
	/**
	 * Set in setItem for administrators, creators or initiators, and new tasks; while false,
	 * setComponentsEnabled disables the relations frame actions.
	 */
	protected boolean cardRelationsFrameActionsIsEnabled = false;
		

	@Inject
	protected ReportHidingHelperBean reportHidingHelperBean;

	@Inject
	protected CardAttachmentTools cardAttachmentTools;

	@Inject
	protected TemplateSettingHelper templateHelper;

	@Inject
	protected TaskmanService taskmanService;

	@Inject
	protected Security security;

	@Inject
	protected TextField<String> taskName;

	@Inject
	protected ResizableTextArea<String> fullDescr;

	@Inject
	protected BoxLayout percentCompletion;

	@Inject
	protected Label percentCompletionLabel;

	@Inject
	protected PickerField primaryTask;

	@Inject
	protected  Label primaryTaskLabel;

	@Inject
	protected LookupField taskType;

	@Inject
	protected CardRelationsFrame cardRelationsFrame;

	@Inject
	protected RuntimePropertiesFrame runtimePropertiesFrameMain;

	@Inject
	protected RuntimePropertiesFrame runtimePropertiesFrameTab;

	@Inject
	protected CollectionDatasource<Priority, UUID> prioritiesDs;

	@Inject
	protected Label taskGroupLabel;

	@Inject
	protected CollectionDatasource<TaskGroup, UUID> taskGroupsDs;

	@Inject
	protected Label durationLabel;

	@Inject
	protected BoxLayout durationBox;

	@Inject
	protected Label finishDateTimeFactLabel;

	@Inject
	protected BoxLayout finishDateTimeFactBox;

	@Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;

	@Inject
	protected Label confirmRequiredLabel;

	@Inject
	protected DateField finishDateTimePlan;

	@Inject
	protected Button reminderButton;

	@Inject
	protected ActionsFrame actionsFrame;

	@Inject
	protected CollectionDatasource<TaskType, UUID> taskTypesDs;

	@Inject
	protected BoxLayout resolutionsPane;

	/**
	 * Looked up by id in createCreateFromPatternAction; it is null when the layout has no such
	 * button, and every use checks for that.
	 */
	protected Button createFromPatternButton;

	@Inject
	protected PickerField parentCard;

	@Inject
	protected LookupField timeUnit;

	@Inject
	protected Label labourIntensity;

	@Inject
	protected TimeSource timeSource;

	@Inject
	protected WorkCalendarService workCalendarService;

	@Inject
	protected OrgStructureService orgStructureService;

	@Inject
	protected CheckBox reassignEnabled;

	@Inject
	protected CheckBox refuseEnabled;

	@Inject
	protected CheckBox confirmRequired;

	@Inject
	protected Label reassignEnabledLabel;

	@Inject
	protected Label refuseEnabledLabel;

	/**
	 * Container that receives one link button per task group from initTaskGroupField.
	 */
	@Named("taskGroups")
	protected BoxLayout taskGroup;

	@Named("finishDateTimePlan")
	protected DateField finishDateTimePlanDateField;

	@Inject
	protected TextField<Integer> duration;

	/**
	 * Role datasources owned by the roles frame's own datasource context and resolved in
	 * findStandardComponents; the temporary one holds the rows the user edits before commit.
	 */
	protected CollectionDatasourceImpl<CardRole, UUID> tmpCardRolesDs;
	protected CollectionDatasource<ProcRole, UUID> procRolesDs;

	@Named("cardRolesFrame.rolesTable")
	protected Table rolesTable;

	@Named("print")
	protected PopupButton printButton;

	@Inject
	protected Label initiatorLabelCaption;

	@Inject
	protected Label initiatorLabel;

	@Inject
	protected Label executorLabelCaption;

	@Inject
	protected Label controllerLabelCaption;

	@Inject
	protected Label controllerLabel;

	@Inject
	protected Label executorLabel;

	@Inject
	protected CardCommentFrame cardCommentFrame;

	@Inject
	protected UserFormatTools userFormatTools;

	@Inject
	protected ThesisReportService thesisReportService;



    @Override
    public void init(Map<String, Object> params) {
		super.init(params);

		// Early reference from the launch parameters; postInit swaps it for the instance the
		// editor really edits.
		task = (Task) WindowParams.ITEM.getEntity(params);

		isNewSelfAssignedTask = BooleanUtils.isTrue((Boolean)params.get("isSelfAssignedTask"));

		isDependentTask = BooleanUtils.isTrue((Boolean)params.get("isDependentTask"));
		// The flag is removed from the params map once it has been read into the field.
		if (isDependentTask) {
			params.remove("isDependentTask");
		}

		tmConfig = configuration.getConfig(TmConfig.class);
		numeratorType = tmConfig.getTaskNumeratorType();

		taskPattern = (AbstractTask) params.get("initialTemplate");

		defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);

		// Both lookups hide the empty option, so the user cannot pick a null task type or time
		// unit from them.
		taskType.setNullOptionVisible(false);
		timeUnit.setNullOptionVisible(false);

		initTaskGroupField();

		initPercentCompletionSlider();

		// The property listener must exist before later setup writes to the task, so that name,
		// process, type and plan-date changes made during setup are handled.
		createCardDsListener();
		createCreateFromPatternAction();

		initPrimaryTaskField();

		initCardFrames();

		// Shows the number of card relations on the relations tab caption.
		addCounterOnTab(cardRelationsDs, "cardRelationsTab");

		initReminderButton();

		addAttachmentTabChangeListener();

		initDurationField();
	}

	@Override
	protected void postInit() {
		super.postInit();
		// From here on the field points at the edited instance. Turning off category-from-type
		// makes every later doChangeTaskType copy the task type into the category.
		task = (Task) getItem();
		task.setInitCategoryFromTaskType(false);
		initHeaderParticipants();
		addValidatedTabs();
	}

	protected void addValidatedTabs() {
		// The roles tab is registered for validation only when the tab sheet contains it.
		if (cardTabSheetHelper.hasTab(tabsheet, "rolesTab")) {
			cardTabSheetHelper.addValidatedTab("rolesTab");
		}
	}

	@Override
	protected ComponentContainer getStateHolder() {
		return (ComponentContainer) getComponent("stateHolder");
	}

	@Override
	protected Component createState() {
		// A task in state New shows its localized state as a bold label; other states use the
		// superclass widget.
		if (WfUtils.isCardInState(((Card) getItem()), "New")) {
			Label label = componentsFactory.createComponent(Label.class);
			label.setStyleName("thesis-bold");
			label.setValue(((Task) getItem()).getLocState());
			return label;
		} else {
			return super.createState();
		}
	}



	/**
	 * Empty override: the superclass behaviour is not run for this editor.
	 */
	@Override
	protected void hideProcHeaderBox() {
	}

	/**
	 * Fills the header with executor, initiator and controller only for a saved task past state
	 * New; an empty user hides the caption and value. The role scan keeps the last controller
	 * found. For DelayedStart or Canceled with exactly one executor role, that role's user
	 * replaces the executor label; with two executor roles the label keeps the task's own
	 * executor.
	 */
	protected void initHeaderParticipants() {
		T task = getItem();
		if (!isNewItem(task)
			&& !TaskState.New.getId().equals(task.getState())) {

			String userName = task.getExecutor() != null ? userFormatTools.formatOfficial(task.getExecutor()) : "";
			setExecutorLabelsVisible(task.getExecutor() != null, userName);

			userName = task.getInitiator() != null ? userFormatTools.formatOfficial(task.getInitiator()) : "";
			setInitiatorLabelsVisible(task.getInitiator() != null, userName);

			List<CardRole> executors = new ArrayList<>();
			User controller = null;
			if (task.getRoles() != null) {
				for (CardRole cardRole : task.getRoles()) {
					if ("30-Controller".equals(cardRole.getCode())) {
						controller = cardRole.getUser();
					}
					if ("20-Executor".equals(cardRole.getCode())) {
						executors.add(cardRole);
					}
				}
			}
			setControllerLabelsVisible(controller != null, controller != null ? userFormatTools.formatOfficial(controller) : "");


			if ((TaskState.DelayedStart.getId().equals(task.getState())
					|| TaskState.Canceled.getId().equals(task.getState()))
					&& executors.size() == 1) {
				userName = executors.get(0).getUser() != null ? userFormatTools.formatOfficial(executors.get(0).getUser()) : "";
				setExecutorLabelsVisible(true, userName);
			}
		}
	}

	/**
	 * Caption and value share visibility; text is written only when shown, so a hidden label keeps
	 * whatever it held before.
	 */
	protected void setExecutorLabelsVisible(boolean visible, String text) {
		executorLabelCaption.setVisible(visible);
		executorLabel.setVisible(visible);
		if (visible) {
			executorLabel.setValue(text);
		}
	}

	protected void setControllerLabelsVisible(boolean visible, String text) {
		controllerLabelCaption.setVisible(visible);
		controllerLabel.setVisible(visible);
		if (visible) {
			controllerLabel.setValue(text);
		}
	}

	protected void setInitiatorLabelsVisible(boolean visible, String text) {
		initiatorLabelCaption.setVisible(visible);
		initiatorLabel.setVisible(visible);
		if (visible) {
			initiatorLabel.setValue(text);
		}
	}

	/**
	 * The temporary role and process role datasources live in the roles frame's datasource
	 * context, not the screen's, so they are fetched from there after the standard components.
	 */
	@Override
	protected void findStandardComponents() {
		super.findStandardComponents();

		tmpCardRolesDs = (CollectionDatasourceImpl) cardRolesFrame.getDsContext().get("tmpCardRolesDs");
		procRolesDs = cardRolesFrame.getDsContext().get("procRolesDs");
	}

	protected void createCreateFromPatternAction() {
		createFromPatternButton = (Button) getComponent("createFromPatternButton");
		if (createFromPatternButton != null) {
			// The button gets the editor-specific pattern action defined at the end of this class.
			createFromPatternButton.setAction(new EditorCreateTaskFromPatternAction(this));
		}
	}

	/**
	 * The lookup passes the edited task as "exclItem" and raises SelectPrimaryTask, so the picker
	 * opens in primary-task mode without offering the task itself. The default "open" action is
	 * then replaced by a fresh one from addOpenAction.
	 */
	protected void initPrimaryTaskField() {
		primaryTask.addAction(new PickerField.LookupAction(primaryTask) {
			@Override
			@Nullable
			public Map<String, Object> getLookupScreenParams() {
				Map<String, Object> lookupParams = new HashMap<>();
				lookupParams.put("exclItem", TaskEditor.this.getItem());
				lookupParams.put("SelectPrimaryTask", true);
				return lookupParams;
			}

		});
		primaryTask.removeAction(primaryTask.getAction("open"));
		primaryTask.addOpenAction();
	}



	/**
	 * Refreshes the groups and adds one link-styled button per group, whose click opens that
	 * group's editor and updates the caption after a save. A null group item gives a button with
	 * no caption whose click only shows a notification. With no groups the area and its label are
	 * hidden.
	 */
	protected void initTaskGroupField() {


		taskGroupsDs.refresh();
		if (taskGroupsDs.size() > 0) {
			for (UUID uuid : taskGroupsDs.getItemIds()) {
				TaskGroup tg = taskGroupsDs.getItem(uuid);
				Button button = (Button) componentsFactory.createComponent("button");
				if (tg != null) {
					button.setCaption(tg.getName());
				}
				button.addClickListener(event -> openTaskGroup(tg, button));
				// Styles are set on the unwrapped Vaadin button because the link look is a Vaadin
				// style name.
				com.vaadin.ui.Button vButton = (com.vaadin.ui.Button) WebComponentsHelper.unwrap(button);
				vButton.setStyleName("link");
				vButton.addStyleName("thesis-task-group-link");
				taskGroup.add(button);
			}
		} else {
			taskGroup.setVisible(false);
			taskGroupLabel.setVisible(false);
		}
	}

	@Override
	protected String getShowProcessScreen() {
		return "taskProcessVisualizationFrame";
	}

	/**
	 * Registered only when the roles frame exists. Dispatches by property name to the four
	 * handlers below; other properties are ignored here. A second listener from
	 * createFinishDateCalculationListener also reacts to finishDateTimePlan.
	 */
	protected void createCardDsListener()
	{
		if (cardRolesFrame != null) {
			cardDs.addItemPropertyChangeListener(e -> {
				String property = e.getProperty();
				T source = e.getItem();
				Object prevValue = e.getPrevValue();
				Object value = e.getValue();

				switch (property) {
					case "taskName": {
						taskNameChanged(source, prevValue, value);
						break;
					}
					case "proc": {
						procChanged(source, prevValue, value);
						break;
					}
					case "taskType": {
						taskTypeChanged(source, prevValue, value);
						break;
					}
					case "finishDateTimePlan": {
						finishDateTimePlanChanged(source, prevValue, value);
						break;
					}
				}
			});
		}
	}

	/**
	 * The roles frame is told of every process change, including to null; default actors are
	 * filled only for a real process.
	 */
	protected void procChanged(T source, @Nullable Object prevValue, @Nullable Object value) {
		cardRolesFrame.procChanged((Proc) value);
		if (value != null) {
			cardRolesFrame.initDefaultActors((Proc) value);
		}
	}

	/**
	 * Copies the task name into the full description only while the description is null or
	 * whitespace, so a typed description is never overwritten. Values are read from the fields,
	 * not from the event.
	 */
	protected void taskNameChanged(T source, @Nullable Object prevValue, @Nullable Object value) {
		String name = taskName.getValue();
		String descr = fullDescr.getValue();
		if (descr == null || descr.trim().equals("")) {
			fullDescr.setValue(name);
		}
	}

	/**
	 * Decides how a type change is applied. Example: changing type A to B asks for confirmation;
	 * Yes applies B and fills an empty priority; Cancel raises cancelChangeTaskType and sets A
	 * back, and that second event clears the flag and re-applies the layout for A. A change made
	 * by a template, a first assignment (previous value null) or a repeat of the same value
	 * applies directly.
	 */
	protected void taskTypeChanged(T source, @Nullable Object prevValue, @Nullable Object value) {
		if (cancelChangeTaskType) {
			cancelChangeTaskType = false;
			doChangeTaskType();
			return;
		}

		if (prevValue != null && !prevValue.equals(value)) {
			if (taskTypeIsChangedFromTemplate) {
				doChangeTaskType();
				taskTypeIsChangedFromTemplate = false;
			} else {
				showOptionDialog(
						getMessage("changeType.caption"),
						getMessage("changeType.body"),
						MessageType.CONFIRMATION,
						new Action[]{
								new DialogAction(DialogAction.Type.YES, true) {
									public void actionPerform(Component component) {
										doChangeTaskType(true);
									}
								},
								new DialogAction(DialogAction.Type.CANCEL) {
									public void actionPerform(Component component) {
										cancelChangeTaskType = true;
										taskType.setValue(prevValue);
									}
								}
						});
			}
		} else {
			doChangeTaskType();
		}
	}

	/**
	 * Any edit, including ones made by code, counts as a change for finishDateTimePlanValidate.
	 */
	protected void finishDateTimePlanChanged(T source, @Nullable Object prevValue, @Nullable Object value) {
		isFinishDateTimePlanChange = true;
	}

	protected void doChangeTaskType() {
		doChangeTaskType(false);
	}

	/**
	 * Keeps the category equal to the task type while category-from-type is off (postInit turns it
	 * off), then recomputes tabs and field access for the new type, shows the parent-access notice
	 * if needed, and fixes field values.
	 */
	protected void doChangeTaskType(boolean resetPriority) {
		Task taskItem = (Task) getItem();
		if (!taskItem.getInitCategoryFromTaskType()) {
			taskItem.setCategory(taskItem.getTaskType());
		}
		adjustForTaskType((Task) getItem());
		displayParentCardAccessIfNotVisible();
		refreshFieldValues(resetPriority);
	}

	/**
	 * For each screen field whose id is listed in the task type's field infos: a field the new
	 * type hides is cleared to null, and a visible priority field gets the default priority when
	 * resetPriority is set and the priority is empty. It runs after adjustForTaskType so
	 * visibility already reflects the new type.
	 */
	protected void refreshFieldValues(boolean resetPriority) {
		if (((Task)getItem()).getTaskType() != null){
			for (Component component : getComponents()) {
				if (component instanceof Field) {
					Field field = (Field) component;
					if (field.getId() != null &&
							((Task)getItem()).getTaskType().getField(field.getId()) != null){
						if (!field.isVisible()) {
							field.setValue(null);
						} else {
							if ("priority".equals(field.getId()) && resetPriority) {
								setDefaultTaskPriorityIfEmpty((Task) getItem());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The label left of the slider shows the integer percent, for example 42.7 shows "42%". The
	 * listener writes into the task field, and the label starts from the slider's initial value.
	 */
	protected void initPercentCompletionSlider() {
		percentCompletionSlider = new Slider(0, 100);

		final com.vaadin.ui.Label labelSlider = new com.vaadin.ui.Label("0%");
		labelSlider.addStyleName("thesis-slider");
		labelSlider.setWidth("4em");
		percentCompletionSlider.setWidth("100%");
		percentCompletionSlider.setImmediate(true);

		HorizontalLayout vHLayount = new HorizontalLayout();
		vHLayount.setWidth("100%");
		vHLayount.addComponent(labelSlider);
		vHLayount.addComponent(percentCompletionSlider);
		vHLayount.setComponentAlignment(percentCompletionSlider, com.vaadin.ui.Alignment.MIDDLE_RIGHT);
		vHLayount.setComponentAlignment(labelSlider, com.vaadin.ui.Alignment.MIDDLE_LEFT);
		vHLayount.setExpandRatio(percentCompletionSlider, 1);
		((Layout) WebComponentsHelper.unwrap(percentCompletion)).addComponent(vHLayount);

		percentCompletionSlider.addValueChangeListener((Property.ValueChangeListener & Serializable) event -> {
				task.setPercentCompletion(percentCompletionSlider.getValue().intValue());
				labelSlider.setValue(percentCompletionSlider.getValue().intValue() + "%");
		});
		labelSlider.setValue(percentCompletionSlider.getValue().intValue() + "%");
	}

	/**
	 * beforeCommit numbers the edited task when numbering is ON_COMMIT and adds pending reminders
	 * to the commit set. afterCommit hands the saved card roles to both role datasources, clears
	 * the actor field map, hides the dependent-task action when a committed task's state matches
	 * one of the two listed values, empties the reminder list and reloads application folders for
	 * the task.
	 */
	@Override
	protected void createDsContextListener() {
		getDsContext().addListener(new DsContext.CommitListener() {
			@Override
			public void beforeCommit(CommitContext context) {
				if (NumeratorType.ON_COMMIT == numeratorType) {
					for (Entity it : context.getCommitInstances()) {
						// Identity comparison: only the very instance held in the task field is
						// numbered, and the scan stops at it.
						if (it == task) {
							Task t = (Task) it;
							if (StringUtils.isEmpty(t.getNum())) {
								NumerationService ns = AppBeans.get("docflow_NumerationService");
								t.setNum(ns.getNextNumber(task));
							}
							break;
						}
					}

				}
				if (remindersToCommit != null) {
					context.getCommitInstances().addAll(remindersToCommit);
				}

			}

			@Override
			public void afterCommit(CommitContext context, Set<Entity> result) {
				// Only committed CardRole instances are collected; committed() on each role
				// datasource then treats them as saved.
				Set<Entity> list = new HashSet<>();

				for (final Entity entity : result) {
					if (entity instanceof CardRole) {
						list.add(entity);
					}
				}
				if (cardRolesFrame != null) {
					cardRolesFrame.getActorFieldsMap().clear();
					if (tmpCardRolesDs != null) {
						tmpCardRolesDs.committed(list);
					}
					if (cardRolesDs != null) {
						((CollectionPropertyDatasourceImpl) (Object) cardRolesDs).committed(list);
					}
				}
				for (Entity entity : context.getCommitInstances()) {
					if (entity instanceof Task
							&& (",Finished,".equals(((Task) entity).getState())
							|| ",FinishedByInitiator,".equals(((Task) entity).getState()))) {
						createSubCardButton.getAction("createDependentTask").setVisible(false);
					}
				}

				//clear reminders to commit
				remindersToCommit.clear();
				DocflowApp.getInstance().getMainWindow().reloadAppFolders(Collections.singletonList(getItem()));
			}
		});
	}

	/**
	 * Fills the labour label only when both labour intensity and the actual finish date are set,
	 * formatting the "labour" message with the amount and a unit word for minute, hour or day. A
	 * null unit formats with an empty unit; a unit outside these three cases leaves the label
	 * unchanged.
	 */
	protected void initLabourIntensity() {
		if (task.getLabourIntensity() != null
				&& task.getFinishDateTimeFact() != null) {
			if (task.getLabourUnit() != null) {

				switch (task.getLabourUnit()) {
					case MINUTE: {
						labourIntensity.setValue(String.format(getMessage("labour"), task.getLabourIntensity(),
								getMessage("minute")));
						break;
					}
					case HOUR: {
						labourIntensity.setValue(String.format(getMessage("labour"), task.getLabourIntensity(),
								getMessage("hour")));
						break;
					}
					case DAY: {
						labourIntensity.setValue(String.format(getMessage("labour"), task.getLabourIntensity(),
								getMessage("day")));
						break;
					}
				}

			} else {
				labourIntensity.setValue(String.format(getMessage("labour"), task.getLabourIntensity(), ""));
			}
		}
	}

	@Override
	protected DefaultCardAccessData createAccessData() {
		// Access data is a prototype bean created from this screen's parameters, so each editor
		// gets its own instance.
		return AppBeans.getPrototype("thesis_TaskAccessData", getContext().getParams());
	}

	@Override
	protected TaskAccessData getAccessData() {
		return (TaskAccessData) accessData;
	}

	@Override
	protected void applyAccessData() {
		super.applyAccessData();

		// Each runtime properties frame is hidden when access data does not place properties in
		// its location; the pattern button stays only for a new card.
		if (runtimePropertiesFrameMain != null && !getAccessData().getRuntimePropertiesInMainTab()) {
			runtimePropertiesFrameMain.setVisible(false);
		}
		if (runtimePropertiesFrameTab != null && !getAccessData().getRuntimePropertiesInSeparateTab()) {
			runtimePropertiesFrameTab.setVisible(false);
		}
		if (!getAccessData().isNew() && createFromPatternButton != null) {
			createFromPatternButton.setVisible(false);
		}
	}

	protected void initDurationField() {
		duration.addValueChangeListener(new DurationValueChangeListener());
	}

	/**
	 * For a new task only pending reminders count; for a saved one the service's stored count is
	 * added. Example: 2 saved and 1 pending gives "(3)"; a total of 0 gives an empty caption.
	 */
	protected void setReminderCaption() {
		int c;
		Task currentTask = getItem() != null ? (Task) getItem() : task;
		if (PersistenceHelper.isNew(currentTask)) {
			c = remindersToCommit.size();
		} else {
			CardService cardService = AppBeans.get("docflow_CardService");
			c = cardService.getCardRemindersCount(currentTask) + remindersToCommit.size();
		}
		reminderButton.setCaption(c > 0 ? "(" + c + ")" : "");
	}

	/**
	 * The dialog receives the task, its plan date, the user and the pending list. On "ok" the
	 * pending list is replaced by the dialog's commit instances; on any close the caption is
	 * recounted. getCaption returns an empty string because the caption text comes from
	 * setReminderCaption.
	 */
	protected void initReminderButton() {
		reminderButton.setAction(new AbstractAction("reminderButton") {
			@Override
			public void actionPerform(Component component) {
				getDialogOptions().setWidth(545f);

				Map<String,Object> windowParams = new HashMap<>();
				windowParams.put("card", getItem());
				windowParams.put("finishDate", ((Task)getItem()).getFinishDateTimePlan());
				windowParams.put("user", userSession.getCurrentOrSubstitutedUser());
				windowParams.put("toCommit", remindersToCommit);
				ReminderBrowser window = (ReminderBrowser) openWindow("tm$Reminder.browse", WindowManager.OpenType.DIALOG, windowParams);
				window.addListener(actionId -> {
					if ("ok".equals(actionId)) {
						remindersToCommit.clear();
						remindersToCommit.addAll(window.getCommitInstances());
					}
					setReminderCaption();
				});
			}

			@Override
			public String getCaption() {
				return "";
			}
		});

		setReminderCaption();
	}

	/**
	 * Reloads the template with the "edit" view and treats a null result as a read denial. It then
	 * copies roles (skipped for self-assigned tasks), task type without the confirmation dialog,
	 * cloned attachments, projects, start type and the fields from getFieldsToCopy, fills default
	 * type and priority, merges attachments, copies category attributes and removes references to
	 * removed entities.
	 */
	protected void fillTask(TaskPattern taskPattern) {
		LoadContext<? extends TaskPattern> ctx = new LoadContext(metadata.getExtendedEntities().getEffectiveClass(TaskPattern.class))
				.setId(taskPattern.getId())
				.setView("edit");
		taskPattern = dataService.load(ctx);
		if (taskPattern == null) {
			throw new AccessDeniedException(PermissionType.ENTITY_OP, "tm$TaskPattern:read");
		}
		if (!isNewSelfAssignedTask) {
			fillRolesFromPattern(taskPattern);
		}

		if (ObjectUtils.notEqual(((Task) getItem()).getTaskType(), taskPattern.getTaskType())) {
			taskTypeIsChangedFromTemplate = true;
			taskType.setValue(taskPattern.getTaskType());
		}


		// Attachments are cloned with all their versions and pointed at this task, so the template
		// keeps its own files.
		for (CardAttachment attachment: taskmanService.cloneAttachmentsWithAllVersions(taskPattern.getAttachments(), task)) {
			attachment.setCard(task);
			addedAttachment.add(attachment);
		}

		// When the task's update-primary-task-from-template flag is set, the primary task is
		// cleared here.
		if (task.isUpdatePrimaryTaskFromTemplate()) {
			task.setPrimaryTask(null);
		}
		primaryTask.setEditable(true);
		task.setProjects(taskPattern.getProjects());
		task.setProject(taskPattern.getProject());
		// Projects are also added to the projects datasource so the projects tab shows them at
		// once.
		for (Project project : taskPattern.getProjects()) {
			cardProjectsDs.addItem(project);
		}

		//fill startTaskType
		task.setStartTaskType(taskPattern.getStartTaskType());

		for (String fieldName : getFieldsToCopy()) {
			Component component = getComponent(fieldName);
			// A field is copied only when its component exists and is visible, so fields hidden by
			// the current task type keep the task's own value.
			if (component != null && component.isVisible()) {
				if (fieldName.equals("duration")) {
					// A template duration recomputes the plan date on the working calendar from
					// the task's creation time, for example a duration of 3 in days adds 3 working
					// days via addInterval. Without a duration, plan date and duration are
					// cleared.
					if (taskPattern.getDuration() != null) {
						Date finishDateTimePlan = workCalendarService.addInterval(task.getCreateDateTime(),
								taskPattern.getDuration(), taskPattern.getTimeUnit());
						task.setFinishDateTimePlan(finishDateTimePlan);
						task.setDuration(taskPattern.getDuration());
					} else {
						task.setFinishDatePlan(null);
						task.setDuration(null);
					}
					timeUnit.setValue(taskPattern.getTimeUnit());
				} else if (fieldName.equals("percentCompletion")) {
						try {
							// The template holds the percentage as text; a missing value becomes
							// 0. An out-of-range value makes the slider throw, and the exception
							// is caught and ignored.
							percentCompletionSlider.setValue(taskPattern.getValue(fieldName)!= null ? Double.parseDouble((String) taskPattern.getValue(fieldName)) : 0 );
						} catch (Slider.ValueOutOfBoundsException e) {
						}

				} else if ("parentCard".equals(fieldName)) {
						// The parent card is copied only when the task's
						// update-parent-card-from-template flag is set.
						if (task.isUpdateParentCardFromTemplate()) {
							((HasValue) component).setValue(taskPattern.getValue(fieldName));
						}
				} else {
					((HasValue) component).setValue(taskPattern.getValue(fieldName));
				}
			}
		}

		setDefaultTaskTypeAndPriorityIfEmpty();

		if (task.getAttachments() != null) {
			addedAttachment.addAll(task.getAttachments());
		}
		task.setAttachments(addedAttachment);
		initAttachments(task);
		// The attachments datasource is committed only when the task already carries a creation
		// timestamp.
		if (task.getCreateTs() != null) {
			attachmentsDs.commit();
		}
		initCategoryAttrsFromCard(taskPattern, true);
		TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(task);
	}

	/**
	 * A new mutable list is built on each call. Order matters: finishDateTimePlan is copied before
	 * duration, so a template duration then overrides the copied plan date.
	 */
	protected List<String> getFieldsToCopy() {
		return new ArrayList<>(Arrays.asList("fullDescr", "description",
				"finishDateTimePlan", "duration", "taskName", "priority",
				"refuseEnabled", "reassignEnabled", "controlEnabled", "timeUnit", "confirmRequired", "parentCardAccess", "parentCard"));
	}

	protected void setDefaultTaskTypeAndPriorityIfEmpty() {
		// Missing values come from DefaultEntityConfig; existing values are kept.
		if (task.getTaskType() == null) {
			task.setTaskType(defaultEntityConfig.getTaskTypeDefault());
		}

		setDefaultTaskPriorityIfEmpty(task);
	}

	protected void setDefaultTaskPriorityIfEmpty(Task task) {
		if (task.getPriority() == null) {
			task.setPriority(defaultEntityConfig.getPriorityDefault());
		}
	}

	/**
	 * Drops the current security rows, copies the template's permits for the copied codes into
	 * externalCardAcl in template-to-card mode, then lets the superclass refill the security
	 * frame.
	 */
	protected void addItemsToSecurityFrame(AbstractTask taskPattern) {
		clearSecurityDs();
		externalCardAcl = cardSecurityService.copyPermits(taskPattern, task, getCopiedCodes(), CardSecurityService.CopyPermitsMode.TEMPLATE_TO_CARD, false);
		super.addItemsToSecurityFrame();
	}

	/**
	 * For a dependent task, adds an executor row with no user from the default process when the
	 * task has no executor role yet, so the user has to fill it before commit passes
	 * validExecutorsForDependentTask.
	 */
	protected void setExecutorDependentTask() {
		if (cardRolesFrame != null) {
			boolean executorFound = CollectionUtils.exists(task.getRoles(),
					role -> "20-Executor".equals(role.getCode())
			);
			if (!executorFound) {
				Proc defaultProc = taskmanService.getDefaultProc();
				cardRolesFrame.addProcActor(defaultProc, "20-Executor", null, true, true);
			}
		}
	}

	/**
	 * Runs only when the template has roles. All current role rows are removed and only the
	 * template roles that security tools report as assignable are added, in template order. The
	 * frame's scroll listener is off during the bulk add and back on afterwards.
	 */
	protected void fillRolesFromPattern(AbstractTask taskPattern) {
		if (taskPattern.getRoles() != null && taskPattern.getRoles().size() > 0) {


			removeEmptyRoles(taskPattern);

			for (CardRole taskRole : new ArrayList<>(tmpCardRolesDs.getItems())){
				tmpCardRolesDs.removeItem(taskRole);
			}
			Collection<CardRole> assignableCardRoles = securityTools.getAssignable(taskPattern.getRoles());
			Collection<CardRole> applyCardRoles = new ArrayList<>();
			for (CardRole role : taskPattern.getRoles()) {
				if (assignableCardRoles.contains(role)) {
					applyCardRoles.add(role);
				}
			}
			((TsCardRolesFrame) cardRolesFrame).setScrollListenerEnabled(false);

			for (CardRole role : applyCardRoles) {
				addProcActor(taskPattern, role);
			}

			((TsCardRolesFrame) cardRolesFrame).setScrollListenerEnabled(true);

			// re-applying the editable state refreshes the underlying vaadin table
			com.vaadin.v7.ui.Table vTable = (com.vaadin.v7.ui.Table) WebComponentsHelper.unwrap(rolesTable);
			// Setting the editable flag to its own value makes the Vaadin table redraw; the page
			// is then scrolled to the first role.
			vTable.setEditable(vTable.isEditable());
			vTable.setCurrentPageFirstItemId(tmpCardRolesDs.firstItemId());
		}
	}

	/**
	 * For each template role whose user is null or active, removes task rows with the same role
	 * code that have no user. Example: a template "20-Executor" with an active user removes an
	 * empty "20-Executor" row from the task.
	 */
	protected void removeEmptyRoles(AbstractTask taskPattern) {
		for (CardRole patternRole : taskPattern.getRoles()) {
			if (patternRole.getUser() == null || patternRole.getUser().getActive()) {
				for (CardRole taskRole : new ArrayList<>(tmpCardRolesDs.getItems())){
					if (patternRole.getCode().equals(taskRole.getCode()) && taskRole.getUser() == null) {
						tmpCardRolesDs.removeItem(taskRole);
					}

				}
			}
		}
	}

	/**
	 * The actor is added under the template's process, with the role's code, user and both
	 * notification settings.
	 */
	protected void addProcActor(AbstractTask taskPattern, CardRole role) {
		cardRolesFrame.addProcActor(taskPattern.getProc(),
								role.getCode(),
								role.getUser(),
								role.getNotifyByEmail(),
								role.getNotifyByCardInfo());
	}

	/**
	 * A new task gets the current time as creation time and state New, and a plan date derived
	 * from any preset duration. Without a process it loads the default process with the
	 * "task-edit" view. The actions frame is set up only when a process exists, and the priority
	 * and task type lists are refreshed last.
	 */
	@Override
	protected void initNewItem(T item) {
		super.initNewItem(item);

		item.setCreateDateTime(timeSource.currentTimestamp());
		item.setState(TaskState.New.getId());

		if (item.getDuration() != null) {
			Date finishDateTimePlan =
					workCalendarService.addInterval(item.getCreateDateTime(), item.getDuration(), item.getTimeUnit());
			item.setFinishDateTimePlan(finishDateTimePlan);
		}

		if (item.getProc() == null) {
			LoadContext<Proc> ctx = new LoadContext(Proc.class);
			Proc defaultProc = taskmanService.getDefaultProc();
			ctx.setId(defaultProc.getId());
			ctx.setView("task-edit");
			item.setProc(dataService.load(ctx));
		}

		if (item.getProc() != null && actionsFrame != null) {
			actionsFrame.initActions(item, false);
		}

		cardRolesFrame.procChanged(item.getProc());
		refreshPrioritiesDs();
		refreshTaskTypesDs();
	}

	protected void refreshPrioritiesDs() {
		prioritiesDs.refresh();
	}

	protected void refreshTaskTypesDs() {
		taskTypesDs.refresh();
	}

	@Override
	protected void initCardRolesFrame() {
		super.initCardRolesFrame();
		// After the superclass setup, the roles frame is told the task's current process.
		cardRolesFrame.procChanged(((Task) getItem()).getProc());
	}

	/**
	 * New roles and new attachments are passed to modifyItem of their datasources so the commit
	 * includes them; already saved ones are left alone.
	 */
	protected void persistAttachmentsAndCardRoles(Task item) {
		if (item.getRoles() != null) {
			for (CardRole cardRole : item.getRoles()) {
				if (PersistenceHelper.isNew(cardRole)) {
					cardRolesDs.modifyItem(cardRole);
				}
			}
		}

		if (item.getAttachments() != null) {
			for (CardAttachment attachment : item.getAttachments()) {
				if (PersistenceHelper.isNew(attachment)) {
					attachmentsDs.modifyItem(attachment);
				}
			}
		}
	}

	/**
	 * Applies only to a new self-assigned task: reassignment is enabled, every role row is
	 * removed, and one row with sort order 1 and the current or substituted user is created for
	 * each process role coded as initiator or executor.
	 */
	protected void selfAssignedTaskRolesInit() {
		//init roles for self-assigned task
		T task = getItem();
		if (Boolean.valueOf(isNewSelfAssignedTask) != null && isNewSelfAssignedTask) {
			task.setReassignEnabled(true);
			for (UUID uuid : new ArrayList<>(tmpCardRolesDs.getItemIds())) {
				tmpCardRolesDs.removeItem(tmpCardRolesDs.getItem(uuid));
			}
			for (UUID uuid : procRolesDs.getItemIds()) {
				ProcRole procRole = procRolesDs.getItem(uuid);
				if (procRole != null &&
						("10-Initiator".equals(procRole.getCode()) ||
								"20-Executor".equals(procRole.getCode())))
				{
					CardRole cr = metadata.create(CardRole.class);
					cr.setProcRole(procRole);
					cr.setCode(procRole.getCode());
					cr.setSortOrder(1);
					cr.setUser(userSession.getCurrentOrSubstitutedUser());
					cr.setCard(task);

					tmpCardRolesDs.addItem(cr);
				}
			}
		}
	}

	/**
	 * Completes setup once the item is known. Caption shows the number in quotes or nothing. New
	 * tasks and saved tasks opened from a reminder get defaults, ON_CREATE numbering and, when
	 * dependent, a locked primary task. Process roles and default actors follow, then primary-task
	 * restrictions. adjustForTaskType runs before setComponentsEnabled and
	 * setComponentsVisibility, which read the access data it refreshes.
	 */
	@Override
	public void setItem(Entity item) {
		super.setItem(item);
		if (userSessionTools.isCurrentUserAdministrator()
				|| userSessionTools.isCurrentUserTaskCreatorOrInitiator(task)
				|| PersistenceHelper.isNew(task)) {
			cardRelationsFrameActionsIsEnabled = true;
		}

		getFrame().setCaption(messages.formatMessage(this.getClass(), "taskEditor.caption",
				task.getNum() != null ? "'" + task.getNum() + "'" : ""));
		initLabourIntensity();
		initPercentCompletionField();
		isSelfAssignedTask = taskmanService.isSelfAssignedTask(task, userSession.getCurrentOrSubstitutedUser());
		// A saved task reopened from a reminder is treated like a new one for defaults.
		if (PersistenceHelper.isNew(task)
				|| (fromReminder && !PersistenceHelper.isNew(task))) {
			initTaskByDefault();

			if (numeratorType == NumeratorType.ON_CREATE && StringUtils.isEmpty(task.getNum())) {
				NumerationService ns = AppBeans.get("docflow_NumerationService");
				task.setNum(ns.getNextNumber(task));
			}

			if (task.getPrimaryTask() != null) {
				primaryTask.setEditable(false);
				setExecutorDependentTask();
			}

		}
		if (task.getProc() != null) {
			cardRolesFrame.procChanged(task.getProc());
			if ((fromReminder && !PersistenceHelper.isNew(task)) || PersistenceHelper.isNew(task)) {
				initDefaultActors();
			}

		}

		// With a primary task, only an administrator or the initiator may edit the plan date, and
		// the start-process action is hidden.
		if (task.getPrimaryTask() != null) {
			if (!userSessionTools.isCurrentUserAdministrator() && !userSessionTools.isCurrentUserTaskInitiator(task)) {
				finishDateTimePlanDateField.setEnabled(false);
			}
			Action startProcessAction = actionsFrame.getButtonAction("START_PROCESS_ACTION");
			if (startProcessAction != null) {
				startProcessAction.setVisible(false);
			}
		}

		fillRuntimePropertyFieldsFromPattern();
		createPrintActions();
		createFinishDateCalculationListener();
		adjustForTaskType(task);
		setComponentsEnabled();
		setComponentsVisibility();

		// Self-assigned roles are rebuilt after new roles and attachments are registered for
		// commit.
		persistAttachmentsAndCardRoles(task);
		selfAssignedTaskRolesInit();

		// When the name is read-only, focus starts on the task type instead.
		if (taskName != null && !taskName.isEditable()) {
			setFocusComponent("taskType");
		}
	}

	@Override
	protected void initActionsFrame() {
		// The task listener is registered before the superclass initializes the frame.
		actionsFrame.addListener(createTaskActionsFrameListener());
		super.initActionsFrame();
	}

	protected TaskActionsFrameListener createTaskActionsFrameListener() {
		return new TaskEditorActionsFrameListener(this, cardRolesFrame, getAccessData());
	}

	/**
	 * When the task was copied from another card, category attributes are seeded from that source.
	 */
	private void fillRuntimePropertyFieldsFromPattern() {
		if (task.getCopyFrom() != null) {
			initCategoryAttrsFromCard((AbstractTask) task.getCopyFrom());
		}
	}

	/**
	 * Applies the user's saved template when there is no launch template or the task was opened
	 * from a reminder; the name and description present before the fill are put back afterwards
	 * because the template overwrites them. Otherwise only default type and priority are filled.
	 * Category attributes come from the launch template, or, for a reminder with no saved
	 * template, from the task itself.
	 */
	protected void initTaskByDefault() {
		Task task = (Task) getItem();
		TaskPattern patternFromUserSetting = templateHelper.loadTemplate("ts_CardTemplateConfigurationStrategy", metadata.getClassNN(TaskPattern.class));
		boolean isFromReminder = fromReminder && !PersistenceHelper.isNew(task);
		if (patternFromUserSetting != null && (taskPattern == null || isFromReminder)) {
			String taskName = ((Task) getItem()).getTaskName();
			String fullDescr = ((Task) getItem()).getFullDescr();
			fillTask(patternFromUserSetting);
			addItemsToSecurityFrame(patternFromUserSetting);
			taskmanService.cloneTaskRoles(patternFromUserSetting, (AbstractTask) getItem());
			task.setCopyFrom(patternFromUserSetting);
			if (taskName != null) {
				((Task) getItem()).setTaskName(taskName);
			}
			if (fullDescr != null) {
				((Task) getItem()).setFullDescr(fullDescr);
			}

		} else {
			setDefaultTaskTypeAndPriorityIfEmpty();
		}

		if (taskPattern != null) {
			initCategoryAttrsFromCard(taskPattern, true);
		} else {
			if (patternFromUserSetting == null && isFromReminder) {
				initCategoryAttrsFromCard(task, true);
			}
		}
	}

	/**
	 * Only the single-argument overload is overridden; the two-argument calls in this class go to
	 * the inherited implementation.
	 */
	@Override
	protected void initCategoryAttrsFromCard(TsCard tsCard) {
		//intentionally does nothing: the task keeps its category
	}

	/**
	 * A null percent completion shows as 0; an out-of-range stored value is caught and ignored.
	 */
	protected void initPercentCompletionField() {
		try {
			if (task != null && task.getPercentCompletion() != null) {
				percentCompletionSlider.setValue((double) task.getPercentCompletion());
			} else {
				percentCompletionSlider.setValue(0.0);
			}
		} catch (Slider.ValueOutOfBoundsException ignore) {
		}
	}

	/**
	 * Adds sub-card, dependent-task and copy actions. Without create permission for the entity,
	 * the pattern button, copy and dependent actions are hidden; a task in one of the two listed
	 * finished states also hides the dependent action.
	 */
	@Override
	protected void createCreateSubCardActions() {
		createSubCardButton.addAction(AppBeans.getPrototype("thesis_CreateSubCardAction", "createSubCard", this));
		createSubCardButton.addAction(new CreateDependentTaskAction("createDependentTask", this));
		createSubCardButton.addAction(createCreateFromCurrentAction());

		if (!security.isEntityOpPermitted(cardDs.getMetaClass(), EntityOp.CREATE)) {
			if (createFromPatternButton != null) {
				createFromPatternButton.setVisible(false);
			}
			if (createSubCardButton != null) {
				createSubCardButton.getActionNN("actions.Copy").setVisible(false);
				createSubCardButton.getActionNN("createDependentTask").setVisible(false);
			}
		}
		if (createSubCardButton != null
				&& (",Finished,".equals(task.getState())
				|| ",FinishedByInitiator,".equals(task.getState()))) {
			createSubCardButton.getActionNN("createDependentTask").setVisible(false);
		}
	}

	protected CreateFromCurrentAction createCreateFromCurrentAction() {
		return new CreateFromCurrentAction("actions.Copy", this);
	}

	/**
	 * Each report is offered only when it is not hidden by configuration and the report service
	 * finds it available for the current user under its localized name.
	 */
	protected void createPrintActions() {
		if (printButton != null) {
			String reportName = messages.getMessage(ThesisPrintManager.class, "printTaskReportName");
			if (!reportHidingHelperBean.isReportHidden("printTask")
					&& thesisReportService.isReportAvailableForCurrentUser(reportName)) {
				printButton.addAction(new PrintReportAction("printTask", this, "printTaskReportName"));
			}
			reportName = messages.getMessage(ThesisPrintManager.class, "printTaskExecutionListReportName");
			if (!reportHidingHelperBean.isReportHidden("taskExecutionList")
					&& thesisReportService.isReportAvailableForCurrentUser(reportName)) {
				printButton.addAction(new PrintReportAction("printExecutionList", this, "printTaskExecutionListReportName"));
			}
		}
	}

	/**
	 * Handles three properties. A duration or unit change recomputes the plan date when the
	 * duration is non-negative and there is no primary task or the user is an administrator or
	 * initiator; a missing creation time or unit shows a notice and returns. A primary task that
	 * is not Finished clears the plan date. A plan date typed by the user clears the duration.
	 * Setting a primary task locks and clears the plan date and hides start-process.
	 */
	protected void createFinishDateCalculationListener() {
		//set finishDatePlan depending on duration and timeUnit
		//set finishDatePlan to null if primaryTask is set and primaryTask does not have Finished state
		cardDs.addItemPropertyChangeListener(e -> {
			String property = e.getProperty();
			Object value = e.getValue();

			switch (property) {
				case "duration":
				case "timeUnit": {
					Task task = (Task) getItem();
					if (task.getDuration() != null
						&& task.getDuration() >= 0
						&& (task.getPrimaryTask() == null
							|| userSessionTools.isCurrentUserAdministrator()
							|| userSessionTools.isCurrentUserTaskInitiator(task))) {
						Date createDateTime = task.getCreateDateTime();
						Integer duration = task.getDuration();
						TimeUnit timeUnit = task.getTimeUnit();

						if (createDateTime == null) {
							showNotification(getMessage("WorkCalendar.fillCreateDate"), NotificationType.HUMANIZED);
							return;
						}
						if (timeUnit == null) {
							showNotification(getMessage("WorkCalendar.fillTimeUnit"), NotificationType.HUMANIZED);
							return;
						}

						// Example: a duration of 2 in days is added on the working calendar to the
						// creation time, so non-working time is skipped by addInterval.
						Date finishDateTimePlan = workCalendarService.addInterval(createDateTime, duration, timeUnit);

						// Raised just before the write so the finishDateTimePlan branch below does
						// not treat this value as user input.
						isAutoFinishDate = true;
						task.setFinishDateTimePlan(finishDateTimePlan);
					}
					if (task.getPrimaryTask() != null
							&& !WfUtils.isCardInState(task.getPrimaryTask(), "Finished")) {
						finishDateTimePlan.setValue(null);
					}
					break;
				}
				case "finishDateTimePlan": {
					if (value != null) {
						if (isAutoFinishDate) {
							isAutoFinishDate = false;
							return;
						}
						// Here duration is the screen field; the local of that name exists only in
						// the duration case block.
						duration.setValue(null);
					}
					break;
				}
				case "primaryTask": {
					Action startProcessAction = actionsFrame.getButtonAction("START_PROCESS_ACTION");
					if (value != null) {
						setExecutorDependentTask();
						finishDateTimePlanDateField.setEnabled(false);
						finishDateTimePlanDateField.setValue(null);

						if (startProcessAction != null) {
							startProcessAction.setVisible(false);
						}
					} else {
						finishDateTimePlanDateField.setEnabled(true);

						if (startProcessAction != null) {
							startProcessAction.setVisible(true);
						}
					}
					break;
				}
			}
		});
	}



	/**
	 * Finds the first observer row of the current or substituted user and clears both notification
	 * settings; with no temporary role datasource nothing happens.
	 */
	protected void removeObserversNotifications() {
		if (tmpCardRolesDs != null) {
			User currentUser = userSession.getCurrentOrSubstitutedUser();
			CardRole observerCardRole = null;
			for (UUID id : tmpCardRolesDs.getItemIds()) {
				CardRole cr = tmpCardRolesDs.getItem(id);
				if (cr != null && cr.getCode().equals("90-Observer") && currentUser.equals(cr.getUser())) {
					observerCardRole = cr;
					break;
				}
			}
			if (observerCardRole != null) {
				observerCardRole.setNotifyByEmail(null);
				observerCardRole.setNotifyByCardInfo(null);
			}
		} else {
			return;
		}
	}

	/**
	 * Lists the tabs offered as hidden: projects only when the task has no projects; roles,
	 * security, history and log always; relations with a count suffix, for example " (3)" for 3
	 * relations and none for 0. getTabsToHide then filters the map.
	 */
	@Override
	protected void fillHiddenTabs() {
		if (cardProjectsDs == null || cardProjectsDs.getItemIds().isEmpty()) {
			hiddenTabs.put("cardProjectsTab", messages.getMessage(this.getClass(), "cardProjectsTab"));
		}

		hiddenTabs.put("rolesTab", messages.getMessage(this.getClass(), "rolesTab"));
		hiddenTabs.put("securityTab", messages.getMessage(this.getClass(), "securityTab"));
		hiddenTabs.put("openHistoryTab", messages.getMessage(this.getClass(), "openHistoryTab"));
		hiddenTabs.put("taskLogTab", messages.getMessage(this.getClass(), "taskLogTab"));

		Integer count = cardService.getCardRelationsCount(task);
		hiddenTabs.put("cardRelationsTab", messages.getMessage(this.getClass(), "cardRelationsTab") + (count > 0 ? " (" + count + ")" : ""));

		hiddenTabs = getTabsToHide(hiddenTabs);
	}

	@Override
	protected String getHiddenTabsConfig() {
		// A missing "taskman.invisibleTaskTab" property yields an empty string.
		return StringUtils.defaultString(AppContext.getProperty("taskman.invisibleTaskTab"));
	}

	/**
	 * The tab is shown only when access data puts runtime properties in a separate tab and the
	 * task's category has attributes. The caption comes from the task type with the category's id,
	 * which matches because doChangeTaskType sets the category to the task type itself.
	 */
	protected void initRuntimePropertiesTab() {
		TabSheet.Tab runtimePropertiesTab = tabsheet.getTab("runtimePropertiesTab");
		if (getAccessData() != null && getAccessData().getRuntimePropertiesInSeparateTab()) {
			if (runtimePropertiesTab != null) {
				if (task.getCategory() != null) {
					View view = new View(Category.class).addProperty("categoryAttrs");
					LoadContext<Category> ctx = new LoadContext(Category.class)
							.setId(task.getCategory().getId())
							.setView(view);
					Category category = dataService.load(ctx);
					if (category != null) {
						runtimePropertiesTab.setVisible(category.getCategoryAttrs() != null &&
								!category.getCategoryAttrs().isEmpty()
						);
						TaskType taskType = dataService.load(new LoadContext<>(TaskType.class).setId(category.getId()));
						if (taskType != null) {
							runtimePropertiesTab.setCaption(taskType.getAdditionalFieldsTabName());
						}
					}
				} else {
					runtimePropertiesTab.setVisible(false);
				}
			}
		} else {
			if (runtimePropertiesTab != null) {
				runtimePropertiesTab.setVisible(false);
			}
		}
	}

	/**
	 * Rebuilds the hidden tabs and field infos and lets access data visit every component, then
	 * applies each tab flag of the task type's field infos. Hiding the attachments tab also
	 * removes the card's attachments from the datasource. A hidden parent card field clears the
	 * parent access flag.
	 */
	protected void adjustForTaskType(Task task) {
		fillHiddenTabs();
		getAccessData().refreshFieldInfos(task);

		for (Component c : getComponents()) {
			getAccessData().visitComponent(c, getComponents());
		}

		initRuntimePropertiesTab();

		// set tab visibility
		if (task.getTaskType() != null) {
			for (FieldInfo fieldInfo : task.getTaskType().getFields()) {
				if ("propertySecurityTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "securityTab", fieldInfo.getVisible());
				} else if ("propertyHistoryTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "taskLogTab", fieldInfo.getVisible());
					setVisibleTabByValue(tabsheet, "openHistoryTab", fieldInfo.getVisible());
				} else if ("propertyCardCommentTab".equals(fieldInfo.getName())) {
					tabsheet.getTab("cardCommentTab").setVisible(fieldInfo.getVisible());
				}
				else if ("propertyTaskDependentTab".equals(fieldInfo.getName())) {
					tabsheet.getTab("taskDependentTab").setVisible(fieldInfo.getVisible());
				}
				else if ("propertyCardRelationsTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "cardRelationsTab", fieldInfo.getVisible());
				}
				else if ("propertyTaskTreeTab".equals(fieldInfo.getName())) {
					tabsheet.getTab("taskTreeTab").setVisible(fieldInfo.getVisible());
				}
				else if ("propertyAttachmentsTab".equals(fieldInfo.getName())) {
					tabsheet.getTab("attachmentsTab").setVisible(fieldInfo.getVisible());
					if (!fieldInfo.getVisible()) {
						Collection<CardAttachment> cardAttachments = cardAttachmentTools.getAttachmentByCard(task);
						for (CardAttachment cardAttachment : cardAttachments) {
							attachmentsDs.removeItem(cardAttachment);
						}
					}
				} else if ("propertyCardProjectsTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "cardProjectsTab", fieldInfo.getVisible());
				}
				else if ("propertyRolesTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "rolesTab", fieldInfo.getVisible());
				}
				else if ("propertyTaskLogTab".equals(fieldInfo.getName())) {
					setVisibleTabByValue(tabsheet, "taskLogTab", fieldInfo.getVisible());
				}
			}
			cardTabSheetHelper.refreshAdditionalInfoButtonActions(hiddenTabs);
			initParentCardAccessVisible(task);
			if (!parentCard.isVisible()) {
				parentCardAccess.setValue(null);
			}
		}
	}

	protected void initCardFrames() {
		cardRelationsFrame.addTableActions();
		cardRelationsFrame.refreshDs();
	}

	@Override
	protected boolean tabSheetTabChanged(String tabName) {
		// The superclass handles its tabs first; true means the tab was handled.
		if (super.tabSheetTabChanged(tabName)) {
			return true;
		}
		
		switch (tabName) {
			case "taskTreeTab":
				if (cardTreeFrame != null) {
					cardTreeFrame.setCard((Card) getItem());
				}
				return true;

			case "cardRelationsTab":
				cardRelationsFrame.init();
				cardRelationsFrame.refreshDs();
				return true;

			case "cardProjectsTab":
				if (userSessionTools.isCurrentUserInProcRole(task, "90-Observer")) {
					cardProjectsFrame.setEditable(false);
				}
				if (WfUtils.isCardInStateList(task, new String[]{"Finished", "FinishedByInitiator"})) {
					cardProjectsFrame.setEditable(false);
				}
				return true;

			case "taskLogTab":
				// The log frame reference is refreshed on each visit, and refresh is called only
				// once the frame is initialized.
				WebFragment cardLogFrame = (WebFragment) getComponent("cardLogFrame");
				if (cardLogFrame != null) {
					this.cardLogFrame = (EntityLogFrame) cardLogFrame.getFrameOwner();
				} else {
					this.cardLogFrame = null;
				}
				if (this.cardLogFrame != null && this.cardLogFrame.isInitialized()) {
					this.cardLogFrame.refresh();
				}
				return true;
			default:
				return false;
		}
	}

	/**
	 * A missing tab is tolerated. A hidden tab is dropped from hiddenTabs, the map later passed to
	 * refreshAdditionalInfoButtonActions.
	 */
	protected void setVisibleTabByValue(TabSheet ts, String tabName, boolean isVisible) {
		TabSheet.Tab tab = getTabIfExist(ts, tabName);
		if (tab != null) {
			tab.setVisible(isVisible);
		}
		if (hiddenTabs.containsKey(tabName) && !isVisible) {
			hiddenTabs.remove(tabName);
		}
	}

	/**
	 * A primary task makes the field read-only without lookup, and the plan date stays locked
	 * until the primary task is Finished or FinishedByInitiator; without one the field is hidden.
	 * A New task hides percent completion and reopens the primary task field. When not globally
	 * editable, everything in infoVBox becomes read-only and panel buttons are disabled, except
	 * that an executor may still set percent completion in Assigned or InWork.
	 */
	protected void setComponentsEnabled() {

		if (task.getPrimaryTask() != null) {
			primaryTask.setEditable(false);
			primaryTask.getActionNN("lookup").setVisible(false);
			if (!WfUtils.isCardInState(task.getPrimaryTask(), "Finished")
				&& !WfUtils.isCardInState(task.getPrimaryTask(), "FinishedByInitiator")
			) {
				finishDateTimePlan.setEnabled(false);
			}
		} else {
			primaryTask.setVisible(false);
			primaryTaskLabel.setVisible(false);
		}

		if (WfUtils.isCardInState(task, "New")) {
			percentCompletionSlider.setVisible(false);
			percentCompletion.setVisible(false);
			percentCompletionLabel.setVisible(false);
			primaryTask.setVisible(true);
			primaryTaskLabel.setVisible(true);
			primaryTask.getActionNN("lookup").setVisible(true);
			primaryTask.setEditable(true);
		}

		percentCompletionSlider.setEnabled(getAccessData().isPercentCompletionEnabled());

		if (WfUtils.isCardInStateList(task, new String[]{"Finished", "FinishedByInitiator"})) {
			reminderButton.setVisible(false);
		}

		if (!getAccessData().isCardRolesEditable()) {
			cardRolesFrame.setEditable(false);
		}
		if (cardRelationsFrame != null && !getCardRelationsFrameActionsIsEnable()) {
			cardRelationsFrame.disableActions();
		}
		if (!getAccessData().getGlobalEditable()) {
			cardProjectsFrame.setEditable(false);
			for (Component component : ((WebVBoxLayout) getComponentNN("infoVBox")).getComponents()) {
				if (component instanceof Component.Editable) {
					((Component.Editable) component).setEditable(false);
				}
				if (component instanceof HasButtonsPanel) {
					ButtonsPanel buttonsPanel = ((HasButtonsPanel) component).getButtonsPanel();
					if (buttonsPanel != null) {
						Collection<Component> buttons = new ArrayList<>(buttonsPanel.getComponents());
						for (Component button : buttons) {
							button.setEnabled(false);
							((Button) button).getAction().setEnabled(false);
						}
					}

				}
			}
			if (userSessionTools.isCurrentUserInProcRole(task, "20-Executor")
					&& WfUtils.isCardInStateList(task, new String[] {"Assigned", "InWork"})) {
				percentCompletion.setEnabled(true);
				percentCompletionSlider.setEnabled(true);
			}
		}

		setMultiUploadEnabled();
	}

	protected boolean getCardRelationsFrameActionsIsEnable() {
		return cardRelationsFrameActionsIsEnabled;
	}

	protected void setComponentsVisibility() {

		// With a read-only plan date the duration box is hidden too, since a duration would only
		// rewrite that date.
		if (!finishDateTimePlanDateField.isEditable()) {
			durationLabel.setVisible(false);
			durationBox.setVisible(false);
		}
		if (task.getFinishDateTimeFact() != null) {
			finishDateTimeFactLabel.setVisible(true);
			finishDateTimeFactBox.setVisible(true);
		}
		// A set, read-only duration hides the unit picker.
		if (duration != null && duration.getValue() != null &&
				BooleanUtils.isFalse(duration.isEditable())) {
			timeUnit.setVisible(false);
		}
		TabSheet.Tab taskDependentTab = tabsheet.getTab("taskDependentTab");
		boolean hasDependencies = taskmanService.hasDependencies(task);
		// The dependent tab appears when the task has dependencies or is itself dependent.
		taskDependentTab.setVisible(hasDependencies || (task.getPrimaryTask() != null));

		setDisplayCheckBoxes();
		if (runtimePropertiesFrameMain != null) {
			runtimePropertiesFrameMain.setCategoryFieldVisible(false);
			if (!getAccessData().getGlobalEditable()) {
				runtimePropertiesFrameMain.setCategoryFieldEditable(false);
			}
		}
		if (runtimePropertiesFrameTab != null) {
			runtimePropertiesFrameTab.setCategoryFieldVisible(false);
			if (!getAccessData().getGlobalEditable()) {
				runtimePropertiesFrameTab.setCategoryFieldEditable(false);
			}
		}
	}

	@Override
	protected ParentCardLookupHandler getParentCardLookupHandler() {
		return new TaskParentCardLookupHandler((Task) getItem(), this);
	}

	public boolean close(String actionId) {
		return super.close(actionId);
	}

	/**
	 * Reloads the group with the "edit" view and opens its editor in the current tab; after a
	 * commit the group is reloaded again to update the button caption. A null or unreadable group
	 * only shows a notification.
	 */
	protected void openTaskGroup(TaskGroup taskGroup, Button button) {
		if (taskGroup != null) {
			LoadContext<? extends TaskGroup> ctx = new LoadContext(taskGroup.getClass());
			ctx.setId(taskGroup.getId());
			ctx.setView("edit");
			taskGroup = dataService.load(ctx);
		}
		if (taskGroup != null) {
			Window window = openEditor("tm$TaskGroup.edit", taskGroup, WindowManager.OpenType.THIS_TAB);
			TaskGroup finalTaskGroup = taskGroup;
			window.addListener(actionId -> {
				if (actionId.equals("commit")) {
					LoadContext<? extends TaskGroup> ctx1 = new LoadContext(finalTaskGroup.getClass());
					ctx1.setId(finalTaskGroup.getId());
					ctx1.setView("edit");
					TaskGroup reloadTaskGroup = dataService.load(ctx1);
					if (reloadTaskGroup != null) {
						button.setCaption(reloadTaskGroup.getName());
					}
				}
			});
		} else {
			showNotification(getMessage("TaskEditor.openTaskGroupMsg"), NotificationType.HUMANIZED);
		}
	}

	@Override
	protected void postValidate(ValidationErrors errors) {
		finishDateTimePlanValidate(errors);
	}

	/**
	 * A plan date earlier than now is rejected for a new task, or for a saved one only after the
	 * plan date changed in this editor.
	 */
	protected void finishDateTimePlanValidate(ValidationErrors errors) {
		Date finishDateTimePlan = task.getFinishDateTimePlan();
		if ((PersistenceHelper.isNew(task) || isFinishDateTimePlanChange)
				&& finishDateTimePlan != null && timeSource.currentTimestamp().after(finishDateTimePlan)) {
			errors.add(getMessage("finishDatePlan.dateValueError"));
		}
	}

	/**
	 * A dependent task needs an initiator with a user and valid executors; otherwise a notice is
	 * shown, the roles tab opens and commit fails. Commit also fails when the primary task or
	 * parent card is a descendant of this task through the same property. On success the pattern
	 * button is hidden.
	 */
	@Override
	public boolean commit() {
		Task task = (Task) getItem();
		Task primaryTask = task.getPrimaryTask();
		if (primaryTask != null) {
			StringBuilder msg = new StringBuilder();
			if (!(hasTaskRole(task.getRoles(), "10-Initiator")
					&& validExecutorsForDependentTask(task.getRoles()))) {
				msg.append(getMessage("saveDependentTaskErrorInitiatorExecutor"));
			}
			if (msg.length() > 0) {
				showNotification(msg.toString(), NotificationType.HUMANIZED);
				cardTabSheetHelper.openTab("rolesTab");
				return false;
			}

		}

		if (primaryTask != null && cardService.isDescendant(
				task,
				primaryTask,
				metadata.getViewRepository().getView(Task.class, View.MINIMAL), "primaryTask")) {
			showNotification(getMessage("cycle.primaryTask"), NotificationType.ERROR);
			return false;
		}
		String message = null;
		Card parentCard = task.getParentCard();
		if (parentCard != null && cardService.isDescendant(
				task,
				parentCard,
				metadata.getViewRepository().getView(Card.class, View.MINIMAL), "parentCard")) {
			message = getMessage("cycle.parentCard");
		}

		if (message != null) {
			showNotification(message, NotificationType.ERROR);
			return false;
		}

		if (super.commit()) {
			if (createFromPatternButton != null) {
				createFromPatternButton.setVisible(false);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A role counts only when its code matches and it has a user.
	 */
	protected boolean hasTaskRole(List<CardRole> cardRoles, String role) {
		for (CardRole cardRole : cardRoles) {
			if (cardRole.getCode().equals(role) && cardRole.getUser() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when there is at least one executor role and every executor role has a user. Example:
	 * two executors, one empty, gives false; no executors gives false.
	 */
	protected boolean validExecutorsForDependentTask(List<CardRole> cardRoles) {
		List<CardRole> executorRoles = new ArrayList<>();
		for (CardRole cardRole : cardRoles) {
			if (cardRole.getCode().equals("20-Executor")) {
				executorRoles.add(cardRole);
			}
		}
		for (CardRole executor : executorRoles) {
			if (executor.getUser() == null) {
				return false;
			}
		}
		return executorRoles.size() >= 1;
	}

	/**
	 * Runs only in read-only mode. Each checkbox and its label are hidden, and enabled options are
	 * shown as notices filled into the label slots in order. Example: reassign off and refuse on
	 * puts the refuse text in slot 0, the reassign label. The parent access notice takes the next
	 * free slot and is not counted.
	 */
	protected void setDisplayCheckBoxes() {
		if (getAccessData().getGlobalEditable()) {
			return;
		}

		int counter = 0;
		if (task.getReassignEnabled()) {
			reassignEnabled.setVisible(false);
			reassignEnabledLabel.setVisible(false);
			displayLabel(getMessage("Task.reassignEnabled"), counter);
			counter++;
		} else {
			reassignEnabled.setVisible(false);
			reassignEnabledLabel.setVisible(false);
		}
		if (task.getRefuseEnabled()) {
			refuseEnabled.setVisible(false);
			refuseEnabledLabel.setVisible(false);
			displayLabel(getMessage("Task.refuseEnabled"), counter);
			counter++;
		} else {
			refuseEnabled.setVisible(false);
			refuseEnabledLabel.setVisible(false);
		}

		if (BooleanUtils.isTrue(task.getConfirmRequired())) {
			confirmRequired.setVisible(false);
			confirmRequiredLabel.setVisible(false);
			displayLabel(getMessage("Task.confirmRequired"), counter);
			counter++;
		} else {
			confirmRequiredLabel.setVisible(false);
			confirmRequired.setVisible(false);
		}
		if (BooleanUtils.isTrue(task.getParentCardAccess()) && task.getParentCard() != null) {
			parentCardAccess.setVisible(false);
			parentCardAccessLabel.setVisible(false);
			displayLabel(getMessage("Task.parentCardAccess"), counter);
		} else {
			parentCardAccess.setVisible(false);
			parentCardAccessLabel.setVisible(false);
		}
	}

	/**
	 * counter selects one of the four label ids, so values 0 to 3 are valid; the label renders its
	 * value as HTML.
	 */
	protected void displayLabel(String value, int counter) {
		List<String> componentNames = ImmutableList.of("reassignEnabledLabel", "refuseEnabledLabel", "confirmRequiredLabel", "parentCardAccessLabel");
		Label label = (Label) getComponent(componentNames.get(counter));
		com.vaadin.ui.Label vLabel = (com.vaadin.ui.Label) WebComponentsHelper.unwrap(label);
		vLabel.setContentMode(ContentMode.HTML);
		if (label != null) {
			label.setStyleName("thesis-notice");
			label.setValue(value);
			label.setVisible(true);
		}
	}

	/**
	 * Slot 3 is the parent access label, used when the checkbox is hidden but the flag is set.
	 */
	protected void displayParentCardAccessIfNotVisible() {
		if (!parentCardAccess.isVisible() && BooleanUtils.isTrue(task.getParentCardAccess())) {
			displayLabel(getMessage("Task.parentCardAccess"), 3);
		}
	}

	@Override
	protected void initDefaultActors() {
		// Default actors come from the task's current process.
		cardRolesFrame.initDefaultActors(task.getProc());
	}

	/**
	 * Pattern action bound to this editor: it asks for confirmation and fills the open task
	 * instead of creating a new one.
	 */
	protected class EditorCreateTaskFromPatternAction extends CreateTaskFromPatternAction {

		public EditorCreateTaskFromPatternAction(LegacyFrame frame) {
			super(frame);
		}

		@Override
		public String getCaption() {
			return TaskEditor.this.getMessage("actions.fillFromPattern");
		}

		@Override
		protected Consumer<Collection<TaskPattern>> createLookupHandler() {
			// Nothing happens when the lookup returns no items; otherwise Yes fills from the
			// selection and No leaves the task unchanged.
			return items -> {
				final Collection patternItems = items;
				if (CollectionUtils.isNotEmpty(items)) {
					frame.showOptionDialog(
							TaskEditor.this.getMessage("dialogs.Confirmation"),
							messages.getMessage(messages.getMainMessagePack(), "dialogs.Confirmation.CreateFromPattern"),
							MessageType.CONFIRMATION,
							new Action[]{
									new DialogAction(DialogAction.Type.YES) {
										@Override
										public void actionPerform(Component component) {
											doHandleLookup(patternItems);
										}
									},
									new DialogAction(DialogAction.Type.NO)
							}
					);
				}
			};
		}

		/**
		 * Only the first selected template is used. After the fill, security permits are copied
		 * and default actors are added for the current process.
		 */
		protected void doHandleLookup(Collection patternItems) {
			TaskPattern taskPattern = (TaskPattern) patternItems.iterator().next();
			// A fresh list collects the attachments of the new template; those already on the
			// task are kept.
			addedAttachment = new LinkedList<>();
			fillTask(taskPattern);
			addItemsToSecurityFrame(taskPattern);
			initDefaultActors();
		}
	}


	
}

/*
 * Edits one meeting solution, using the solution and question datasources passed in through the
 * init params. In "create" mode a successful commit adds the solution to the shared solutions
 * datasource and loads a new solution for the same meeting document, so the window stays open for
 * entering several in a row; other modes validate, then commit and close. When a solution is
 * linked to a task, setItem copies the task's people, dates and attributes onto it and makes the
 * editable components read-only. The initiator picker offers the meeting's people with role
 * captions, and the last initiator used is reused when an executor is picked.
 */
package com.telsaria.thesis.web.ui.solution;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import com.telsaria.thesis.core.entity.Solution;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class SolutionEdit extends AbstractEditor<Solution> {

    @Inject
    protected LookupField question;

    @Inject
    protected LookupPickerField<User> initiator;

    @Inject
    protected LookupField<User> executor;

    @Inject
    protected DateField finishDate;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ClientConfig clientConfig;

    protected CollectionDatasource<Solution, UUID> solutionsDs;
    protected CollectionDatasource<MeetingQuestion, UUID> questionsDs;

    protected String mode;

    /**
     * Seeded in init from the first solution in solutionsDs that has an initiator, and replaced
     * after each successful commit that has one.
     */
    protected User lastUsedTaskInitiator = null;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The caller must pass "questionsDs" and "solutionsDs"; solutionsDs is iterated just below
        // and written to in commit, so without it init fails at the loop.
        questionsDs = (CollectionDatasource) params.get("questionsDs");
        question.setOptionsDatasource(questionsDs);
        solutionsDs = (CollectionDatasource) params.get("solutionsDs");
        mode = (String) params.get("mode");

        // The default actions are dropped and re-added under the same ids, so their captions
        // depend on mode and the commit shortcut goes through the overridden commitAndClose.
        removeAction("windowCommit");
        removeAction("windowClose");

        // init last used task initiator, if exists
        for (Solution solution : solutionsDs.getItems()) {
            if (solution.getInitiator() != null) {
                lastUsedTaskInitiator = solution.getInitiator();
                break;
            }
        }


        addAction(new AbstractAction("windowCommit", clientConfig.getCommitShortcut()) {
            @Override
            public void actionPerform(Component component) {
                commitAndClose();
            }

            @Override
            public String getCaption() {
                // In create mode the button adds a solution and keeps the window open, hence the
                // "add" caption.
                return getMessage("create".equals(mode) ? "actions.add" : "actions.save");
            }
        });

        addAction(new AbstractAction("windowClose", clientConfig.getCloseShortcut()) {
            @Override
            public void actionPerform(Component component) {
                close("cancel");
            }

            @Override
            public String getCaption() {
                return getMessage("actions.close");
            }
        });

        // Fills the initiator only when it is still empty, so a chosen initiator is never
        // overwritten, and clearing the executor changes nothing.
        executor.addValueChangeListener(e -> {
            if (e.getValue() != null && initiator.getValue() == null && lastUsedTaskInitiator != null) {
                initiator.setValue(lastUsedTaskInitiator);
            }
        });
    }

    @Override
    public void setItem(Entity item) {
        Solution solution = (Solution) item;
        // Task values are copied before super.setItem, so the bound fields show them when the item
        // is set.
        if (solution.getTask() != null) {
            solution.setInitiator(solution.getTask().getInitiator());
            solution.setExecutor(solution.getTask().getExecutor());
            solution.setFinishDatePlan(solution.getTask().getFinishDateTimePlan());
            solution.setPriority(solution.getTask().getPriority());
            solution.setProject(solution.getTask().getProject());
            solution.setTaskType(solution.getTask().getTaskType());

            // Reloaded with the "taskWithRole" view so its roles can be read; for controller and
            // observer the first role with a matching process role name is used.
            Task task = getDsContext().getDataSupplier().reload(
                    solution.getTask(), "taskWithRole"
            );
            for (CardRole cardRole : task.getRoles()) {
                if ("task_controller".equals(cardRole.getProcRole().getName())) {
                    solution.setController(cardRole.getUser());
                    break;
                }
            }
            for (CardRole cardRole : task.getRoles()) {
                if ("task_observer".equals(cardRole.getProcRole().getName())) {
                    solution.setObserver(cardRole.getUser());
                    break;
                }
            }

            // A task-linked solution only mirrors its task, so its fields are locked against
            // editing.
            for (Component component : getComponents()) {
                if (component instanceof Editable) {
                    ((Editable) component).setEditable(false);
                }
            }
        }
        super.setItem(solution);

        // Assumes the solution already has a meeting document; the new solution made in commit
        // carries it over for this reason.
        MeetingDoc meetingDoc = getItem().getMeetingDoc();
        // Insertion order sets the option order: chairman, secretary, initiator, then
        // participants. A user holding several roles keeps the first caption, so a chairman who is
        // also a participant is listed once, as chairman.
        Map<User, String> initiatorCaptionMap = new LinkedHashMap<>();
        putPartisipantCaptionToMapIfNeeded(meetingDoc.getChairman(), initiatorCaptionMap, "MeetingDoc.chairman");
        putPartisipantCaptionToMapIfNeeded(meetingDoc.getSecretary(), initiatorCaptionMap, "MeetingDoc.secretary");
        putPartisipantCaptionToMapIfNeeded(meetingDoc.getInitiator(), initiatorCaptionMap, "MeetingDoc.initiator");
        if (meetingDoc.getParticipants() != null) {
            for (MeetingParticipant participant : meetingDoc.getParticipants()) {
                putPartisipantCaptionToMapIfNeeded(participant.getUser(), initiatorCaptionMap, "MeetingParticipant");
            }
        }
        initiator.setOptionsList(new ArrayList<>(initiatorCaptionMap.keySet()));

        // Users not in the map, such as one picked through the lookup action, fall back to their
        // instance name.
        initiator.setOptionCaptionProvider((user) -> {
            String caption = initiatorCaptionMap.get(user);
            return caption == null ? metadata.getTools().getInstanceName(user) : caption;
        });


        // These params go to the "sec$User.lookup" screen opened by the picker's lookup action.
        Map<String, Object> params = new HashMap<>();
        params.put("roleName", "task_initiator");
        params.put("activeOnly", true);

        PickerField.LookupAction lookupAction = new PickerField.LookupAction(initiator);
        lookupAction.setLookupScreen("sec$User.lookup");
        lookupAction.setLookupScreenParams(params);
        initiator.addAction(lookupAction);
    }

    @Override
    public boolean commit() {
        // Validation runs before super.commit, so a rejected finish date saves nothing.
        if (!checkDateField())
            return false;

        boolean isCommited = super.commit();
        if (isCommited) {
            // The saved solution goes into the caller's datasource; then a new solution for the
            // same meeting document replaces it, ready for the next entry.
            solutionsDs.addItem(getItem());

            if (getItem().getInitiator() != null) {
                lastUsedTaskInitiator = getItem().getInitiator();
            }

            Solution solution = metadata.create(Solution.class);
            solution.setMeetingDoc(getItem().getMeetingDoc());
            setItem(solution);
        }
        return isCommited;
    }

    @Override
    public void commitAndClose() {
        // Here the result of commit is ignored and the window stays open; commit runs the date
        // check itself.
        if ("create".equals(mode)) {
            commit();
        } else {
            if (checkDateField())
                super.commitAndClose();
        }
    }

    protected boolean checkDateField() {
        if (getItem().getFinishDatePlan() != null) {
            // Only a plan date strictly earlier than now fails: a plan of 10:00 checked at 10:05
            // is rejected, while a plan exactly equal to now passes.
            if (timeSource.currentTimestamp().after(getItem().getFinishDatePlan())) {
                showNotification(messages.getMainMessage("validationFail"),
                        getMessage("finishDatePlan.dateValueError"), NotificationType.TRAY);
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        // A notification appears only when the window stays open, as in create mode; turning off
        // the default save notification keeps it from showing twice.
        if (committed && !close) {
            frame.showNotification(getMessage("info.EntitySave"), Frame.NotificationType.HUMANIZED);
        }

        setShowSaveNotification(false);
        return super.postCommit(committed, close);
    }

    protected void putPartisipantCaptionToMapIfNeeded(@Nullable User user,
                                                      Map<User, String> captionMap,
                                                      String roleName) {
        // Values stored here are never null, so this get check works as a containsKey check and
        // keeps the first role caption.
        if (user != null && captionMap.get(user) == null) {
            captionMap.put(user, formatPartisipantName(user, roleName));
        }
    }


    protected String formatPartisipantName(User user, String roleName) {
        // Uses the caption when the name is blank, and adds the role's caption from the MeetingDoc
        // messages, giving "name (role)".
        String name = StringUtils.isBlank(user.getName()) ? user.getCaption() : user.getName();
        return String.format("%s (%s)", name, messages.getMessage(MeetingDoc.class, roleName));
    }


}

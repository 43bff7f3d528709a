/*
 * Dialog that reassigns one card, or a batch of cards, to another user and requires a comment
 * first. init reads "card" and "roleCode" from the window params and fills usersDs from a query
 * that excludes one given user. For tasks it prepares the "add me" options. It loads the matching
 * CardRole and fails if there is none, and outside batch mode it pre-fills the comment from the
 * assignment. The commit action calls reassign, which checks the input and hands the batch keys or
 * the single card to ReassignService. The window closes only when that call returns true.
 */
package com.telsaria.thesis.web.ui.task;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.ReassignService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReassignForm extends AbstractForm {

    @Inject
    protected LookupField<User> userLookup;

    @Inject
    protected ResizableTextArea<String> commentText;

    @Inject
    protected OptionsGroup<String, Object> addMe;

    @Inject
    protected Label<String> addMeLabel;

    @Inject
    protected Label<String> userLookupLabel;

    @Inject
    protected Label<String> countAssignedAndWip;

    @Inject
    protected CollectionDatasource<User, UUID> usersDs;

    @Inject
    protected UserSession userSession;

    @Inject
    protected DataService dataService;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected WfService wfService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected ReassignService reassignService;

    /**
     * Set from params in init and required there, since init throws when it is missing.
     */
    protected Card card;
    protected CardRole cardRole;
    /**
     * Cache filled by getProcRole on its first non-null result.
     */
    protected ProcRole procRole;
    /**
     * Stays null until reassign has read the lookup, so getNewUser returns null before that.
     */
    protected User newUser;

    /**
     * Two or more entries switch the form into batch mode. init and reassign use the same
     * threshold, size of at least 2.
     */
    protected Map<Card, AssignmentInfo> cardAssignmentInfoMap;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        card = (Card) params.get("card");
        if (card == null) {
            throw new IllegalStateException("Card is null");
        }

        // String.valueOf turns a missing "roleCode" into the text "null", not null. The CardRole
        // lookup then runs with that code and, if nothing is found, init fails below.
        String roleCode = String.valueOf(params.get("roleCode"));
        final User user = userSession.getCurrentOrSubstitutedUser();

        // The query is set before either branch refreshes usersDs, because both branches refresh
        // with a "user" parameter for :custom$user.
        usersDs.setQuery(getUsersDsQuery());

        if (card instanceof Task) {
            initForTask((Task) card);
        } else {
            // For a card that is not a task, the add-me options are hidden and the current or
            // substituted user is left out of the choices.
            userLookupLabel.setValue(getMessage("executorDoc"));
            setAddMeVisible(false);
            usersDs.refresh(Collections.singletonMap("user", user));
        }

        cardRole = loadCardRole(card, roleCode);
        if (cardRole == null) {
            throw new IllegalStateException("Unable to find CardRole for card=" + card + " and roleCode=" + roleCode);
        }

        // Unchecked cast of a context parameter. A null map or a single entry means single-card
        // mode.
        cardAssignmentInfoMap = (Map<Card, AssignmentInfo>) getContext().getParamValue("cardAssignmentInfoMap");
        if (cardAssignmentInfoMap == null || cardAssignmentInfoMap.size() < 2) {
            // The assignment is loaded by the "assignmentId" param. If none is found, the comment
            // field is set to null.
            LoadContext<Assignment> ctx = new LoadContext<>(Assignment.class)
                    .setId(params.get("assignmentId"))
                    .setView("resolution-edit");
            Assignment assignment = dataService.load(ctx);

            commentText.setValue(assignment != null ? assignment.getComment() : null);
        }

        addAction(new AbstractAction("windowCommit") {

            @Override
            public void actionPerform(Component component) {
                // A false result, such as failed validation or a refused reassignment, keeps the
                // form open for correction.
                if (reassign()) {
                    ReassignForm.this.close("commit");
                }
            }

            @Override
            public String getCaption() {
                return ReassignForm.this.getMessage("actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {

            @Override
            public void actionPerform(Component component) {
                ReassignForm.this.close("cancel");
            }

            @Override
            public String getCaption() {
                return ReassignForm.this.getMessage("actions.Cancel");
            }
        });
    }

    /**
     * Lists active users who hold the security role named by the secRole parameter, except the
     * user passed as "user" to refresh, sorted by name.
     */
    protected String getUsersDsQuery() {
        return "select u from tm$User u " +
                "join u.userRoles ur " +
                "where ur.role.name = :param$secRole " +
                "and u.active = true " +
                "and u.id <> :custom$user " +
                "order by u.name";
    }

    /**
     * A blank comment or no chosen user shows a warning and returns false without calling the
     * service. Otherwise the service's result is returned as is.
     */
    public boolean reassign() {
        newUser = userLookup.getValue();
        if (StringUtils.isBlank(commentText.getValue()) || newUser == null) {
            showNotification(getMessage("putComments"), Frame.NotificationType.WARNING);
            return false;
        }
        final Collection<Card> cards;
        if (cardAssignmentInfoMap != null && cardAssignmentInfoMap.size() > 1) {
            // In batch mode, the map keys are copied into a HashSet, so their order is not kept.
            cards = Sets.newHashSet(cardAssignmentInfoMap.keySet());
        } else {
            cards = Collections.singletonList(card);
        }
        // roleCode is read again from the context rather than from the init params, and is cast
        // directly to String.
        String roleCode = (String) getContext().getParamValue("roleCode");
        // For cards that are not tasks, init never sets an addMe value.
        return reassignService.reassign(cards, roleCode, newUser, addMe.getValue());
    }

    /**
     * Fills the add-me options from the actions the service allows for the task, or hides them if
     * there are none. It preselects "addMeAsObserver" when offered, otherwise "noChanges". It also
     * adds the workload counter and refreshes the user list.
     */
    public void initForTask(Task task) {

        final String reassignedByInitiator = (String) getContext().getParamValue("reassignedByInitiator");
        final User currentUser = userSession.getCurrentOrSubstitutedUser();

        List<String> availableActions = reassignService.getAvailableActions(task);
        if (CollectionUtils.isEmpty(availableActions)) {
            setAddMeVisible(false);
        } else {
            addMe.setOptionsMap(createAddMeOptionsMap(availableActions));

            if (availableActions.contains("addMeAsObserver")) {
                addMe.setValue("addMeAsObserver");
            } else {
                addMe.setValue("noChanges");
            }
        }

        // Shows the chosen user's count of assigned and in-work tasks in parentheses, for example
        // "(3)". Clearing the selection clears the label.
        userLookup.addValueChangeListener(e -> {
            String msg = e.getValue() == null ? "" : "(" + taskmanService.countAssignedAndWipTasks(e.getValue()) + ")";
            countAssignedAndWip.setValue(msg);
        });

        // When the initiator reassigns, the task's executor is the one left out of the list
        // instead of the current user.
        if (reassignedByInitiator != null && reassignedByInitiator.equals("true")) {
            usersDs.refresh(Collections.singletonMap("user", ((Task) card).getExecutor()));
        } else {
            usersDs.refresh(Collections.singletonMap("user", currentUser));
        }
    }

    /**
     * The LinkedHashMap keeps the service's order. Keys are display captions and values are action
     * codes, and actions with no known caption are left out.
     */
    protected Map<String, Object> createAddMeOptionsMap(List<String> actions) {
        Map<String, Object> optionsMap = Maps.newLinkedHashMap();
        if (CollectionUtils.isNotEmpty(actions)) {
            for (String action : actions) {
                String actionName = getAddMeAsActionTitle(action);
                if (StringUtils.isNotEmpty(actionName)) {
                    optionsMap.put(actionName, action);
                }
            }
        }
        return optionsMap;
    }

    /**
     * Codes outside these three get null, which createAddMeOptionsMap treats as "not shown".
     */
    protected String getAddMeAsActionTitle(String action) {
        switch (action) {
            case "addMeAsObserver":
                return getMessage("options.observer");
            case "addMeAsController":
                return getMessage("options.controler");
            case "noChanges":
                return getMessage("options.nothing");
            default:
                return null;
        }
    }

    /**
     * The label and the option group are always shown or hidden together.
     */
    public void setAddMeVisible(boolean visible) {
        addMeLabel.setVisible(visible);
        addMe.setVisible(visible);
    }

    public String getComment() {
        return commentText.getValue();
    }

    public User getNewUser() {
        return newUser;
    }

    /**
     * Looks up the role by card id and role code with the "reassign" view. init treats a null
     * result as "not found".
     */
    protected CardRole loadCardRole(Card card, String code) {
        LoadContext<CardRole> ctx = new LoadContext<>(CardRole.class);
        ctx.setQueryString("select cr from wf$CardRole cr where cr.card.id = :cardId and cr.code = :code")
                .setParameter("cardId", card.getId())
                .setParameter("code", code);
        ctx.setView("reassign");
        return dataService.load(ctx);
    }

    /**
     * Once a result is cached, it is returned for any later arguments, so a call with a different
     * card or role still gets the first result. A null result is not cached, so the query runs
     * again next time.
     */
    protected ProcRole getProcRole(final Card card, final String role) {
        if (procRole != null) {
            return procRole;
        }
        LoadContext<ProcRole> ctx = new LoadContext<>(ProcRole.class);
        ctx.setQueryString("select pr from wf$ProcRole pr where pr.code = :procRoleCode and pr.proc.id = :proc")
                .setParameter("proc", card.getProc())
                .setParameter("procRoleCode", role);
        return procRole = dataService.load(ctx);
    }
}

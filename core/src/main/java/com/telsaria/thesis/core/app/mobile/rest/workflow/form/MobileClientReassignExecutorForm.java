/*
 * Mobile form for reassigning a card to a new executor. It asks for a required comment, one user
 * to pick, limited to a security role from the screen params, and an optional follow-up action. On
 * commit it reads the three values from `commitData`, loads the chosen user, and runs `validate`.
 * Any failure message is stored on the variables and the form is rejected. A valid form passes the
 * card, the role code from the `roleCode` param, the user and the action to `ReassignWorker`.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.thesis.core.app.reassign.ReassignWorker;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class MobileClientReassignExecutorForm extends AbstractMobileClientProcessForm {

    public static final String COMMENTS_FIELD_NAME = "comments";
    public static final String NEW_EXECUTOR_FIELD_NAME = "newExecutor";
    public static final String ACTION_FIELD_NAME = "action";

    @Override
    public List<Map<String, Object>> buildFormFields(Proc process, Element screenElement) {
        ArrayList<Map<String, Object>> fields = Lists.newArrayList();

        Map<String, Object> commentsFieldMap = Maps.newLinkedHashMap();
        commentsFieldMap.put("name", COMMENTS_FIELD_NAME);
        commentsFieldMap.put("loc_name", getMsg("MobileClientReassignExecutorForm.comment"));
        commentsFieldMap.put("type", "string");
        commentsFieldMap.put("required", true);
        fields.add(commentsFieldMap);

        Map<String, Object> newExecutorFieldMap = Maps.newLinkedHashMap();
        newExecutorFieldMap.put("name", NEW_EXECUTOR_FIELD_NAME);
        newExecutorFieldMap.put("loc_name", getMsg("MobileClientReassignExecutorForm.newExecutor"));
        newExecutorFieldMap.put("type", "userSelect");
        newExecutorFieldMap.put("multiple", false);
        newExecutorFieldMap.put("required", true);
        // `self_assign` false and `multiple` false ask the client for exactly one user other than
        // the current one.
        newExecutorFieldMap.put("self_assign", false);
        // The `secRole` param is read from the screen; when it is missing, the list holds a single
        // null.
        newExecutorFieldMap.put("sec_roles", Lists.newArrayList(getRequiredSecRole(screenElement)));
        fields.add(newExecutorFieldMap);

        Map<String, Object> actionFieldMap = Maps.newLinkedHashMap();
        actionFieldMap.put("name", ACTION_FIELD_NAME);
        actionFieldMap.put("loc_name", getMsg("MobileClientReassignExecutorForm.action"));
        // The radio set is declared without options; the allowed values are checked in `validate`.
        actionFieldMap.put("type", "radioButtonSet");
        fields.add(actionFieldMap);

        return fields;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement) {
        List<Map<String, Object>> commitData = (List<Map<String, Object>>) variables.getVariable("commitData");
        String comments = null;
        User newExecutor = null;
        String action = null;
        if (CollectionUtils.isNotEmpty(commitData)) {
            for (Map<String, Object> parameterFieldsMap : commitData) {
                String name = (String) parameterFieldsMap.get("name");
                Object value = parameterFieldsMap.get("value");
                // Entries with other names are ignored; a repeated name keeps its last value.
                switch (name) {
                    case COMMENTS_FIELD_NAME:
                        comments = (String) value;
                        break;
                    case NEW_EXECUTOR_FIELD_NAME:
                        String newExecutorId = (String) value;
                        if (StringUtils.isNotEmpty(newExecutorId)) {
                            // `UUID.fromString` throws `IllegalArgumentException` for a malformed
                            // id, and an empty id leaves `newExecutor` null.
                            newExecutor = loadUser(UUID.fromString((String) value));
                        }
                        break;
                    case ACTION_FIELD_NAME:
                        action = (String) value;
                        break;
                }
            }
        }
        Card card = variables.getCard();
        String validationMessage = validate(card, comments, newExecutor, action);
        // Validation failures are reported through the message on `variables` rather than by
        // throwing.
        if (validationMessage != null) {
            variables.setMessage(validationMessage);
            return false;
        }
        variables.setComment(comments);
        String roleCodeToReassign = getRoleCodeToReassign(screenElement);
        // The result of the commit is whatever the reassign worker reports.
        return AppBeans.get(ReassignWorker.class).reassign(Lists.newArrayList(card), roleCodeToReassign, newExecutor, action);
    }

    protected String getRoleCodeToReassign(Element screenElement) {
        return getStringParameterValue(getParameterElement(screenElement, "roleCode"), null);
    }

    protected String getRequiredSecRole(Element screenElement) {
        return getStringParameterValue(getParameterElement(screenElement, "secRole"), null);
    }

    /**
     * The checks run in order and the first failure wins: comment, executor, known action, then
     * card type. Actions outside "addMeAsObserver", "addMeAsController" and "noChanges" are
     * rejected before the card type is checked.
     */
    protected String validate(Card card, String comments, User newExecutor, String action) {
        if (StringUtils.isBlank(comments)) {
            return getMsg("MobileClientReassignExecutorForm.fillComment");
        }
        if (newExecutor == null) {
            return getMsg("MobileClientReassignExecutorForm.fillNewExecutor");
        }
        if (action != null) {
            if (!(action.equals("addMeAsObserver") || action.equals("addMeAsController") || action.equals("noChanges"))) {
                return getMsg("MobileClientReassignExecutorForm.noSuchAction");
            }
        }
        // For a task, the action must be one that `ReassignWorker` offers. If it offers
        // ["addMeAsObserver"], a null action is not allowed. If it offers nothing, only a null
        // action passes, so "noChanges" is rejected.
        if (card instanceof Task) {
            Task task = (Task) card;
            List<String> availableActions = AppBeans.get(ReassignWorker.class).getAvailableActions(task);
            boolean isValidAction = false;
            if (!availableActions.isEmpty()) {
                for (String availableAction : availableActions) {
                    if (availableAction.equals(action)) {
                        isValidAction = true;
                        break;
                    }
                }
            } else {
                isValidAction = action == null;
            }
            if (!isValidAction) {
                return getMsg("MobileClientReassignExecutorForm.actionNotAllowed");
            }
        } else {
            // Cards that are not tasks accept no action at all.
            if (action != null) {
                return getMsg("MobileClientReassignExecutorForm.actionNotSupported");
            }
        }
        return null;
    }

    /**
     * The user is reloaded in a new transaction with the `withRoles` view.
     */
    protected User loadUser(final UUID userId) {
        return AppBeans.get(Persistence.class).createTransaction().execute(
                new Transaction.Callable<User>() {
                    @Override
                    public User call(EntityManager em) {
                        return em.reload(User.class, userId, "withRoles");
                    }
                }
        );
    }
}

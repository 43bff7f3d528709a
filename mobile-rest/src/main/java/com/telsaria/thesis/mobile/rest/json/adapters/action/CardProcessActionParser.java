/*
 * Parses the parameters of process-related card actions into a MobileClientProcessAction. All five
 * supported ids share handler_id, action_name, form_commit_data and optional sync_id and skip
 * flag. The switch then adds the fields each id needs. handler_id is optional only for
 * executeCustomAction, and form_commit_data is always required.
 */
package com.telsaria.thesis.mobile.rest.json.adapters.action;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientCardAction;
import com.telsaria.thesis.core.app.mobile.rest.dto.action.MobileClientProcessAction;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@ManagedBean(CardProcessActionParser.NAME)
public class CardProcessActionParser implements MobileClientCardActionParser {

    public static final String NAME = "thesis_cardProcessActionParser";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;
    @Inject
    protected MobileRestAPIConfig mobileRestAPIConfig;

    @Override
    public List<String> getSupportedActionIds() {
        // The request adapter matches incoming action ids against this list. Adding an id here
        // routes it to this parser even when the switch below has no case for it.
        return Lists.newArrayList("finishAssignment", "startProcess", "cancelProcess", "startResolutionProcess", "executeCustomAction");
    }

    @Override
    public MobileClientCardAction parseAction(JsonParser p, TreeNode parametersNode, MetaClass metaClass, String actionId) throws JsonParseException {
        MobileClientProcessAction cardProcessAction = new MobileClientProcessAction();
        cardProcessAction.setActionId(actionId);

        // Read first so that a missing handler_id fails before any other field is parsed.
        cardProcessAction.setHandlerId(parseHandlerId(parametersNode, actionId));
        cardProcessAction.setActionName(jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "action_name"));

        List<Map<String, Object>> formCommitData = parseFormCommitData(p, parametersNode);
        cardProcessAction.setFormCommitData(formCommitData);

        // These per-action values may be overridden by top-level fields in the request adapter.
        JsonNode syncIdNode = (JsonNode) parametersNode.get("sync_id");
        if (syncIdNode != null) {
            cardProcessAction.setSyncId(UUID.fromString(syncIdNode.asText()));
        }
        JsonNode skipModificationCheckNode = (JsonNode) parametersNode.get("skip_concurrent_modification_check");
        if (skipModificationCheckNode != null) {
            cardProcessAction.setSkipConcurrentModificationCheck(skipModificationCheckNode.asBoolean());
        }

        // There is no default branch. cancelProcess, and any id without a case, leaves the
        // assignment, process and state fields unset.
        switch (actionId) {
            case "finishAssignment":
                // finishAssignment needs both an assignment id and a target state. A non-UUID
                // assignment_id makes UUID.fromString throw IllegalArgumentException.
                String assignmentId = jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "assignment_id");
                cardProcessAction.setAssignmentId(UUID.fromString(assignmentId));
                String state = jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "state");
                cardProcessAction.setState(state);
                break;

            case "startProcess":
                String processId = jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "process_id");
                cardProcessAction.setProcessId(UUID.fromString(processId));
                break;

            // Reuses the variables declared in the finishAssignment case, since switch cases share
            // one scope.
            case "startResolutionProcess":
                assignmentId = jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "assignment_id");
                cardProcessAction.setAssignmentId(UUID.fromString(assignmentId));
                processId = jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "process_id");
                cardProcessAction.setProcessId(UUID.fromString(processId));
                break;

            // Here both fields are optional. A blank assignment_id is skipped rather than passed
            // to UUID.fromString, which would throw on it.
            case "executeCustomAction":
                assignmentId = jsonAdapterHelper.getStringNodeValue(parametersNode, "assignment_id");
                if (StringUtils.isNotBlank(assignmentId)) {
                    cardProcessAction.setAssignmentId(UUID.fromString(assignmentId));
                }
                state = jsonAdapterHelper.getStringNodeValue(parametersNode, "state");
                // The state is set even when absent, so the action holds whatever the non-required
                // helper returns.
                cardProcessAction.setState(state);
                break;
        }

        return cardProcessAction;
    }

    protected String parseHandlerId(TreeNode parametersNode, String actionId) {
        return "executeCustomAction".equals(actionId) ?
                jsonAdapterHelper.getStringNodeValue(parametersNode, "handler_id")
                : jsonAdapterHelper.getRequiredStringNodeValue(parametersNode, "handler_id");
    }

    /**
     * The node must be present and convertible to a list of string-keyed maps. For example,
     * [{"a":1}] becomes one map with key a. A non-array value makes convertValue throw
     * IllegalArgumentException rather than JsonParseException.
     */
    protected List<Map<String, Object>> parseFormCommitData(JsonParser p, TreeNode rootNode) throws JsonParseException {
        TreeNode treeNode = rootNode.get("form_commit_data");
        if (treeNode == null) {
            throw new JsonParseException(p, "'form_commit_data' node isn't found");
        }
        ObjectMapper mapper = new ObjectMapper();
        mapper.setDateFormat(new SimpleDateFormat(mobileRestAPIConfig.getDateFormat()));
        return mapper.convertValue(treeNode, new TypeReference<List<Map<String, Object>>>() {
        });
    }
}

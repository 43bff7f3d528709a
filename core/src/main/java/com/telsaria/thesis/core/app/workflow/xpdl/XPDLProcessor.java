/*
 * Converts a parsed XPDL document into a workflow Design entity whose source is a JSON graph of
 * modules and wires. process first reads pools, lanes, message flows, associations, extended
 * attributes, artifacts and the workflow process. It then links transitions to activities and
 * marks start and finish activities. buildJSON collapses gateway and event activities into plain
 * transitions and emits modules and wires through XpdlJsonBuilder. It also records each module's
 * coordinate array under a DesignElement, which LayoutProcessor positions. Unnamed transitions
 * then get sequential names, and deferred callables write the outputs, wires and forms that need
 * those names. All of this state lives in instance fields that process fills and does not clear.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.thesis.core.exception.XPDLImportException;
import com.telsaria.thesis.core.layoutprocessor.ActivityType;
import com.telsaria.thesis.core.layoutprocessor.DesignElement;
import com.telsaria.thesis.core.layoutprocessor.LayoutProcessingException;
import com.telsaria.thesis.core.layoutprocessor.LayoutProcessor;
import com.telsaria.workflow.core.entity.Design;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XPDLProcessor {

    /**
     * When true, process calls linkArtifactsToActivities, which fills attachmentTypes and
     * attachmentTypesByActivity from artifact associations. When false, both stay at their initial
     * values, so getAttachmentTypes returns an empty set.
     */
    public boolean processDataObjects = false;

    /**
     * "*" allows every artifact. importArtifactTypeSet is built only when setImportArtifactTypes
     * receives another value, which is why isArtifactAllowed reads the set only when this field is
     * not "*".
     */
    protected String importArtifactTypes = "*";
    protected Set<String> importArtifactTypeSet;

    /**
     * Metadata creates the Design entity, and Messages resolves every localized caption and error
     * text through message.
     */
    protected Metadata metadata = (Metadata) AppBeans.get(Metadata.NAME);
    protected Messages messages = (Messages) AppBeans.get(Messages.NAME);

    protected XpdlJsonBuilder jsonBuilder = new XpdlJsonBuilder(this);

    protected WorkflowProcess workflowProcess;
    /**
     * Lookup maps keyed by XPDL id. artifactMap, associationMap and messageFlowMap stay null when
     * the document has no matching section. laneMap maps a lane id to the role name used by
     * getParticipantFromActivity.
     */
    protected Map<String, Artifact> artifactMap;
    protected Map<String, Association> associationMap;
    protected Map<String, MessageFlow> messageFlowMap;
    protected Map<String, String> extendedAttributeMap = new HashMap<>();
    protected Map<String, String> laneMap = new HashMap<>();

    /**
     * Read as the JSON output array of an activity's module. outputNamesByActivity records the
     * output names already used per source activity, so createSimpleWire can keep them distinct
     * and nameTransitions can append generated names.
     */
    protected Map<Activity, JSONArray> outputsByActivity = new HashMap<>();
    protected Map<Activity, List<String>> outputNamesByActivity = new HashMap<>();

    /**
     * The form array handed to createTransitionForm for each output, plus the comma-joined
     * required attachment types per activity.
     */
    protected Map<Activity, JSONArray> formsByActivity = new HashMap<>();
    protected Map<Activity, String> attachmentTypesByActivity = new HashMap<>();

    /**
     * Joined into the start module's requiredRoles and visibleRoles, skipping "UNDEFINED". Each
     * parallelAssignmentsOptions entry later receives its first output name as successTransition.
     */
    protected Set<String> processRoles = new HashSet<>();
    protected Map<Activity, JSONObject> parallelAssignmentsOptions = new HashMap<>();
    /**
     * Transitions already wired by fork or finish handling, which createWires passes over so no
     * second wire is made for them.
     */
    protected List<Transition> transitionsToSkip = new ArrayList<>();

    /**
     * The start module always has id 0. moduleCnt holds the next free module id and restarts at 1
     * in buildJSON. endModuleCounter numbers the captions of end modules.
     */
    protected JSONObject startModule;
    protected JSONArray modulesArray = new JSONArray();
    protected JSONArray wireArray = new JSONArray();
    protected int moduleCnt;
    protected int endModuleCounter;

    /**
     * Insertion-ordered sets: unnamed transitions waiting for a generated name, and the callables
     * that use those names, run in registration order after naming.
     */
    protected Set<Transition> autoNamedTransitions = new LinkedHashSet<>();
    protected Set<Callable> afterNamingCallableSet = new LinkedHashSet<>();

    /**
     * Next output index per fork, starting at 1 and capped at 3. coordinatesByDesign maps each
     * layout element to the coordinate array its module JSON holds. Its key set is the node set
     * given to LayoutProcessor.
     */
    protected Map<Activity, Integer> forkNamedOutputCnt = new HashMap<>();
    protected Map<DesignElement, JSONArray> coordinatesByDesign = new HashMap<>();

    /**
     * Null until linkArtifactsToActivities gets past its associationMap check.
     */
    protected Set<String> attachmentTypes;

    /**
     * Throws XPDLImportException when the root element or WorkflowProcesses section is missing,
     * when an activity is isolated, or on JSON or layout errors. useSwimLanesForRoles turns on
     * role priorities in the layout and changes its first two parameters.
     */
    public Design process(Document doc, boolean useSwimLanesForRoles) {
        Element rootElement = doc.getRootElement();
        if (rootElement == null) {
            throw new XPDLImportException(message("noRootElement"));
        }

        Element pools = rootElement.element("Pools");
        Element messageFlows = rootElement.element("MessageFlows");
        Element associations = rootElement.element("Associations");
        Element artifacts = rootElement.element("Artifacts");
        Element workflowProcesses = rootElement.element("WorkflowProcesses");
        Element extendedAttributes = rootElement.element("ExtendedAttributes");

        // Lanes of all pools go into one map, so a lane id that appears in two pools keeps the
        // entry from the pool iterated last.
        if (pools != null) {
            List<Element> poolElements = pools.elements("Pool");
            Map<String, Pool> poolDefinitionMap = Pool.processPools(poolElements);
            for (Pool pool : poolDefinitionMap.values()) {
                laneMap.putAll(pool.lanes);
            }
        }

        if (messageFlows != null) {
            List<Element> messageFlowElements = messageFlows.elements("MessageFlow");
            messageFlowMap = MessageFlow.processMessageFlows(messageFlowElements);
        }

        if (associations != null) {
            List<Element> associationsElements = associations.elements("Association");
            associationMap = Association.processAssociations(associationsElements);
        }

        // Extended attributes become a name-to-value map. A repeated name keeps its last value,
        // and isArtifactAllowed looks artifact types up here by dataObjectId.
        if (extendedAttributes != null) {
            List<Element> extendedAttributeElements = extendedAttributes.elements("ExtendedAttribute");
            for (Element element : extendedAttributeElements) {
                String name = element.attributeValue("Name");
                String value = element.attributeValue("Value");
                extendedAttributeMap.put(name, value);
            }
        }

        if (artifacts != null) {
            List<Element> artifactElements = artifacts.elements("Artifact");
            artifactMap = Artifact.processArtifacts(artifactElements);
        }

        // Every earlier section is optional and only leaves its map null, but the workflow process
        // itself is required.
        if (workflowProcesses == null) {
            throw new XPDLImportException(message("noWfProcesses"));
        }

        List<Element> wfProcessesElements = workflowProcesses.elements("WorkflowProcess");
        workflowProcess = WorkflowProcess.processWfProcesses(wfProcessesElements);

        // Transitions must be attached before types are set, because setActivityTypes reads each
        // activity's input and output lists. Message flows are linked before artifacts, because
        // linkArtifactsToActivities follows messageFlow.targetActivity.
        addTransitionsToActivities();
        setActivityTypes();

        processInputMessageFlows();

        if (processDataObjects) {
            linkArtifactsToActivities();
        }

        Design design = metadata.create(Design.class);
        design.setName(workflowProcess.name);

        JSONObject designJSON;

        // buildJSON fills modulesArray, wireArray and coordinatesByDesign, and designJSON holds
        // those same arrays. Wires and coordinates added after this call therefore still appear
        // when designJSON is serialized below.
        try {
            designJSON = buildJSON(workflowProcess);
        } catch (JSONException e) {
            throw new XPDLImportException(message("jsonException"), e.getMessage());
        }

        // Inputs are derived from outputs only after buildJSON has set every output link, and
        // before the layout reads them.
        preProcessDesignElements();

        LayoutProcessor layoutProcessor = new LayoutProcessor(coordinatesByDesign.keySet());
        layoutProcessor.useRolePriorities = useSwimLanesForRoles;
        layoutProcessor.applyOffsetToControlModules = true;
        layoutProcessor.compressSpacesBetweenStateActivities = true;
        layoutProcessor.shiftDesignIfStartElementIsFirst = true;

        if (useSwimLanesForRoles) {
            // Only the first two layout parameters change to 100 and 50; the other three are
            // passed back at their current values.
            layoutProcessor.setParameters(100, 50, layoutProcessor.getXCost(), layoutProcessor.getYCost(), layoutProcessor.getElementOffset());
        }
        try {
            layoutProcessor.processLayout();
        } catch (LayoutProcessingException ex) {
            throw new XPDLImportException(message(ex.caption), ex.developmentProblem);
        }

        // Naming runs after layout. fillParallelAssignmentOptions must follow it, because it reads
        // the output names that nameTransitions and its callables record.
        nameTransitions();
        fillParallelAssignmentOptions();

        for (Map.Entry<DesignElement, JSONArray> entry : coordinatesByDesign.entrySet()) {
            // Appends x then y to each element's coordinate array, the same array object handed to
            // the builder when that module was created.
            entry.getValue().put(entry.getKey().xCoordinate).put(entry.getKey().yCoordinate);
        }

        design.setSrc(designJSON.toString());

        return design;
    }

    public Set<String> getAttachmentTypes() {
        // Returns an empty set when artifacts were not linked or the document had no associations.
        return attachmentTypes != null ? attachmentTypes : Collections.<String>emptySet();
    }

    public void setImportArtifactTypes(String importArtifactTypes) {
        // "*" returns at once and leaves the previous configuration in place.
        if ("*".equals(importArtifactTypes)) return;

        this.importArtifactTypes = importArtifactTypes;

        // The list is split on commas without trimming, so "a, b" yields the types "a" and " b".
        String[] types = importArtifactTypes.split(",");
        importArtifactTypeSet = new HashSet<>();
        Collections.addAll(importArtifactTypeSet, types);
    }

    /**
     * Resolves both ends of each transition by id and appends it to the source's outputs and the
     * target's inputs. After this, every activity's lists reflect the XPDL graph.
     */
    protected void addTransitionsToActivities() {
        for (Transition transition : workflowProcess.transitions.values()) {
            Activity from = workflowProcess.activities.get(transition.from);
            from.outputTransitions.add(transition);
            transition.fromActivity = from;

            Activity to = workflowProcess.activities.get(transition.to);
            to.inputTransitions.add(transition);
            transition.toActivity = to;
        }
    }

    /**
     * An activity with no transitions at all is rejected. One with only outputs becomes START, and
     * one with no outputs becomes FINISH. Every other activity keeps the type it already carries.
     */
    protected void setActivityTypes() {
        for (Activity activity : workflowProcess.activities.values()) {
            if (activity.inputTransitions.isEmpty()) {
                if (activity.outputTransitions.isEmpty()) {
                    // The error names the activity by its name when set, otherwise by its gateway
                    // type caption, otherwise by id alone.
                    if (!StringUtils.isBlank(activity.name))
                        throw new XPDLImportException(messages.formatMessage(XPDLProcessor.class, "isolatedActivityName", new Object[]{activity.id, activity.name}),
                                message("isolatedActivityDescription"));
                    else if (!StringUtils.isBlank(activity.gatewayType))
                        throw new XPDLImportException(messages.formatMessage(XPDLProcessor.class, "isolatedActivityType", new Object[]{activity.id, message(activity.gatewayType + "_")}),
                                message("isolatedActivityDescription"));
                    else
                        throw new XPDLImportException(messages.formatMessage(XPDLProcessor.class, "isolatedActivity", new Object[]{activity.id}),
                                message("isolatedActivityDescription"));
                } else {
                    activity.type = ActivityType.START;
                }
            }
            // An activity with outputs but no inputs was already set to START above, so this check
            // cannot overwrite that type.
            if (activity.outputTransitions.isEmpty()) {
                activity.type = ActivityType.FINISH;
            }
        }
    }

    /**
     * Links local MessageFlows to the Activities they target
     */
    protected void processInputMessageFlows() {
        if (messageFlowMap != null) {
            for (MessageFlow messageFlow : messageFlowMap.values()) {
                // A flow whose target is not an activity of this process keeps a null
                // targetActivity and is ignored during artifact linking.
                if (workflowProcess.activities.containsKey(messageFlow.target)) {
                    messageFlow.targetActivity = workflowProcess.activities.get(messageFlow.target);
                }
            }
        }
    }

    /**
     * Find attachment types required to do Activity
     * @return set of all found attachment types
     */
    protected Set<String> linkArtifactsToActivities() {
        // Returns early with attachmentTypes still null, so getAttachmentTypes then reports an
        // empty set.
        if (associationMap == null) {
            return Collections.emptySet();
        }

        attachmentTypes = new HashSet<>();
        Map<Activity, Set<String>> attTypesByActivity = new HashMap<>();

        for (Association association : associationMap.values()) {
            String src = association.source;

            // Artifact-to-X associations: direction TO targets an activity directly. Otherwise the
            // target is tried first as a transition, whose two end activities both get the type,
            // and then as a message flow that reaches an activity.
            if (artifactMap.containsKey(src)) {
                Artifact artifact = artifactMap.get(src);

                if (!isArtifactAllowed(artifact)) {
                    continue;
                }

                if (association.direction == Association.Direction.TO) {
                    Activity activity = workflowProcess.activities.get(association.target);
                    processArtifactActivity(artifact, activity, attTypesByActivity);
                } else {
                    Transition transition = workflowProcess.transitions.get(association.target);
                    if (transition != null) {
                        Activity activity = transition.toActivity;
                        processArtifactActivity(artifact, activity, attTypesByActivity);
                        activity = transition.fromActivity;
                        processArtifactActivity(artifact, activity, attTypesByActivity);
                    } else {
                        MessageFlow messageFlow = messageFlowMap != null ? messageFlowMap.get(association.target) : null;
                        if (messageFlow != null && messageFlow.targetActivity != null) {
                            Activity activity = messageFlow.targetActivity;
                            processArtifactActivity(artifact, activity, attTypesByActivity);
                        }
                    }
                }
            } else if (workflowProcess.activities.containsKey(src)) {
                Artifact artifact = artifactMap.get(association.target);
                if (artifact != null) {
                    if (isArtifactAllowed(artifact)) {
                        Activity srcActivity = workflowProcess.activities.get(src);
                        processArtifactActivity(artifact, srcActivity, attTypesByActivity);
                    }
                }
            }
        }

        // Types are joined with ", " in HashSet iteration order. For example, {"Invoice",
        // "Contract"} becomes "Invoice, Contract" or "Contract, Invoice".
        attachmentTypesByActivity = new HashMap<>();
        for (Map.Entry<Activity, Set<String>> entry : attTypesByActivity.entrySet()) {
            Set<String> types = entry.getValue();
            if (types.isEmpty()) {
                attachmentTypesByActivity.put(entry.getKey(), "");
            } else {
                StringBuilder builder = new StringBuilder();
                Iterator iterator = types.iterator();
                while (iterator.hasNext()) {
                    builder.append(iterator.next());
                    if (iterator.hasNext()) {
                        builder.append(", ");
                    }
                }
                attachmentTypesByActivity.put(entry.getKey(), builder.toString());
            }
        }

        return attachmentTypes;
    }

    protected void processArtifactActivity(Artifact artifact, Activity activity, Map<Activity, Set<String>> attTypesByActivity) {
        Set<String> activityAttTypes = attTypesByActivity.computeIfAbsent(activity, k -> new HashSet<>());
        // Names are trimmed, so " Invoice" and "Invoice" count as one type for both the activity
        // and the global set.
        activityAttTypes.add(artifact.name.trim());
        attachmentTypes.add(artifact.name.trim());
    }

    protected boolean isArtifactAllowed(Artifact artifact) {
        if ("*".equals(importArtifactTypes)) {
            return true;
        }
        // The artifact type comes from the extended attribute named after the artifact's
        // dataObjectId. A missing attribute gives null, which is not in the set, so the artifact
        // is excluded.
        String artifactType = extendedAttributeMap.get(artifact.dataObjectId);
        return importArtifactTypeSet.contains(artifactType);
    }

    /**
     * Emits the start module, classifies every BASIC activity, then wires transitions and adds
     * roles. Activities typed START or FINISH skip the loop and are turned into modules later by
     * createWires.
     */
    protected JSONObject buildJSON(WorkflowProcess workflowProcess) throws JSONException {
        JSONObject designJSON = new JSONObject();
        designJSON.put("name", workflowProcess.name);
        designJSON.put("language", "Thesis");

        JSONObject workingObject = new JSONObject().put("modules", modulesArray)
                .put("properties", new JSONObject().put("name", workflowProcess.name))
                .put("wires", wireArray);

        designJSON.put("working", workingObject);

        JSONArray startCoordinates = new JSONArray();
        startModule = jsonBuilder.createStartModule(startCoordinates);
        modulesArray.put(startModule);
        // The start module gets id 0 and its layout element, so later code can find it by id 0.
        coordinatesByDesign.put(new DesignElement(0, ActivityType.START), startCoordinates);
        moduleCnt = 1;

        // Collapsed gateways and events are removed, and the generated fork is added, only after
        // the loop, because changing workflowProcess.activities while iterating its values is not
        // allowed.
        Map<String, Activity> operators = new HashMap<>();
        Map<String, Activity> stateLikeActivities = new HashMap<>();
        Map<String, Activity> autoCreatedActivities = new HashMap<>();

        for (Activity activity : workflowProcess.activities.values()) {
            if (activity.type != ActivityType.BASIC) {
                continue;

            } else if (StringUtils.isBlank(activity.name) && activity.outputTransitions.size() == 1
                    && activity.inputTransitions.size() > 1
                    && Activity.isInGateWay(activity, "Exclusive", "Inclusive", "Complex")) {
                // An unnamed merge gateway with several inputs and one output disappears, and its
                // inputs are rerouted to its successor.
                processExclusiveInclusiveComplexM1(activity, operators);

            } else if (StringUtils.isBlank(activity.name) && "Exclusive".equals(activity.gatewayType)
                    && activity.inputTransitions.size() == 1 && activity.outputTransitions.size() > 1
                    && processExclusive1M(activity, operators)
                    || StringUtils.isBlank(activity.name) && Activity.isInGateWay(activity, "Inclusive", "Complex")
                    && activity.inputTransitions.size() == 1 && processInclusiveComplex1M(activity, operators)) {
                // The condition reads (unnamed Exclusive split with one input and more outputs,
                // and processExclusive1M true) or (unnamed Inclusive or Complex with one input,
                // and processInclusiveComplex1M true). On false, those methods have already named
                // the gateway, so it falls through to the final branch and becomes an ordinary
                // module.
                continue;

            } else if (StringUtils.isBlank(activity.name) && "Parallel".equals(activity.gatewayType)
                && activity.inputTransitions.size() == 1) {
                // Unnamed Parallel gateways: one input makes a fork, one output makes a join, and
                // several of both split into a join followed by a new fork.
                processFork(activity);

            } else if (StringUtils.isBlank(activity.name) && "Parallel".equals(activity.gatewayType)
                    && activity.outputTransitions.size() == 1) {
                processJoin(activity);

            } else if (StringUtils.isBlank(activity.name) && "Parallel".equals(activity.gatewayType)
                    && activity.inputTransitions.size() > 1 && activity.outputTransitions.size() > 1) {
                processForkJoinCombination(activity, autoCreatedActivities);

            } else if (activity.event && activity.performersIds.isEmpty() && activity.outputTransitions.size() == 1) {
                // An event without performers and with a single output collapses into its incoming
                // transitions.
                processEvent(activity, stateLikeActivities);

            } else {
                // Everything else becomes a regular module with the next id.
                activity.moduleId = moduleCnt++;
                jsonBuilder.createModule(activity);
            }
        }

        for (String operatorActivityKey : operators.keySet()) {
            workflowProcess.activities.remove(operatorActivityKey);
        }
        for (String stateLikeActivityKey : stateLikeActivities.keySet()) {
            workflowProcess.activities.remove(stateLikeActivityKey);
        }
        workflowProcess.activities.putAll(autoCreatedActivities);

        // Wires need final module ids and the rewritten transitions, so they are built after every
        // activity has been classified.
        createWires();
        addProcessRolesToStartModule();

        return designJSON;
    }

    /**
     * Routes each input of the merge to the merge's successor, then drops the merge's single
     * output transition. For example, A→M, B→M and M→C become A→C and B→C.
     */
    protected void processExclusiveInclusiveComplexM1(Activity operator, Map<String, Activity> operators) {
        Transition operatorOutTransition = operator.outputTransitions.get(0);
        Activity operatorOutput = operatorOutTransition.toActivity;

        for (Transition inputTransition : operator.inputTransitions) {
            inputTransition.toActivity = operatorOutput;
            inputTransition.to = operatorOutput.id;
            operatorOutput.inputTransitions.add(inputTransition);
        }

        operators.put(operator.id, operator);
        workflowProcess.transitions.remove(operatorOutTransition.id);
        operatorOutput.inputTransitions.remove(operatorOutTransition);
    }

    /**
     * When the predecessor is an event, the gateway is kept as an activity named by the
     * "Exclusive" caption, performed by the event's participant, and false is returned. Otherwise
     * the gateway's outputs move to the predecessor, so P→X, X→a and X→b become P→a and P→b.
     */
    protected boolean processExclusive1M(Activity operator, Map<String, Activity> operators) {
        Transition operatorInTransition = operator.inputTransitions.get(0);
        Activity operatorInput = operatorInTransition.fromActivity;

        if (operatorInput.event) {
            operator.name = message("Exclusive");

            Participant participant = getParticipantFromActivity(operatorInput);
            if (participant != null) {
                operator.performersIds.add(participant.id);
            }
            return false;
        } else {
            operatorInput.outputTransitions.addAll(operator.outputTransitions);

            for (Transition outputTransition : operator.outputTransitions) {
                outputTransition.fromActivity = operatorInput;
                outputTransition.from = operatorInput.id;
            }

            operators.put(operator.id, operator);
            workflowProcess.transitions.remove(operatorInTransition.id);
            operatorInput.outputTransitions.remove(operatorInTransition);
            return true;
        }
    }

    protected boolean processInclusiveComplex1M(Activity activity, Map<String, Activity> operators) {
        Transition inputTransition = activity.inputTransitions.get(0);
        Activity prev = inputTransition.fromActivity;

        // Only a plain predecessor, one with no gateway type and not an event, absorbs the
        // gateway's outputs; its own transition to the gateway is dropped.
        if (StringUtils.isBlank(prev.gatewayType) && !prev.event) {
            prev.outputTransitions.remove(inputTransition);
            prev.outputTransitions.addAll(activity.outputTransitions);

            for (Transition transition : activity.outputTransitions) {
                transition.from = prev.id;
                transition.fromActivity = prev;
            }

            operators.put(activity.id, activity);
            workflowProcess.transitions.remove(inputTransition.id);

            return true;
        } else {
            Participant participant = getParticipantFromActivity(prev);

            if (participant != null) {
                activity.performersIds.add(participant.id);
            }

            // Otherwise the gateway becomes a named choice activity, numbered by the builder's
            // choiceCnt, for example "choice 1" and then "choice 2".
            activity.name = message("choice") + " " + jsonBuilder.choiceCnt++;

            return false;
        }
    }

    protected void processFork(Activity fork) throws JSONException {
        // The builder adds the module to modulesArray and returns the coordinate array registered
        // under the new element.
        JSONArray forkCoordinates = jsonBuilder.createFork(fork, modulesArray);
        fork.moduleId = moduleCnt++;
        fork.type = ActivityType.FORK;
        DesignElement forkDesignElement = new DesignElement(fork.moduleId, ActivityType.FORK);
        coordinatesByDesign.put(forkDesignElement, forkCoordinates);
    }

    protected void processJoin(Activity join) throws JSONException {
        JSONArray joinCoordinates = jsonBuilder.createJoin(modulesArray);
        join.moduleId = moduleCnt++;
        join.type = ActivityType.JOIN;
        DesignElement joinDesignElement = new DesignElement(join.moduleId, ActivityType.JOIN);
        coordinatesByDesign.put(joinDesignElement, joinCoordinates);
    }

    /**
     * The original gateway becomes the join, and a new fork with a random UUID id takes over all
     * its outputs. A new transition from join to fork is put into workflowProcess.transitions, so
     * createWires later draws the join's plain "out" wire to the fork.
     */
    protected void processForkJoinCombination(Activity joinActivity, Map<String, Activity> autoCreatedActivities) throws JSONException {
        //create Join
        JSONArray joinCoordinates = jsonBuilder.createJoin(modulesArray);
        joinActivity.moduleId = moduleCnt++;
        joinActivity.type = ActivityType.JOIN;
        DesignElement joinDesignElement = new DesignElement(joinActivity.moduleId, joinActivity.type);
        coordinatesByDesign.put(joinDesignElement, joinCoordinates);

        //create Fork
        Activity forkActivity = new Activity();
        forkActivity.type = ActivityType.FORK;
        forkActivity.id = UuidProvider.createUuid().toString();
        forkActivity.gatewayType = "Parallel";
        forkActivity.moduleId = moduleCnt++;
        // The fork is registered in autoCreatedActivities so buildJSON adds it to the activities
        // after its loop, where createWires can resolve it by id.
        autoCreatedActivities.put(forkActivity.id, forkActivity);
        JSONArray forkCoordinates = jsonBuilder.createFork(forkActivity, modulesArray);
        DesignElement forkDesignElement = new DesignElement(forkActivity.moduleId, forkActivity.type);
        coordinatesByDesign.put(forkDesignElement, forkCoordinates);

        //create new replacing Transition from Join to Fork
        forkActivity.outputTransitions.addAll(joinActivity.outputTransitions);
        joinActivity.outputTransitions.clear();

        for (Transition outTransition : forkActivity.outputTransitions) {
            outTransition.from = forkActivity.id;
            outTransition.fromActivity = forkActivity;
        }

        Transition joinForkTransition = new Transition();
        joinForkTransition.id = UuidProvider.createUuid().toString();
        joinForkTransition.from = joinActivity.id;
        joinForkTransition.fromActivity = joinActivity;
        joinForkTransition.to = forkActivity.id;
        joinForkTransition.toActivity = forkActivity;

        workflowProcess.transitions.put(joinForkTransition.id, joinForkTransition);

        joinActivity.outputTransitions.add(joinForkTransition);
        forkActivity.inputTransitions.add(joinForkTransition);
    }

    /**
     * Each input is redirected to the event's successor and takes the event's name if it has none.
     * The event's own output transition is then dropped. For example, A→E("Approved") and E→B
     * become A→B named "Approved".
     */
    protected void processEvent(Activity eventActivity, Map<String, Activity> stateLikeActivities) {
        stateLikeActivities.put(eventActivity.id, eventActivity);

        List<Transition> inputTransitions = eventActivity.inputTransitions;
        Transition stateOutputTransition = eventActivity.outputTransitions.get(0);

        for (Transition inputTransition : inputTransitions) {
            inputTransition.to = stateOutputTransition.to;
            inputTransition.toActivity = stateOutputTransition.toActivity;
            if (StringUtils.isBlank(inputTransition.name)) {
                inputTransition.name = eventActivity.name;
            }

            inputTransition.toActivity.inputTransitions.add(inputTransition);
        }

        workflowProcess.transitions.remove(stateOutputTransition.id);
        stateOutputTransition.toActivity.inputTransitions.remove(stateOutputTransition);
    }

    /**
     * Dispatches on the ends of each transition. Transitions already wired by finish or fork
     * handling sit in transitionsToSkip and are passed over when reached later in the loop.
     */
    protected void createWires() throws JSONException {
        for (Transition transition : workflowProcess.transitions.values()) {
            if (transitionsToSkip.contains(transition)) continue;

            Activity from = workflowProcess.activities.get(transition.from);
            Activity to = workflowProcess.activities.get(transition.to);

            if (from.type == ActivityType.START) {
                createWireFromStartModule(from, to, transition);
            } else if (to.type == ActivityType.FINISH) {
                createWireToFinishModule(to);
            } else if (from.type == ActivityType.FORK) {
                createWireFromFork(from, transition);
            } else {
                createSimpleWire(from, to, transition);
            }
        }
    }

    /**
     * The start activity gets a new module id and a wire from module 0. Without performers it
     * becomes a card state wired straight to the target, using "in1" when the target is a join.
     * With performers it becomes a regular module wired like any other activity.
     */
    protected void createWireFromStartModule(Activity startActivity, Activity to, Transition transition) throws JSONException {
        JSONArray startStateCoordinates = new JSONArray();
        startActivity.moduleId = moduleCnt++;

        wireArray.put(jsonBuilder.createWire(0, startActivity.moduleId, "out", "in"));

        if (startActivity.performersIds.isEmpty()) {
            startActivity.type = ActivityType.START_STATE;
            jsonBuilder.createCardStateJSON(startActivity.name, startStateCoordinates);
            wireArray.put(jsonBuilder.createWire(startActivity.moduleId, to.moduleId, "out",
                    to.type == ActivityType.JOIN ? "in1" : "in"));

            List<String> roles = extractRoles(startActivity);

            // The element carries the first resolved role name, or "UNDEFINED" when no performer
            // resolves to a participant.
            DesignElement startStateElement = new DesignElement(startActivity.moduleId, startActivity.type,
                    roles.isEmpty() ? "UNDEFINED" : roles.get(0));
            startStateElement.outputs.add(DesignElement.find(coordinatesByDesign.keySet(), to.moduleId));

            //find start module
            DesignElement.find(coordinatesByDesign.keySet(), 0).outputs.add(startStateElement);
            coordinatesByDesign.put(startStateElement, startStateCoordinates);
        } else {
            startActivity.type = ActivityType.BASIC;
            DesignElement startElement = jsonBuilder.createModule(startActivity);

            createSimpleWire(startActivity, to, transition);

            //find start module
            DesignElement.find(coordinatesByDesign.keySet(), 0).outputs.add(startElement);
        }

        // Attachment types linked to the start activity become required on the first form of the
        // start module.
        String startModuleAttachments = attachmentTypesByActivity.get(startActivity);
        if (StringUtils.isNotEmpty(startModuleAttachments)) {
            startModule.getJSONObject("value")
                    .getJSONObject("options")
                    .getJSONObject("forms")
                    .getJSONArray("list")
                    .getJSONObject(0)
                    .getJSONObject("properties")
                    .put("requiredAttachmentTypes", startModuleAttachments);
        }
    }

    /**
     * Creates the finish part of the graph once per finish activity. All its incoming transitions
     * are wired here and added to transitionsToSkip. Without performers the activity becomes a
     * finish state wired to a new end module. With performers it becomes a regular module followed
     * by a separate finish state and the end module.
     */
    protected void createWireToFinishModule(Activity finishActivity) throws JSONException {
        JSONArray finishCoordinates = new JSONArray();
        finishActivity.moduleId = moduleCnt++;
        DesignElement finishStateDesignElement = null;
        DesignElement finishDesignElement;

        if (finishActivity.performersIds.isEmpty()) {
            finishActivity.type = ActivityType.FINISH_STATE;
            jsonBuilder.createCardStateJSON(finishActivity.name, finishCoordinates);
            finishDesignElement = new DesignElement(finishActivity.moduleId, ActivityType.FINISH_STATE);
            coordinatesByDesign.put(finishDesignElement, finishCoordinates);
        } else {
            finishActivity.type = ActivityType.BASIC;
            finishDesignElement = jsonBuilder.createModule(finishActivity);

            //create finish state module
            JSONArray finishStateCoordinates = new JSONArray();
            jsonBuilder.createCardStateJSON(finishActivity.name, finishStateCoordinates);
            finishStateDesignElement = new DesignElement(moduleCnt++, ActivityType.FINISH_STATE);

            coordinatesByDesign.put(finishStateDesignElement, finishStateCoordinates);
        }

        for (Transition inputTransition : finishActivity.inputTransitions) {
            createSimpleWire(inputTransition.fromActivity, finishActivity, inputTransition);
            transitionsToSkip.add(inputTransition);
        }

        //create end module
        JSONArray endModuleCoordinates = new JSONArray();
        // End module captions are numbered in creation order, for example caption + "0" and then
        // caption + "1".
        jsonBuilder.createEndModule(endModuleCoordinates, message("endModule") + endModuleCounter++);

        int endModuleId = moduleCnt++;

        DesignElement endModuleElement = new DesignElement(endModuleId, ActivityType.FINISH);
        coordinatesByDesign.put(endModuleElement, endModuleCoordinates);

        if (finishActivity.performersIds.isEmpty()) {
            wireArray.put(jsonBuilder.createWire(finishActivity.moduleId, endModuleId, "out", "in"));
            finishDesignElement.outputs.add(endModuleElement);
        } else {
            // The wire from the activity to its finish state needs an output name, so a
            // placeholder transition is queued for automatic naming. The wires and form are built
            // in a callable that runs after nameTransitions has set outTransitionName.
            if (finishStateDesignElement != null) {
                finishDesignElement.outputs.add(finishStateDesignElement);
                finishStateDesignElement.outputs.add(endModuleElement);

                DesignElement finalFinishStateDesignElement = finishStateDesignElement;
                Transition transition = new Transition();
                transition.fromActivity = finishActivity;
                autoNamedTransitions.add(transition);

                afterNamingCallableSet.add(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        jsonBuilder.addOutput(outputsByActivity.get(finishActivity), transition.outTransitionName);

                        wireArray.put(jsonBuilder.createWire(finishActivity.moduleId, finalFinishStateDesignElement.moduleId,
                                transition.outTransitionName, "in"));
                        wireArray.put(jsonBuilder.createWire(finalFinishStateDesignElement.moduleId, endModuleId,
                                "out", "in"));

                        jsonBuilder.createTransitionForm(formsByActivity.get(finishActivity), transition.outTransitionName,
                                transition.success, attachmentTypesByActivity.get(finishActivity));
                        return this;
                    }
                });
                // Gives nameTransitions a list in which to record the generated output name of
                // this activity.
                outputNamesByActivity.put(finishActivity, new ArrayList<String>());
            }
        }
    }

    /**
     * Each wire from a fork gets a numbered output. The counter starts at 1 and stops at 3, so
     * successive calls yield "out1", "out2", "out3" and then "out3" again. The transition is added
     * to transitionsToSkip so createWires does not wire it a second time.
     */
    protected void createWireFromFork(Activity fork, Transition forkTransition) throws JSONException {
        //find fork outputs
        Integer forkOutputIndex = forkNamedOutputCnt.computeIfAbsent(fork, k -> 1);
        JSONArray forkOutputs = outputsByActivity.get(fork);
        DesignElement forkDesignElement = DesignElement.find(coordinatesByDesign.keySet(), fork.moduleId);

        forkTransition.outTransitionName = "out" + forkOutputIndex;
        forkOutputs.put(new JSONObject().put("name", forkTransition.outTransitionName));

        wireArray.put(jsonBuilder.createWire(fork.moduleId, forkTransition.toActivity.moduleId,
                forkTransition.outTransitionName, "in"));

        //prevent creation of one more wire
        transitionsToSkip.add(forkTransition);

        forkDesignElement.outputs.add(DesignElement.find(coordinatesByDesign.keySet(), forkTransition.toActivity.moduleId));
        forkNamedOutputCnt.put(fork, forkOutputIndex < 3 ? forkOutputIndex + 1 : 3);
    }

    /**
     * Named transitions are wired at once. Unnamed ones leave a join as "out", are passed to
     * createWireFromFork from a fork, and otherwise are deferred until nameTransitions assigns a
     * name. In every case the source element gains the target element as an output for layout.
     */
    protected void createSimpleWire(final Activity from, final Activity to, final Transition transition) throws JSONException {
        final JSONArray outputs = outputsByActivity.get(from);
        final List<String> outputNames = outputNamesByActivity.computeIfAbsent(from, k -> new ArrayList<>());
        final String requiredAttachmentTypes = attachmentTypesByActivity.get(from);

        if (StringUtils.isNotBlank(transition.name)) {
            transition.outTransitionName = transition.name;

            // Duplicate names from one source get underscores appended, so two transitions named
            // "Yes" produce outputs "Yes" and "Yes_".
            while (outputNames.contains(transition.outTransitionName)) {
                transition.outTransitionName += "_";
            }

            outputNames.add(transition.outTransitionName);

            jsonBuilder.addOutput(outputs, transition.outTransitionName);
            jsonBuilder.createTransitionForm(formsByActivity.get(from), transition.outTransitionName,
                    transition.success, requiredAttachmentTypes);
            wireArray.put(jsonBuilder.createWire(from.moduleId, to.moduleId, transition.outTransitionName, "in"));
        } else {
            if (from.type == ActivityType.JOIN) {
                wireArray.put(jsonBuilder.createWire(from.moduleId, to.moduleId, "out", "in"));
            } else if (from.type == ActivityType.FORK) {
                createWireFromFork(from, transition);
            } else {
                // The outputs array and the attachment types were captured above, so the callable
                // writes to the same objects later.
                autoNamedTransitions.add(transition);
                afterNamingCallableSet.add(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        jsonBuilder.addOutput(outputs, transition.outTransitionName);
                        wireArray.put(jsonBuilder.createWire(from.moduleId, to.moduleId, transition.outTransitionName,
                                to.type == ActivityType.JOIN ? "in1" : "in"));
                        jsonBuilder.createTransitionForm(formsByActivity.get(from), transition.outTransitionName,
                                transition.success, requiredAttachmentTypes);
                        return this;
                    }
                });
            }
        }

        DesignElement fromElement = DesignElement.find(coordinatesByDesign.keySet(), from.moduleId);
        DesignElement toElement = DesignElement.find(coordinatesByDesign.keySet(), to.moduleId);

        fromElement.outputs.add(toElement);
    }


    /**
     * Returns distinct participant names in performer order, skipping ids that have no
     * participant.
     */
    protected List<String> extractRoles(Activity activity) {
        if (activity.performersIds.isEmpty()) {
            return Collections.emptyList();
        } else {
            List<String> roles = new ArrayList<>();

            for (String participantId : activity.performersIds) {
                Participant participant = workflowProcess.participants.get(participantId);
                if (participant != null && !roles.contains(participant.name)) {
                    roles.add(participant.name);
                }
            }
            return roles.isEmpty() ? Collections.<String>emptyList() : roles;
        }
    }

    /**
     * Initialize design elements inputs by outputs
     */
    protected void preProcessDesignElements() {
        // Each output link gets a matching input link on its target, so the layout can walk the
        // graph in both directions.
        for (DesignElement designElement : coordinatesByDesign.keySet()) {
            for (DesignElement output : designElement.outputs) {
                output.inputs.add(designElement);
            }
        }
    }

    /**
     * The same comma-joined role string is written to both requiredRoles and visibleRoles on the
     * first form of the start module.
     */
    protected void addProcessRolesToStartModule() throws JSONException {
        String roles = buildRolesString(processRoles, ", ");
        JSONObject properties = startModule.getJSONObject("value").getJSONObject("options").getJSONObject("forms")
                .getJSONArray("list")
                .getJSONObject(0)
                .getJSONObject("properties");

        properties.put("requiredRoles", roles);
        properties.put("visibleRoles", roles);
    }

    /**
     * Skips "UNDEFINED" and removes the trailing delimiter. For example, ["Manager", "UNDEFINED",
     * "Clerk"] with ", " gives "Manager, Clerk".
     */
    protected String buildRolesString(Collection<String> roles, String delimiter) {
        StringBuilder builder = new StringBuilder();

        for (String processRole : roles) {
            if (!"UNDEFINED".equals(processRole)) {
                builder.append(processRole).append(delimiter);
            }
        }
        if (builder.length() > delimiter.length()) {
            builder.delete(builder.length() - delimiter.length(), builder.length());
        }

        return builder.toString();
    }

    protected void fillParallelAssignmentOptions() {
        try {
            for (Map.Entry<Activity, JSONObject> entry : parallelAssignmentsOptions.entrySet()) {
                List<String> outputNames = outputNamesByActivity.get(entry.getKey());
                JSONObject options = entry.getValue();

                // successTransition takes the first output name recorded for the activity, which
                // exists only after nameTransitions and the deferred wiring have run.
                options.put("finishBySingleUser", false).put("refusedOnly", false)
                        .put("statusesToFinish", new JSONObject()).put("successTransition", outputNames.get(0));
            }
        } catch (JSONException e) {
            throw new XPDLImportException(message("jsonException"), e.getMessage());
        }
    }

    /**
     * Orders design elements by serialNumber and numbers the unnamed transitions leaving each
     * element with one counter shared across the whole design. For example, two such transitions
     * from the first element and one from the second are numbered 0, 1 and 2 after the "output"
     * caption.
     */
    protected void nameTransitions() {
        List<DesignElement> designElements = new ArrayList<> (coordinatesByDesign.keySet());
        designElements.sort(Comparator.comparingInt(o -> o.serialNumber));

        int serialNumberCounter = 0;

        for (DesignElement designElement : designElements) {
            for (Transition transition : autoNamedTransitions) {
                if (transition.fromActivity.moduleId == designElement.moduleId) {
                    transition.outTransitionName = message("output") + " " + serialNumberCounter++;
                    outputNamesByActivity.get(transition.fromActivity).add(transition.outTransitionName);
                }
            }
        }

        // Callables then run in registration order. An exception from one is ignored, so the
        // remaining callables still run.
        for (Callable callable : afterNamingCallableSet) {
            try {
                callable.call();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Uses the first performer when it resolves to a participant. Otherwise it looks up the role
     * of the activity's lane and finds a participant with that name.
     */
    protected Participant getParticipantFromActivity(Activity activity) {
        Participant participant = activity.performersIds.isEmpty() ? null : workflowProcess.participants.get(activity.performersIds.get(0));

        if (participant == null && StringUtils.isNotBlank(activity.laneId)) {
            String poolRole = laneMap.get(activity.laneId);
            participant = Participant.findByName(workflowProcess.participants.values(), poolRole);
        }

        return participant;
    }

    /**
     * Resolves a localized text for the key from the message pack of this class.
     */
    protected String message(String key) {
        return messages.getMessage(XPDLProcessor.class, key);
    }

}

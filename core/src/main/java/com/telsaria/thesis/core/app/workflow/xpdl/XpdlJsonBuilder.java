/*
 * Builds the JSON modules and wires of a workflow diagram from XPDL activities, writing into the
 * shared state of the XPDLProcessor given to the constructor. Most builders append their module to
 * the processor's modulesArray, but createStartModule returns its module instead, and createFork
 * and createJoin append to the array passed in. Each module embeds empty position, output and form
 * arrays, and the same arrays are registered in processor maps keyed by activity or DesignElement.
 * Later code can fill those arrays in place, and the changes show up in JSON that is already
 * built. Fork and join names take numbers from counters kept per builder instance.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import com.telsaria.thesis.core.layoutprocessor.DesignElement;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XpdlJsonBuilder {
    protected XPDLProcessor xpdlProcessor;
    public XpdlJsonBuilder(XPDLProcessor xpdlProcessor) {
        this.xpdlProcessor = xpdlProcessor;
    }

    //для дифференциации их друг от друга
    protected int forkCnt = 1;
    /**
     * Numbers joins the same way, used only by createJoin.
     */
    protected int joinCnt = 1;
    protected int choiceCnt = 1;

    /**
     * Builds an edge from terminal srcTerminal of module outId to terminal tgtTerminal of module
     * inId; nothing is added to shared state, so the caller must place the wire.
     */
    protected JSONObject createWire(
            int outId, int inId, String srcTerminal, String tgtTerminal) throws JSONException {
        return new JSONObject()
                .put("src", new JSONObject()
                        .put("moduleId", outId)
                        .put("terminal", srcTerminal)
                )
                .put("tgt", new JSONObject()
                        .put("moduleId", inId)
                        .put("terminal", tgtTerminal)
                ).put("xtype", "Wf.BezierArrowWire");
    }

    /**
     * Builds one assignment module for an activity, appends it to the processor's modulesArray and
     * returns the DesignElement whose coordinates later code fills. The role count decides the
     * kind: zero or one role gives "Assignment", and two or more give "ParallelAssignment". For
     * example, roles [A, B] also record the options object in parallelAssignmentsOptions.
     */
    protected DesignElement createModule(Activity activity) throws JSONException {
        List<String> roles = xpdlProcessor.extractRoles(activity);

        JSONObject activityModule = new JSONObject();
        // Left empty here; the same array is stored in coordinatesByDesign, so positions can be
        // written into it later without rebuilding the module.
        JSONArray coordinates = new JSONArray();
        activityModule.put("config", (new JSONObject())
                .put("direction", "down")
                .put("position", coordinates)
                .put("xtype", "Wf.MultiOutContainer")
        );
        activityModule.put("name", roles.size() <=1 ? "Assignment" : "ParallelAssignment");

        JSONArray activityOutputs = new JSONArray();
        // Registered while still empty; outputs added later through this map land in
        // value.outputs, because the module holds the same array.
        xpdlProcessor.outputsByActivity.put(activity, activityOutputs);
        // Accumulates the roles of every activity into the processor's process-wide roles.
        xpdlProcessor.processRoles.addAll(roles);

        JSONArray activityForms = new JSONArray();
        xpdlProcessor.formsByActivity.put(activity, activityForms);
        JSONObject options = new JSONObject()
                .put("description", activity.description)
                .put("forms", new JSONObject().put("list", activityForms))
                .put("name", activity.name)
                .put("timers", new JSONObject().put("list", new JSONObject()));
        if (roles.size() > 1) {
            xpdlProcessor.parallelAssignmentsOptions.put(activity, options);
        }

        activityModule.put("value", (new JSONObject())
                .put("name", activity.name)
                .put("options", options)
                .put("outputs", activityOutputs)
                .put("role", roles.isEmpty() ? "" : xpdlProcessor.buildRolesString(roles, ","))
                .put("variables", new JSONObject())
        );
        // Only the first role is used as the element's role, or "UNDEFINED" when the activity has
        // none; the module id comes from the activity.
        DesignElement designElement = new DesignElement(activity.moduleId,
                roles.isEmpty() ? "UNDEFINED" : roles.get(0));
        xpdlProcessor.coordinatesByDesign.put(designElement, coordinates);
        xpdlProcessor.modulesArray.put(activityModule);
        return designElement;
    }


    protected void createCardStateJSON(String name, JSONArray coordinates) throws JSONException {
        JSONObject stateObject = new JSONObject()
                .put("config", new JSONObject()
                        .put("direction", "down")
                        .put("position", coordinates)
                        .put("xtype", "Wf.Container"))
                .put("name", "CardState")
                .put("value", new JSONObject()
                        .put("name", name)
                        .put("options", new JSONObject().put("name", name))
                        .put("outputs", new JSONArray().put(new JSONObject().put("name", "out")))
                        .put("variables", new JSONObject()));
        xpdlProcessor.modulesArray.put(stateObject);
    }

    /**
     * Unlike the end and state builders, this returns the start module without appending it, so
     * the caller must add it to modulesArray. Its single transition form shows card roles, while
     * createTransitionForm hides them.
     */
    protected JSONObject createStartModule(JSONArray startCoordinates) throws JSONException {
        JSONObject startModule = new JSONObject();
        startModule.put("config", new JSONObject()
                .put("direction", "down")
                .put("position", startCoordinates)
                .put("xtype", "Wf.ImageContainer"));
        startModule.put("name", "Start");
        startModule.put("value", new JSONObject()
                .put("name", xpdlProcessor.message("startModule"))
                .put("options", new JSONObject()
                        .put("mark", "true")
                        .put("name", xpdlProcessor.message("startModule"))
                        .put("forms", new JSONObject()
                                .put("list", new JSONArray()
                                        .put(new JSONObject()
                                                .put("name", "transition")
                                                .put("properties", new JSONObject()
                                                        .put("cardRolesVisible", true)
                                                        .put("commentRequired", false)
                                                        .put("commentVisible", true)
                                                        .put("dueDateVisible", false)
                                                        .put("formHeight", "")
                                                        .put("hideAttachments", false)
                                                        .put("refusedOnlyVisible", false)
                                                        .put("requiredAttachmentTypes", "")
                                                        .put("requiredRoles", "")
                                                        .put("visibleRoles", ""))))))
                .put("outputs", new JSONArray().put(new JSONObject().put("name", "out"))));
        return startModule;
    }

    /**
     * Appends a terminal module whose outputs array is empty.
     */
    protected void createEndModule(
            JSONArray coordinates, String name) throws JSONException {
        JSONObject endModule = new JSONObject()
                .put("config", new JSONObject()
                        .put("direction", "down")
                        .put("position", coordinates)
                        .put("xtype", "Wf.ImageContainer"))
                .put("name", "End")
                .put("value", new JSONObject()
                        .put("name", name)
                        .put("options", new JSONObject().put("mark", "true").put("name", name))
                        .put("outputs", new JSONArray()));
        xpdlProcessor.modulesArray.put(endModule);
    }

    protected void createResolutionForm(
            JSONArray forms, String transitionName, boolean success, String requiredAttachmentTypes) throws JSONException {
        // A null type list is stored as an empty string, since org.json's put with a null value
        // would drop the key altogether.
        if (requiredAttachmentTypes == null) requiredAttachmentTypes = "";
        // A failure transition (success false) makes the comment required and is styled "failure";
        // a successful one leaves the comment optional and is styled "success".
        forms.put(new JSONObject()
                .put("name", "resolution")
                .put("properties", new JSONObject()
                        .put("attachmentsVisible", true)
                        .put("commentRequired", !success)
                        .put("digitalSignature", false)
                        .put("requiredAttachmentTypes", requiredAttachmentTypes))
                .put("transition", transitionName)
                .put("transitionStyle", success? "success" : "failure")
        );
    }

    protected void createTransitionForm(
            JSONArray forms, String transitionName, boolean success, String requiredAttachmentTypes) throws JSONException {
        // Same null handling as createResolutionForm; this form hides card roles, unlike the start
        // module's transition form.
        if (requiredAttachmentTypes == null) requiredAttachmentTypes = "";
        forms.put(new JSONObject()
                .put("name", "transition")
                .put("properties", new JSONObject()
                        .put("cardRolesVisible", false)
                        .put("commentRequired", !success)
                        .put("commentVisible", true)
                        .put("dueDateVisible", false)
                        .put("formHeight", "")
                        .put("hideAttachments", false)
                        .put("refusedOnlyVisible", false)
                        .put("requiredAttachmentTypes", requiredAttachmentTypes)
                        .put("requiredRoles", "")
                        .put("visibleRoles", ""))
                .put("transition", transitionName)
                .put("transitionStyle", success? "success" : "failure")
        );
    }

    /**
     * Every output gets the same fixed offset, bottom -15 and left 60, given as strings.
     */
    protected void addOutput(JSONArray outputs, String transitionName) throws JSONException {
        outputs.put(new JSONObject()
                .put("name", transitionName)
                .put("position", new JSONObject().put("bottom", "-15").put("left", "60"))
        );
    }

    /**
     * Registers the fork's outputs under the activity, so transitions added for that activity
     * through outputsByActivity become fork outputs. It appends to the given array rather than the
     * processor's and returns the empty coordinates array for the caller to fill.
     */
    protected JSONArray createFork(Activity activity, JSONArray modulesArray) throws JSONException {
        JSONObject forkObject = new JSONObject();
        JSONArray forkCoordinates = new JSONArray();
        JSONArray forkOutputs = new JSONArray();
        xpdlProcessor.outputsByActivity.put(activity, forkOutputs);
        String forkName = xpdlProcessor.message("fork") + " " + forkCnt++;
        forkObject.put("config", (new JSONObject())
                .put("direction", "down")
                .put("position", forkCoordinates)
                .put("xtype", "Wf.ImageContainer")
        ).put("name", "Fork")
                .put("value", (new JSONObject())
                        .put("name", forkName)
                        .put("options", new JSONObject().put("name", forkName))
                        .put("outputs", forkOutputs)
                        .put("variables", new JSONObject())
                );
        modulesArray.put(forkObject);
        return forkCoordinates;
    }

    /**
     * Unlike createFork, nothing is registered by activity: the join has one fixed "out" output,
     * and its name uses joinCnt.
     */
    protected JSONArray createJoin(JSONArray modulesArray) throws JSONException {
        JSONObject joinObject = new JSONObject();
        JSONArray joinCoordinates = new JSONArray();
        String joinName = xpdlProcessor.message("join") + " " + joinCnt++;
        joinObject.put("config", (new JSONObject())
                .put("direction", "down")
                .put("position", joinCoordinates)
                .put("xtype", "Wf.ImageContainer")
        ).put("name", "Join")
                .put("value", (new JSONObject())
                        .put("name", joinName)
                        .put("options", new JSONObject().put("name", joinName))
                        .put("outputs", new JSONArray().put(new JSONObject().put("name", "out")))
                        .put("variables", new JSONObject())
                );
        modulesArray.put(joinObject);
        return joinCoordinates;
    }

}

/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.jpdl.internal.model;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/** A process definition read from JPDL: every named child of {@code <process>} is an activity. */
public class JpdlProcessDefinition implements ProcessDefinition {

    private final String key;
    private final String name;
    private final int version;
    private final String deploymentId;
    private final Map<String, ActivityImpl> activities = new LinkedHashMap<>();
    private ActivityImpl initial;

    public JpdlProcessDefinition(String jpdl, int version, String deploymentId) {
        Document document;
        try {
            document = DocumentHelper.parseText(jpdl);
        } catch (DocumentException e) {
            throw new IllegalArgumentException("Unable to parse the process definition", e);
        }
        Element root = document.getRootElement();
        this.name = root.attributeValue("name");
        this.key = root.attributeValue("key") != null ? root.attributeValue("key") : name;
        this.version = version;
        this.deploymentId = deploymentId;
        for (Element el : root.elements()) {
            String activityName = el.attributeValue("name");
            if (activityName == null && !"start".equals(el.getName()))
                continue;
            ActivityImpl activity = new ActivityImpl(this, activityName, el.getName());
            for (Element tr : el.elements("transition"))
                activity.getOutgoingTransitions().add(new TransitionImpl(tr.attributeValue("name"), activity, tr.attributeValue("to")));
            activities.put(activityName, activity);
            if ("start".equals(el.getName()) && initial == null)
                initial = activity;
        }
    }

    @Override
    public String getId() {
        return key + "-" + version;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public String getDeploymentId() {
        return deploymentId;
    }

    public ActivityImpl getInitial() {
        return initial;
    }

    public ActivityImpl findActivity(String activityName) {
        return activities.get(activityName);
    }

    public java.util.List<ActivityImpl> getActivities() {
        return new java.util.ArrayList<>(activities.values());
    }
}

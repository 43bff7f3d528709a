/* Stand-in for the jBPM 4 API (not served by any registry), written from the project's callers; a plain in-memory engine. */
package org.jbpm.jpdl.internal.model;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.jbpm.api.ProcessDefinition;
import org.jbpm.api.activity.ActivityBehaviour;
import org.jbpm.pvm.internal.model.ActivityImpl;
import org.jbpm.pvm.internal.model.TransitionImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

/** A process definition read from JPDL: every named child of {@code <process>} but its swimlanes is an activity. */
public class JpdlProcessDefinition implements ProcessDefinition {

    private final String key;
    private final String name;
    private final int version;
    private final String deploymentId;
    private final Map<String, ActivityImpl> activities = new LinkedHashMap<>();
    private ActivityImpl initial;

    /**
     * Reads the JPDL text itself when constructed, whereas in jBPM 4 this class is filled in by
     * the engine's JPDL parser at deployment time rather than built from the XML by a constructor.
     */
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
            if (activityName == null && !"start".equals(el.getName()) || "swimlane".equals(el.getName()))
                continue;
            ActivityImpl activity = new ActivityImpl(this, activityName, el.getName());
            for (Element tr : el.elements("transition")) {
                TransitionImpl transition = new TransitionImpl(tr.attributeValue("name"), activity, tr.attributeValue("to"));
                if (tr.element("condition") != null)
                    transition.setCondition(tr.element("condition").attributeValue("expr"));
                activity.getOutgoingTransitions().add(transition);
            }
            if ("custom".equals(el.getName()) && el.attributeValue("class") != null)
                activity.setActivityBehaviour(createBehaviour(el));
            activities.put(activityName, activity);
            if ("start".equals(el.getName()) && initial == null)
                initial = activity;
        }
    }

    /**
     * The behaviour of a {@code <custom class="..">} activity: an instance of the class, its {@code <property>}
     * children set by setter and its {@code <field>} children by field ({@code <string value>}, {@code <int value>},
     * {@code <true/>}, {@code <false/>}, {@code <object class="..">} wired the same way). None where the class is not an activity behaviour or cannot be loaded.
     */
    protected static ActivityBehaviour createBehaviour(Element el) {
        Object behaviour;
        try {
            behaviour = newInstance(el.attributeValue("class"));
        } catch (ReflectiveOperationException | LinkageError e) {
            // A class that cannot be loaded or instantiated just leaves the activity without
            // behaviour here, so it then waits or passes on like a plain activity; in jBPM 4 such
            // a failure surfaces as an engine error instead.
            return null;
        }
        if (!(behaviour instanceof ActivityBehaviour))
            return null;
        wire(behaviour, el);
        return (ActivityBehaviour) behaviour;
    }

    private static Object newInstance(String className) throws ReflectiveOperationException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Class<?> cls = Class.forName(className, true, loader != null ? loader : JpdlProcessDefinition.class.getClassLoader());
        return cls.getDeclaredConstructor().newInstance();
    }

    /** Sets the object's {@code <property>} (by setter) and {@code <field>} children of the element. */
    private static void wire(Object behaviour, Element el) {
        for (Element child : el.elements()) {
            boolean property = "property".equals(child.getName());
            if (!property && !"field".equals(child.getName()) || child.attributeValue("name") == null)
                continue;
            Object value = wireValue(child);
            String name = child.attributeValue("name");
            try {
                if (property) {
                    String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
                    Method method = null;
                    for (Method m : behaviour.getClass().getMethods()) {
                        if (m.getName().equals(setter) && m.getParameterCount() == 1)
                            method = m;
                    }
                    if (method == null)
                        throw new IllegalArgumentException("No property " + name + " in " + behaviour.getClass().getName());
                    method.invoke(behaviour, value);
                } else {
                    Field field = null;
                    for (Class<?> c = behaviour.getClass(); c != null && field == null; c = c.getSuperclass()) {
                        try {
                            field = c.getDeclaredField(name);
                        } catch (NoSuchFieldException e) {
                            // look in the superclass
                        }
                    }
                    if (field == null)
                        throw new IllegalArgumentException("No field " + name + " in " + behaviour.getClass().getName());
                    field.setAccessible(true);
                    field.set(behaviour, value);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Unable to set " + name + " of " + behaviour.getClass().getName(), e);
            }
        }
    }

    private static Object wireValue(Element el) {
        for (Element v : el.elements()) {
            switch (v.getName()) {
                case "string": return v.attributeValue("value");
                case "int": case "integer": return Integer.valueOf(v.attributeValue("value"));
                case "long": return Long.valueOf(v.attributeValue("value"));
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                case "object":
                    try {
                        Object object = newInstance(v.attributeValue("class"));
                        wire(object, v);
                        return object;
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalArgumentException("Unable to create " + v.attributeValue("class"), e);
                    }
                default:
            }
        }
        return null;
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

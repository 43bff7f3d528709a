/*
 * Parses XPDL Activity elements into plain records keyed by Id, taking name, description,
 * performer ids, the lane of the first graphics info, the gateway type of a Route child and
 * whether an Event child exists. isInGateWay then tests a parsed record's gateway type against
 * gateway constants. The parser leaves the transition lists, moduleId and type at their defaults.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import com.telsaria.thesis.core.layoutprocessor.ActivityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Activity {
    public static final String NAME = "Activity";
    public static final String NAMES = "Activities";

    public String id;

    public String name;

    public String description;

    public List<String> performersIds = new ArrayList<>();

    public boolean event;

    public String gatewayType;

    public String laneId;

    public static final String EXCLUSIVE = "Exclusive";
    public static final String INCLUSIVE = "Inclusive";
    public static final String PARALLEL = "Parallel";
    public static final String COMPLEX = "Complex";

    public int moduleId;

    public List<Transition> outputTransitions = new ArrayList<>();

    public List<Transition> inputTransitions = new ArrayList<>();

    public ActivityType type = ActivityType.BASIC;

    /**
     * Each element becomes one record; a later element with the same Id replaces the earlier one
     * in the map, and an empty list gives an empty map.
     */
    public static Map<String, Activity> processActivities(List<Element> elements) {
        Map<String, Activity> activityDefinitions = new HashMap<>();

        for (Element element : elements) {
            Activity activity = new Activity();

            activity.id = element.attributeValue("Id");
            activity.name = element.attributeValue("Name");
            // A missing Description yields an empty string rather than null.
            activity.description = element.element("Description") != null ? element.element("Description").getStringValue() : "";

            Element performersElem = element.element("Performers");
            if (performersElem != null) {
                List<Element> performers = performersElem.elements("Performer");
                for (Element performer : performers) {
                    activity.performersIds.add(performer.getStringValue());
                }
            }

            Element graphicInfos = element.element("NodeGraphicsInfos");
            if(graphicInfos != null) {
                List<Element> graphicInfoList = graphicInfos.elements("NodeGraphicsInfo");
                if(graphicInfoList != null && !graphicInfoList.isEmpty())  {
                    // Only the first NodeGraphicsInfo counts; laneId stays null when there is
                    // none.
                    activity.laneId = graphicInfoList.get(0).attributeValue("LaneId");
                }
            }

            Element routeElement = element.element("Route");
            if (routeElement != null) {
                activity.gatewayType = routeElement.attributeValue("GatewayType");
            }

            activity.event = element.element("Event") != null;

            activityDefinitions.put(activity.id, activity);
        }
        return activityDefinitions;
    }

    /**
     * Exact, case-sensitive match: an activity whose gatewayType is Parallel passes isInGateWay(a,
     * EXCLUSIVE, PARALLEL) but would not match parallel; a null gatewayType, as for an activity
     * without a Route, never matches.
     */
    public static boolean isInGateWay(Activity activity, String... gateways) {
        for (String gateway : gateways) {
            if (gateway.equals(activity.gatewayType)) {
                return true;
            }
        }
        return false;
    }


}

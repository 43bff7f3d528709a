/*
 * Parses XPDL Association elements into source, target and direction records keyed by Id, and lets
 * callers pick out every association that points at a given target id.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Association {

    public static final String NAME = "Association";
    public static final String NAMES = "Associations";

    public String id;

    public String source;

    public String target;

    public Direction direction;

    public static Map<String, Association> processAssociations(List<Element> elements) {
        Map<String, Association> associations = new HashMap<>();
        for(Element element : elements) {
            Association association = new Association();
            association.id = element.attributeValue("Id");
            association.source = element.attributeValue("Source");
            association.target = element.attributeValue("Target");
            // Only an AssociationDirection of To, in any letter case, gives TO; a missing or
            // different value falls back to NONE.
            association.direction = "To".equalsIgnoreCase(element.attributeValue("AssociationDirection")) ? Association.Direction.TO : Direction.NONE;
            associations.put(association.id, association);
        }
        return associations;
    }

    /**
     * Scans all given associations linearly and keeps each one whose target equals the id, in the
     * collection's iteration order; an association with a null target is never matched, and no
     * match gives an empty list.
     */
    public static List<Association> findAssociationsWithTarget(Collection<Association> associations, String target) {
        List<Association> associationsWithTarget = new ArrayList<>();
        for(Association association : associations) {
            if(target.equals(association.target)) {
                associationsWithTarget.add(association);
            }
        }
        return associationsWithTarget;
    }

    public static enum Direction {
        NONE,
        TO
    }
}

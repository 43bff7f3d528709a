/*
 * Parses XPDL Pool elements into records keyed by Id, each with its name, the referenced process
 * id, a main-pool flag and a map of its lanes.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Pool {
    public static final String NAME = "Pool";
    public static final String NAMES = "Pools";

    public String id;

    public String name;

    public boolean mainPool;

    public String processId;

    /**
     * Maps each lane's Id to its Name; a repeated lane Id keeps the last name read.
     */
    public Map<String, String> lanes = new HashMap<>();

    public static Map<String, Pool> processPools(List<Element> pools) {
        Map<String, Pool> poolDefinitions = new HashMap<>();

        for (Element poolElement : pools) {
            Pool poolDefinition = new Pool();

            poolDefinition.id = poolElement.attributeValue("Id");
            poolDefinition.name = poolElement.attributeValue("Name");
            // Boolean.valueOf is case-insensitive and null-tolerant: true or TRUE gives true,
            // while a missing attribute or any other text gives false.
            poolDefinition.mainPool = Boolean.valueOf(poolElement.attributeValue("MainPool"));
            poolDefinition.processId = poolElement.attributeValue("Process");

            Element lanesElement = poolElement.element("Lanes");
            if(lanesElement != null) {
                List<Element> laneCollection = lanesElement.elements("Lane");
                if (laneCollection != null) {
                    for(Element laneElem : laneCollection) {
                        String id = laneElem.attributeValue("Id");
                        String name = laneElem.attributeValue("Name");
                        poolDefinition.lanes.put(id, name);
                    }
                }
            }

            poolDefinitions.put(poolDefinition.id, poolDefinition);
        }
        return poolDefinitions;
    }
}

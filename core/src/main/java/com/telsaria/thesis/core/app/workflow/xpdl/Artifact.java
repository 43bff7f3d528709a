/*
 * Turns XPDL Artifact elements into records keyed by Id, holding name, artifact type and the Id of
 * an optional DataObject child.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class Artifact {
    public static final String NAME = "Artifact";
    public static final String NAMES = "Artifacts";

    public String id;

    public String name;

    public String artifactType;

    public String dataObjectId;

    public static Map<String, Artifact> processArtifacts(List<Element> artifacts) {
        Map<String, Artifact> artifactMap = new HashMap<>();
        for(Element artifactElem : artifacts) {
            Artifact artifact = new Artifact();
            artifact.id = artifactElem.attributeValue("Id");
            artifact.name = artifactElem.attributeValue("Name");
            artifact.artifactType = artifactElem.attributeValue("ArtifactType");
            Element dataObject = artifactElem.element("DataObject");
            // dataObjectId stays null when the artifact has no DataObject child.
            if(dataObject != null) {
                artifact.dataObjectId = dataObject.attributeValue("Id");
            }
            // Artifacts sharing an Id collapse to the last one read.
            artifactMap.put(artifact.id, artifact);
        }
        return artifactMap;
    }
}

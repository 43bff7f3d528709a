/*
 * Parses XPDL Participant elements into id, name and type records keyed by Id, and looks
 * participants up by display name.
 */
package com.telsaria.thesis.core.app.workflow.xpdl;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Participant {
    public static final String NAME = "Participant";
    public static final String NAMES = "Participants";

    public String id;

    public String name;

    public String type;

    public static Map<String, Participant> processParticipants(List<Element> elements) {
        Map<String, Participant> participants = new HashMap<>();

        for (Element element : elements) {
            Participant participant = new Participant();

            participant.id = element.attributeValue("Id");
            participant.name = element.attributeValue("Name");
            // The type comes from the Type attribute of the ParticipantType child, which is
            // dereferenced directly, so every Participant element is expected to carry that child.
            participant.type = element.element("ParticipantType").attributeValue("Type");

            participants.put(participant.id, participant);
        }

        return participants;
    }

    /**
     * Returns the first participant, in the collection's iteration order, whose name equals the
     * argument exactly; a null or empty name returns null without scanning, as does no match.
     */
    public static Participant findByName(Collection<Participant> participants, String name) {
        if(StringUtils.isEmpty(name)) {
            return null;
        }
        for(Participant participant : participants) {
            if(name.equals(participant.name)) {
                return participant;
            }
        }
        return null;
    }
}

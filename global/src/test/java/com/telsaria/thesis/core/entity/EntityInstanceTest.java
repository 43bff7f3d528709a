/*
 * Checks generic entity behaviour on two entities. The instance name of DocReceivingMethod follows
 * its name field, and setValue updates it and fires one change event with the old and new values.
 * TsCardComment turns a link in its text into an anchor.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.model.Instance;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class EntityInstanceTest {

    @Test
    void instanceNameFollowsNamePatternAndSetValueFiresPropertyChanged() {
        DocReceivingMethod method = new DocReceivingMethod();
        method.setName("Post");
        assertEquals("Post", method.getInstanceName());

        List<Instance.PropertyChangeEvent> events = new ArrayList<>();
        method.addPropertyChangeListener(events::add);

        // Setting by property name reaches the same field as the setter, so the instance name
        // changes too.
        method.setValue("name", "Courier");
        assertEquals("Courier", method.getValue("name"));
        assertEquals("Courier", method.getInstanceName());
        assertEquals(1, events.size());
        assertEquals("name", events.get(0).getProperty());
        assertEquals("Post", events.get(0).getPrevValue());
        assertEquals("Courier", events.get(0).getValue());

        // Setting a value equal to the current one fires no event.
        method.setValue("name", "Courier");
        assertEquals(1, events.size(), "an equal value is no change");
    }

    @Test
    void addressInsideALinkStaysPartOfThatLink() {
        TsCardComment comment = new TsCardComment();
        comment.setComment("Files: ftp://anna@example.com/reports");
        // The whole URL, including the user part and the "@", becomes one anchor that opens in a
        // new window; it is not split into a mail address.
        assertEquals("Files: <a href=\"ftp://anna@example.com/reports\"target=\"_blank\">ftp://anna@example.com/reports</a>",
                comment.getHtmlFormatComment());
    }
}

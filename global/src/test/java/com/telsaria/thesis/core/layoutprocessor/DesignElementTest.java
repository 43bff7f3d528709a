/*
 * Checks that LayoutProcessor places two branches leaving one element, none of them with a role,
 * at different positions. A start, a review with two outgoing branches and an end that both
 * branches join form a diamond, and links are recorded on both ends.
 */
package com.telsaria.thesis.core.layoutprocessor;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DesignElementTest {

    @Test
    void branchesWithoutRoleFromOneInputGetTheirOwnPlaces() {
        DesignElement start = element(1, ActivityType.START);
        DesignElement review = element(2, ActivityType.BASIC);
        DesignElement accept = element(3, ActivityType.BASIC);
        DesignElement reject = element(4, ActivityType.BASIC);
        DesignElement end = element(5, ActivityType.FINISH);
        link(start, review);
        link(review, accept);
        link(review, reject);
        link(accept, end);
        link(reject, end);

        LayoutProcessor processor = new LayoutProcessor(Arrays.asList(start, review, accept, reject, end));
        // These settings are set straight on the fields; the predefined priorities are empty
        // because no element has a role.
        processor.useRolePriorities = true;
        processor.conflictResolveStrategy = false;
        processor.predefinedRolePriorities = new HashMap<>();
        processor.processLayout();

        // If the branches collide, the failure message shows their shared position.
        assertFalse(accept.x == reject.x && accept.y == reject.y, "both branches at " + accept.x + "," + accept.y);
    }

    private static DesignElement element(int moduleId, ActivityType type) {
        DesignElement element = new DesignElement(moduleId, type, DesignElement.UNDEFINED_ROLE);
        // Elements that are not BASIC get x = 64 before the layout; BASIC ones keep the default.
        if (type != ActivityType.BASIC)
            element.x = 64;
        return element;
    }

    private static void link(DesignElement from, DesignElement to) {
        // Each link is added to the source's outputs and the target's inputs, so the graph can be
        // walked in either direction.
        from.outputs.add(to);
        to.inputs.add(from);
    }
}

/*
 * Builds an old card role and an edited copy that share id, code "Endorsement" and sort order 1,
 * with no user set on either. It checks that isCardRoleChanged, given the old role in a
 * one-element list, reports the copy as unchanged.
 */
package com.telsaria.thesis.gui.app.reassignment;

import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** Which card roles the reassignment of a card in process takes as changed. */
class BasicReassignmentStrategyTest {

    @Test
    void aRoleWithoutUserThatWasNotEditedIsNotChanged() {
        CardRole old = new CardRole();
        old.setCode("Endorsement");
        old.setSortOrder(1);
        CardRole role = new CardRole();
        // The copy takes the old role's id, so both objects stand for the same card role in the
        // comparison.
        role.setId(old.getId());
        role.setCode("Endorsement");
        role.setSortOrder(1);

        BasicReassignmentStrategy<?> strategy = new BasicReassignmentStrategy<>(null);
        assertFalse(strategy.isCardRoleChanged(role, Collections.singletonList(old)));
    }
}

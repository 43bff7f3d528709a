/*
 * Contract for adding a reassignment command to a registry of commands.
 */
package com.telsaria.thesis.core.app.reassignment;

import com.telsaria.thesis.core.app.reassignment.commands.AbstractReassignmentCommand;

public interface CommandsRegistrations {
    void register(AbstractReassignmentCommand command);
}

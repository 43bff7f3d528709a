/*
 * Keeps the list of reassignment commands. The list is filled either by explicit register calls
 * or, on the first listing, from every AbstractReassignmentCommand bean in the application
 * context. Lookups by name scan that list.
 */
package com.telsaria.thesis.core.app.reassignment;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.reassignment.commands.AbstractReassignmentCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component(CommandsRegistrationsImpl.NAME)
public class CommandsRegistrationsImpl implements CommandsRegistrations {

    public static final String NAME = "thesis_commandsRegistrationsImpl";

    /**
     * Created lazily by whichever of register or the no-argument getter runs first; once the list
     * exists, the bean lookup in the getter never runs.
     */
    private List<AbstractReassignmentCommand> registeredCommand;

    @Override
    public void register(AbstractReassignmentCommand command) {
        if (registeredCommand == null) {
            registeredCommand = new ArrayList<>();
        }
        registeredCommand.add(command);
    }

    public List<AbstractReassignmentCommand> getRegisteredCommand() {
        if (registeredCommand == null) {
            Map<String, AbstractReassignmentCommand> commands = AppBeans.getAll(AbstractReassignmentCommand.class);
            registeredCommand = new ArrayList<>();
            registeredCommand.addAll(commands.values());
        }
        return registeredCommand;
    }

    /**
     * Scans the list comparing getName. Returns null when nothing matches or when the list has not
     * been created yet, so a command can only be found after it was registered or listed.
     */
    public AbstractReassignmentCommand getRegisteredCommand(String name) {
        if (registeredCommand != null) {
            for (AbstractReassignmentCommand command : registeredCommand) {
                if (command.getName().equals(name)) {
                    return command;
                }
            }
        }
        return null;
    }
}

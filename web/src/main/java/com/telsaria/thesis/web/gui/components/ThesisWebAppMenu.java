/*
 * Makes menu items triggerable by voice. Each menu item created with a command is registered as a
 * voice action under its caption, and again under the caption prefixed with each parent menu
 * caption from a thread-local stack. For example, with the stack "Reports" on top of "Docs", the
 * caption "Open" is registered as "Open", "Reports Open" and "Docs Reports Open".
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.web.gui.components.mainwindow.WebAppMenu;
import com.telsaria.thesis.core.global.ThreadLocalStorage;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.impl.SimpleVoiceAction;

import java.util.function.Consumer;

public class ThesisWebAppMenu extends WebAppMenu {
    /**
     * Holds the per-thread chain of parent menu captions used while items are created. A null
     * value means the item has no parents.
     */
    public static final ThreadLocalStorage<ImmutableStack<String>> PARENT_MENUS =
            new ThreadLocalStorage<>();

    @Override
    public MenuItem createMenuItem(String id, String caption, String icon, Consumer<MenuItem> command) {
        MenuItem menuItem = super.createMenuItem(id, caption, icon, command);
        registerVoiceCommand(caption, command, menuItem);
        return menuItem;
    }

    protected void registerVoiceCommand(String caption, Consumer<MenuItem> command, MenuItem menuItem) {
        // Items without a command get no voice action.
        if (command == null) {
            return;
        }

        //register command for menu item with its parents
        ImmutableStack<String> parentMenusStack = PARENT_MENUS.get();
        StringBuilder menuCommand = new StringBuilder(caption);
        // Each pass registers the current phrase, then prepends the caption at the top of the
        // stack and moves to its tail. The loop ends once the stack runs out.
        do {
            VoiceCompanionsRepository.voiceCompanion(this).register(0, new SimpleVoiceAction(menuCommand.toString(), c -> {
                // Every registered phrase runs the same command on the same menu item.
                command.accept(menuItem);
            }));

            if (parentMenusStack == null) {
                break;
            } else {
                menuCommand.insert(0, parentMenusStack.value + " ");
                parentMenusStack = parentMenusStack.tail;
            }
        } while (true);
    }
}

package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.Subscription;
import com.telsaria.thesis.web.voice.CommandVoiceAction;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.VoiceActionsAggregator;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;

import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handles an utterance by matching its beginning against a pattern built from the commands of all registered
 * {@link CommandVoiceAction}-s (see {@link VoiceControlUtils#buildCommandsPattern}).<br>
 * The actions registered for the matched command are then called, the most recently registered first,
 * until one of them handles the utterance.<br>
 * The pattern is rebuilt lazily whenever the set of actions or the synonyms version changes.
 */
@Scope("prototype")
@Component(CommandVoiceActionsAggregator.NAME)
public class CommandVoiceActionsAggregator implements VoiceActionsAggregator<CommandVoiceAction> {

    public static final String NAME = "ts_CommandVoiceActionsAggregator";

    /**
     * Insertion order is kept so that, for a shared command, later registrations are tried first.
     */
    protected Set<CommandVoiceAction> actions = new LinkedHashSet<>();

    /**
     * The value is a set because all actions registered for the same command should be tried.
     * Longer commands come first.
     */
    protected SortedMap<String, LinkedHashSet<CommandVoiceAction>> actionsByCommands = new TreeMap<>(
            Comparator.comparing(String::length).reversed().thenComparing(Comparator.naturalOrder())
    );

    /**
     * Null means the pattern must be rebuilt before the next match.
     */
    protected Pattern handlersPattern;

    /**
     * The synonyms version seen at the last rebuild; a different current version forces a rebuild.
     */
    protected long synonymsVersion;

    @Override
    public Subscription register(CommandVoiceAction action) {
        actions.add(action);
        // Registering or unregistering only invalidates the pattern, so many changes in a row cost
        // a single rebuild.
        resetPattern();
        return () -> {
            actions.remove(action);
            resetPattern();
        };
    }

    @Nonnull
    @Override
    public VoiceCommandHandler.HandleVoiceCommandResult handleCommand(String text) {
        // Besides a reset, the pattern goes stale when the synonyms change, because the commands
        // an action returns may change with them.
        if (handlersPattern == null
                || synonymsVersion != VoiceControlManager.getInstance().getSynonymsVersion())
            rebuild();

        Matcher commandMatcher = handlersPattern.matcher(text);
        // lookingAt anchors the match at the start of the text but, unlike matches, does not need
        // the whole text to match.
        if (!commandMatcher.lookingAt()) {
            return NOT_HANDLED;
        }
        // The key is normalised the same way as in rebuild (trimmed, lower case), otherwise the
        // lookup would miss.
        String command = commandMatcher.group().trim().toLowerCase();
        LinkedHashSet<CommandVoiceAction> foundActions = actionsByCommands.get(command);
        if (foundActions == null) {
            return NOT_HANDLED;
        }
        CommandVoiceAction[] actionsArray = foundActions.toArray(new CommandVoiceAction[0]);
        // Goes from the last registered action back to the first, so newer registrations override
        // older ones.
        for (int i = actionsArray.length - 1; i >= 0; i--) {
            CommandVoiceAction action = actionsArray[i];
            VoiceCommandHandler.HandleVoiceCommandResult result = action.commandHandler.apply(new SimpleVoiceCommandBody(command, text));
            if (result.handled()) {
                return result;
            }
        }
        return NOT_HANDLED;
    }

    protected void resetPattern() {
        handlersPattern = null;
        actionsByCommands.clear();
    }

    protected void rebuild() {
        synonymsVersion = VoiceControlManager.getInstance().getSynonymsVersion();
        actionsByCommands.clear();
        for (CommandVoiceAction action : actions) {
            for (String command : action.getCommands()) {
                // Two actions sharing a command after normalisation, for example "Save" and "
                // save", end up in one set.
                actionsByCommands
                        .computeIfAbsent(command.trim().toLowerCase(), __ -> new LinkedHashSet<>())
                        .add(action);
            }
        }
        handlersPattern = VoiceControlUtils.buildCommandsPattern(actionsByCommands.keySet());
    }

    public int getOrder() {
        return 0;
    }
}

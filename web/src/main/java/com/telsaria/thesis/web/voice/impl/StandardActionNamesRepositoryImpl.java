/*
 * Supplies the words for standard voice actions such as clear, close, yes or stop input, read from
 * the localized messages of this class. Each getter passes one message key to getActionNames,
 * which splits that message into a set of names. getStopInputPattern also expands the stop-input
 * names through SynonymsRepository into one pattern and caches it per instance. It drops that
 * cache when VoiceControlManager publishes a synonym change. Because this is a prototype bean,
 * each instance keeps its own cache and its own subscription.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.web.voice.StandardActionNamesRepository;
import com.telsaria.thesis.web.voice.SynonymsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.utils.VoiceControlUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("ts_StandardActionNamesRepository")
@Scope("prototype")
public class StandardActionNamesRepositoryImpl implements StandardActionNamesRepository {
    @Inject
    protected Messages messages;

    /**
     * Built lazily by getStopInputPattern; null means it must be rebuilt on the next call.
     */
    protected Pattern stopInputPattern;

    private boolean synonymChangeSubscribed;

    @Override
    public Collection<String> getClearActionNames() {
        return getActionNames("clear");
    }

    @Override
    public Pattern getStopInputPattern() {
        if (stopInputPattern == null) {
            // Each stop-input name is replaced by its synonyms and the results are merged into a
            // set, so a word shared by two names enters the pattern once.
            stopInputPattern = VoiceControlUtils.buildCommandsPattern(getStopInputActionNames().stream()
                    .map(SynonymsRepository.getInstance()::getSynonyms)
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet()));

            // Dropping the cache makes the next call rebuild the pattern with the current
            // synonyms. The subscription is added only once per instance.
            if (!synonymChangeSubscribed) {
                synonymChangeSubscribed = true;
                VoiceControlManager.getInstance().subscribe(VoiceControlManager.SynonymChangedEvent.class, e -> {
                    stopInputPattern = null;
                });
            }
        }

        return stopInputPattern;
    }

    @Override
    public Collection<String> getLookupActionNames() {
        return getActionNames("lookup");
    }

    @Override
    public Collection<String> getStopInputActionNames() {
        return getActionNames("stopInput");
    }

    @Override
    public Collection<String> getCloseActionNames() {
        return getActionNames("close");
    }

    @Override
    public Collection<String> getYes() {
        return getActionNames("yes");
    }

    @Override
    public Collection<String> getNo() {
        return getActionNames("no");
    }

    @Override
    public Collection<String> getDoNothingActionNames() {
        return getActionNames("doNothing");
    }

    @Override
    public Collection<String> getActionNames(String propertyKey) {
        // Messages are looked up by the runtime class, so a subclass reads its own message pack.
        // The split consumes runs of commas, semicolons or bars together with the spaces around
        // them: "stop, enough ;| done" gives stop, enough and done. Because the result is a set,
        // repeated words collapse and their order is not kept.
        return Arrays.stream(messages.getMessage(getClass(), propertyKey)
                // позволяем задавать несколько синонимов через , ; или |
                .split("\\s*[,;|]+\\s*"))
                .collect(Collectors.toSet());
    }

    @Override
    public Collection<String> getNextTableRowActionNames() {
        return getActionNames("nextTableRow");
    }

    @Override
    public Collection<String> getPrevTableRowActionNames() {
        return getActionNames("prevTableRow");
    }

    @Override
    public Collection<String> getHistoryBackCommands() {
        return getActionNames("historyBack");
    }

    @Override
    public Collection<String> getCloseAllActionNames() {
        return getActionNames("closeAll");
    }
}

/*
 * Central voice control service for the current UI: it exposes the companion, action, synonym,
 * standard-name and focus repositories, receives command strings, resends commands, controls
 * recording, and offers a typed event bus keyed by event class. The context of the command being
 * processed is kept in a thread-local store, so handlers anywhere in the call chain can read how
 * the command arrived without it being passed along. getInstance ties the manager to
 * ThesisAppUI.getCurrent(), so the static helpers of the repositories depend on a current UI too.
 */
package com.telsaria.thesis.web.voice;

import com.telsaria.bali.events.Subscription;
import com.telsaria.thesis.core.global.ThreadLocalStorage;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.VoiceControlFocusManager;

import java.util.List;
import java.util.function.Consumer;

public interface VoiceControlManager {
    String NAME = "ts_VoiceControlManager";

    /**
     * One shared static store holding a separate value per thread; getProcessingCommandContext
     * reads the value for the calling thread.
     */
    ThreadLocalStorage<ProcessingVoiceCommandContext> PROCESSING_COMMAND_CONTEXT = new ThreadLocalStorage<>();

    static ProcessingVoiceCommandContext getProcessingCommandContext() {
        return PROCESSING_COMMAND_CONTEXT.get();
    }

    static VoiceControlManager getInstance() {
        return ThesisAppUI.getCurrent().getVoiceControlManager();
    }

    VoiceCompanionsRepository getVoiceCompanionsRepository();

    VoiceActionsRegistry getActionsRegistry();

    SynonymsRepository getSynonymsRepository();

    StandardActionNamesRepository getStandardActionNamesRepository();

    VoiceControlFocusManager getVoiceControlFocusManager();

    <T extends VoiceControlEvent> Subscription subscribe(Class<T> paramClass, Consumer<T> paramConsumer);

    <T extends VoiceControlEvent> void publish(Class<T> paramClass, T paramT);

    void init();

    /**
     * Takes a list of command strings together with the context that describes their origin.
     */
    void receiveCommand(List<String> paramList, ProcessingVoiceCommandContext paramProcessingVoiceCommandContext);

    void reSendCommand(List<String> paramList);

    void reSendCommand(List<String> paramList, int paramInt);

    void reSendCommand(String paramString);

    void toggleRec();

    void startRec();

    void stopRec();

    long getSynonymsVersion();

    void unregister();

    public static interface VoiceControlEvent {
    }

    /**
     * Marker events carry no data; subscribers only learn that something changed.
     */
    public static class VoiceCommandsDelayChangedEvent implements VoiceControlEvent {
    }

    /**
     * Carries the received command text and its handling result, which subscribers can classify
     * with handled, success or failure.
     */
    public static class AfterReceiveEvent implements VoiceControlEvent {
        public final String command;
        public final VoiceCommandHandler.HandleVoiceCommandResult handleResult;

        public AfterReceiveEvent(String command, VoiceCommandHandler.HandleVoiceCommandResult handleResult) {
            this.command = command;
            this.handleResult = handleResult;
        }
    }

    public static class ComplexCommandChangedEvent implements VoiceControlEvent {
    }

    public static class SynonymChangedEvent implements VoiceControlEvent {
    }
}

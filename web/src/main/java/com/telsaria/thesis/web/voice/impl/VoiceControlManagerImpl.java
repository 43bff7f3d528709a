/*
 * Per-UI voice control manager. `init` reads the enabled flag from the user's setting, or from an
 * application property when the setting is blank, and then builds the collaborating prototype
 * beans. Only when voice control is enabled does it go on to register the built-in and stored
 * complex commands, attach the browser recognition component, and start listening for delay and
 * synonym changes. Recognized phrases and hotkeys arrive through the component's callbacks in
 * `receiveCommand`. It tries each candidate against the actions registry in order and re-sends any
 * leftover text. Events sent through the shared `EventHub` trigger the reloads, so `init` must run
 * before commands are received or re-sent.
 */
package com.telsaria.thesis.web.voice.impl;

import com.telsaria.bali.events.EventHub;
import com.telsaria.bali.events.Subscription;
import com.telsaria.bali.util.ParamsMap;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.screen.MapScreenOptions;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.VoiceControlFocusManager;
import com.telsaria.thesis.web.voice.ProcessingVoiceCommandContext;
import com.telsaria.thesis.web.voice.SimpleVoiceCommandBody;
import com.telsaria.thesis.web.voice.StandardActionNamesRepository;
import com.telsaria.thesis.web.voice.SynonymsRepository;
import com.telsaria.thesis.web.voice.VoiceActionsRegistry;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.vaadin.ui.JavaScript;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Prototype scope gives each lookup its own instance, so the registries, listeners, delay and
 * synonym counter here are per instance.
 */
@org.springframework.context.annotation.Scope("prototype")
@org.springframework.stereotype.Component("ts_VoiceControlManager")
public class VoiceControlManagerImpl implements VoiceControlManager {
    protected VoiceCompanionsRepository voiceCompanionsRepository;
    protected VoiceActionsRegistry actionsRegistry;
    protected SynonymsRepository synonymsRepository;
    protected StandardActionNamesRepository standardActionNamesRepository;
    /**
     * One hub per manager; `subscribe`, `publish` and the internal reload listeners all go through
     * it.
     */
    protected final EventHub eventHub = new EventHub();


    @Inject
    protected UserSettingService userSettingService;
    @Inject
    protected DataManager dataManager;

    /**
     * Created lazily by `initJsComponents`, so it stays null when voice control is disabled.
     */
    protected ConstantRecognitionJavaScriptComponent recognitionJsComponent;

    /**
     * Re-read from settings on every `VoiceCommandsDelayChangedEvent` and used by the one-argument
     * `reSendCommand` variants.
     */
    protected int voiceCommandsDelayDefault;

    protected VoiceControlFocusManager voiceControlFocusManager;

    protected boolean voiceControlEnabled;

    /**
     * Incremented once per `SynonymChangedEvent`, so callers can compare against a stored value to
     * detect that synonyms changed.
     */
    protected long synonymsVersion;

    @Override
    public VoiceCompanionsRepository getVoiceCompanionsRepository() {
        return voiceCompanionsRepository;
    }

    @Override
    public VoiceActionsRegistry getActionsRegistry() {
        return actionsRegistry;
    }

    @Override
    public SynonymsRepository getSynonymsRepository() {
        return synonymsRepository;
    }

    @Override
    public StandardActionNamesRepository getStandardActionNamesRepository() {
        return standardActionNamesRepository;
    }

    @Override
    public VoiceControlFocusManager getVoiceControlFocusManager() {
        return voiceControlFocusManager;
    }

    @Override
    public <T extends VoiceControlEvent> Subscription subscribe(Class<T> eventClass, Consumer<T> listener) {
        return eventHub.subscribe(eventClass, listener);
    }

    @Override
    public <T extends VoiceControlEvent> void publish(Class<T> eventClass, T event) {
        eventHub.publish(eventClass, event);
    }

    @Override
    public void init() {
        // Must be set before `createVoiceControlBeans`, which chooses the companions repository
        // from this flag.
        voiceControlEnabled = getVoiceControlEnabled();
        createVoiceControlBeans();
        // When disabled, the beans still exist (with the dummy companions repository), but no
        // commands, listeners or recognition component are set up.
        if (!voiceControlEnabled) {
            return;
        }

        // Stop-input and do-nothing phrases are registered at `Integer.MIN_VALUE`, stored complex
        // commands at 0 and history-back phrases at -10.
        registerSkipExtraStopInputCommands();
        registerDoNothingCommands();
        registerComplexCommands();
        registerHistoryNavigationCommands();
        initJsComponents();
        initVoiceCommandsDelayValue();
        registerPatternTimestampListeners();
    }

    private void initVoiceCommandsDelayValue() {
        voiceCommandsDelayDefault = getVoiceCommandsDelay();

        // The listener ignores the event's content and reloads the value through the same
        // setting-then-property lookup.
        subscribe(VoiceControlManager.VoiceCommandsDelayChangedEvent.class, e -> {
            this.voiceCommandsDelayDefault = getVoiceCommandsDelay();
        });
    }

    protected int getVoiceCommandsDelay() {
        // The user setting wins; if it is blank, the property is used, e.g. setting "" and
        // property "500" give 500. If both are missing, `requireNonNull` throws, and a non-numeric
        // value makes `parseInt` throw.
        String voiceCommandsDelayStr = userSettingService.loadSetting("voiceCommandsDelay");
        if (StringUtils.isBlank(voiceCommandsDelayStr)) {
            voiceCommandsDelayStr = AppContext.getProperty("thesis.voice-control.voiceCommandsDelayDefault");
        }

        return Integer.parseInt(Objects.requireNonNull(voiceCommandsDelayStr));
    }

    protected void registerPatternTimestampListeners() {
        subscribe(SynonymChangedEvent.class, e -> synonymsVersion += 1);
    }

    protected void initJsComponents() {
        // Guards against extending the UI with a second component when called again.
        if (this.recognitionJsComponent != null) return;
        recognitionJsComponent = new ConstantRecognitionJavaScriptComponent(
                recognitionResult -> {
                    // Speech results and hotkeys build their contexts with opposite boolean flags;
                    // the hotkey string becomes a single-candidate list, and its re-send flag is
                    // always false.
                    receiveCommand(recognitionResult.commandOptions,
                            new ProcessingVoiceCommandContext(false, true,
                                    recognitionResult.activeConnectorId, recognitionResult.reSend));
                },
                (hotkeyResult) -> {
                    receiveCommand(Collections.singletonList(hotkeyResult.hotkeyString),
                            new ProcessingVoiceCommandContext(true, false, hotkeyResult.activeConnectorId, false));
                },
                focusedConnectorId -> VoiceControlFocusManager.getInstance()
                        .browserFocusChanged(focusedConnectorId)
        );
        // Attaches to the UI current on the calling thread, so this must run while a `ThesisAppUI`
        // is current.
        recognitionJsComponent.extend(ThesisAppUI.getCurrent());
    }

    protected void createVoiceControlBeans() {
        if (voiceControlEnabled) {
            this.voiceCompanionsRepository = AppBeans.getPrototype(
                    "ts_VoiceCompanionsRepository"
            );
        } else {
            this.voiceCompanionsRepository = DummyVoiceCompanionsRepository.INSTANCE;
        }
        this.actionsRegistry = AppBeans.getPrototype("ts_VoiceActionsRegistry");
        this.synonymsRepository = AppBeans.getPrototype("ts_SynonymsRepository");
        this.standardActionNamesRepository = AppBeans.getPrototype("ts_StandardActionNamesRepository");
        this.voiceControlFocusManager = AppBeans.getPrototype("ts_VoiceControlFocusManager");
    }

    protected void registerHistoryNavigationCommands() {
        // Each configured back phrase makes the browser run `history.back()` in the current page.
        for (String backCommand : standardActionNamesRepository.getHistoryBackCommands()) {
            actionsRegistry.register(
                    -10,
                    new SimpleVoiceAction(
                            backCommand,
                            (SimpleVoiceCommandBody b) -> JavaScript.getCurrent().execute("history.back()")
                    )
            );
        }
    }

    protected boolean getVoiceControlEnabled() {
        String voiceControlEnabled = userSettingService.loadSetting("voiceControlEnabled");
        if (StringUtils.isBlank(voiceControlEnabled)) {
            voiceControlEnabled = AppContext.getProperty("thesis.voice-control.voiceControlEnabledDefault");
        }

        // Only the exact string "true" enables voice control; "TRUE", " true" or a missing value
        // all give false.
        return "true".equals(voiceControlEnabled);
    }

    protected void registerSkipExtraStopInputCommands() {
        // Each stop-input phrase removes voice focus through the static focus manager instance
        // rather than the field.
        standardActionNamesRepository.getStopInputActionNames().forEach(command -> {
            actionsRegistry.register(Integer.MIN_VALUE, new SimpleVoiceAction(command, (SimpleVoiceCommandBody c) ->
                            VoiceControlFocusManager.getInstance().blur()
                    )
            );
        });
    }

    private void registerDoNothingCommands() {
        // These phrases are registered with an empty action, so they match at the lowest priority
        // without changing anything.
        standardActionNamesRepository.getDoNothingActionNames().forEach(command -> {
            actionsRegistry.register(Integer.MIN_VALUE, new SimpleVoiceAction(command, (c) ->
                            {
                            }
                    )
            );
        });
    }

    protected void registerComplexCommands() {
        // All stored `ComplexVoiceCommand` entities are loaded on every call, so a reload picks up
        // edits.
        final List<ComplexVoiceCommand> complexVoiceCommands = dataManager.load(ComplexVoiceCommand.class)
                .list();
        final List<Subscription> complexVoiceCommandSubscriptions = new ArrayList<>(complexVoiceCommands.size());

        for (ComplexVoiceCommand command : complexVoiceCommands) {
            final Subscription subscription = actionsRegistry.register(0,
                    new SimpleVoiceAction(
                            command.getCommand(),
                            (c) -> {
                                // With no parameters, the result carries the template plus the
                                // leftover text, e.g. template "open documents" and remainder
                                // "urgent" give "open documents urgent", which `receiveCommand`
                                // re-sends as a new command.
                                if (command.getCommandParams().isEmpty()) {
                                    return new VoiceCommandHandler.HandleVoiceCommandResult(command.getCommandTemplate() + " " + c.remainingText());
                                } else {
                                    // With parameters, the command is passed under the key
                                    // "command" to a dialog screen, which collects the values.
                                    ThesisAppUI.getCurrent().getScreens().create("runComplexVoiceCommandWindow",
                                            OpenMode.DIALOG, new MapScreenOptions(ParamsMap.of("command", command))).show();
                                    return new VoiceCommandHandler.HandleVoiceCommandResult(c);
                                }

                            }
                    )
            );
            complexVoiceCommandSubscriptions.add(subscription);
        }

        // Each reload subscribes a new listener; it is kept with the batch so it is removed on the
        // next change.
        complexVoiceCommandSubscriptions.add(subscribe(ComplexCommandChangedEvent.class, e -> {
            // Removing the batch also removes this listener itself, so the recursive call leaves
            // exactly one listener and one set of registrations.
            complexVoiceCommandSubscriptions.forEach(Subscription::remove);
            registerComplexCommands();
        }));
    }

    @Override
    public void receiveCommand(List<String> command, ProcessingVoiceCommandContext commandContext) {
        // All handling below runs with the given context bound to `PROCESSING_COMMAND_CONTEXT` for
        // the duration of the lambda.
        PROCESSING_COMMAND_CONTEXT.with(commandContext, () -> {
            ThesisAppUI.getCurrent().closeNotifications();

            // Candidates are tried in list order, and `AfterReceiveEvent` is published for
            // failures as well. The first success ends the loop, and if none succeeds nothing else
            // happens.
            for (String commandCandidate : command) {
                commandCandidate = prepareCommand(commandCandidate);

                VoiceCommandHandler.HandleVoiceCommandResult result = actionsRegistry.handleCommand(commandCandidate);
                eventHub.publish(AfterReceiveEvent.class, new AfterReceiveEvent(commandCandidate, result));
                if (result.success()) {
                    if (StringUtils.isNotBlank(result.remainingText)) {
                        reSendCommand(result.remainingText);
                    }

                    return;
                }
            }
        });
    }

    protected String prepareCommand(String command) {
        // Trims the text and collapses whitespace runs to one space, e.g. "  open   card " becomes
        // "open card". This matters because the scorers split words on single spaces.
        return command
                .trim()
                .replaceAll("\\s+", " ");
    }

    @Override
    public void reSendCommand(List<String> commandVariants) {
        reSendCommand(commandVariants, voiceCommandsDelayDefault);
    }

    @Override
    public void reSendCommand(List<String> commandVariants, int delay) {
        // Requires the recognition component, which exists only after `init` has run with voice
        // control enabled.
        recognitionJsComponent.reSendResult(commandVariants, delay);
    }

    @Override
    public void reSendCommand(String command) {
        reSendCommand(Collections.singletonList(command));
    }

    @Override
    public void toggleRec() {
        recognitionJsComponent.toggleRec();
    }

    @Override
    public void startRec() {
        recognitionJsComponent.startRec();
    }

    @Override
    public void stopRec() {
        // The null check lets callers stop recognition even when voice control is disabled.
        if (recognitionJsComponent != null) {
            recognitionJsComponent.stopRec();
        }
    }

    @Override
    public long getSynonymsVersion() {
        return synonymsVersion;
    }

    @Override
    public void unregister() {
        // Recognition is stopped before the component is removed from the UI.
        if (this.recognitionJsComponent != null) {
            stopRec();
            this.recognitionJsComponent.remove();
        }
    }
}

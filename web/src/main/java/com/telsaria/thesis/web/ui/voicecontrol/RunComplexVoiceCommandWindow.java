/*
 * Screen that collects a value for each parameter of a complex voice command, typed or dictated,
 * and then sends the filled template as a new command. afterShow builds a label and a required
 * field for each parameter and gives each field a voice handler that splits off a value and leaves
 * the rest of the spoken text. After a value is set, focus moves to the next field, or
 * tryToRunCommand runs on the last one. The handlers and listeners share remainingText and
 * keepInputOpen. tryToRunCommand needs every field filled, then sends the template result plus
 * leftover text and closes.
 */
package com.telsaria.thesis.web.ui.voicecontrol;

import com.telsaria.cuba.gui.WindowParam;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.gui.screen.StandardOutcome;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;
import com.telsaria.cuba.web.gui.WebUiComponents;
import com.telsaria.thesis.core.entity.ComplexVoiceCommand;
import com.telsaria.thesis.web.VoiceControlFocusManager;
import com.telsaria.thesis.web.voice.StandardActionNamesRepository;
import com.telsaria.thesis.web.voice.VoiceCommandHandler;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@UiController("runComplexVoiceCommandWindow")
@UiDescriptor("run-complex-voice-command-window.xml")
public class RunComplexVoiceCommandWindow extends Screen {

    @WindowParam
    protected ComplexVoiceCommand command;

    @Inject
    protected GridLayout paramsGrid;
    @Inject
    protected WebUiComponents webUiComponents;

    /**
     * The list order follows commandParams, and focusNextOrRunCommand relies on that order through
     * the parameter index.
     */
    protected List<TextField<String>> fields = new ArrayList<>();
    /**
     * Holds the spoken text left after the last consumed value. It is added to the command when
     * run and cleared there.
     */
    protected String remainingText = "";
    /**
     * Set while a dictated value is written without a stop phrase, so the field keeps input open.
     */
    private boolean keepInputOpen;


    @Subscribe
    public void afterShow(AfterShowEvent afterShowEvent) {
        for (int i = 0; i < command.getCommandParams().size(); i++) {
            // A copy is kept because the lambdas below need an effectively final index.
            int paramIndex = i;
            ComplexVoiceCommand.CommandParam param = command.getCommandParams().get(i);
            Label<String> paramNameLabel = webUiComponents.create(Label.NAME);
            paramNameLabel.setValue(param.getId());
            paramNameLabel.setId(param.getId() + "Label");

            TextField<String> paramField = webUiComponents.create(TextField.NAME);
            paramField.setRequired(true);
            paramField.setId(param.getId());
            fields.add(paramField);
            // This listener fires on any value change, typed or dictated, but it does not advance
            // while keepInputOpen is set.
            paramField.addValueChangeListener(v -> {
                if (!keepInputOpen) {
                    focusNextOrRunCommand(paramIndex);
                }
            });
            paramsGrid.add(paramNameLabel);
            paramsGrid.add(paramField);

            VoiceCompanion paramCompanion = VoiceCompanionsRepository.voiceCompanion(paramField);
            paramCompanion.setValueFromTextCommand(text -> {
                Matcher stopInputMatcher = StandardActionNamesRepository.getInstance().getStopInputPattern().matcher(text);
                String inputText;
                // For a single-word parameter, a leading stop phrase sets no value. Otherwise the
                // first space-separated word is the value: "alpha beta gamma" gives the value
                // "alpha" and the remainder "beta gamma".
                if (param.isSingleWord()) {
                    if (stopInputMatcher.lookingAt()) {
                        remainingText = text.substring(stopInputMatcher.end());
                        VoiceControlFocusManager.getInstance().blur();
                        return new VoiceCommandHandler.HandleVoiceCommandResult(remainingText);
                    }
                    String[] words = text.split(" ", 2);
                    inputText = words[0];
                    VoiceControlFocusManager.getInstance().blur();
                    remainingText = words.length > 1 ? words[1] : "";
                } else {
                    // For a multi-word parameter, the stop phrase may appear anywhere. Everything
                    // before it is the value and everything after it is the remainder.
                    if (stopInputMatcher.find()) {
                        remainingText = text.substring(stopInputMatcher.end());
                        inputText = text.substring(0, stopInputMatcher.start());
                        VoiceControlFocusManager.getInstance().blur();
                        // A stop phrase with nothing before it sets no value. It ends input kept
                        // open by earlier dictation, so a filled field moves on.
                        if (StringUtils.isBlank(inputText)) {
                            if (StringUtils.isNotBlank(paramField.getRawValue())) {
                                focusNextOrRunCommand(paramIndex);
                            }
                            return new VoiceCommandHandler.HandleVoiceCommandResult(remainingText);
                        }
                    } else {
                        // With no stop phrase, the whole text is the value, and the flag keeps the
                        // field focused for more dictation.
                        remainingText = "";
                        inputText = text;
                        keepInputOpen = true;
                    }
                }
                // The finally block clears the flag even if setValue throws, so later changes
                // advance focus again.
                try {
                    paramField.setValue(inputText);
                } finally {
                    keepInputOpen = false;
                }
                return new VoiceCommandHandler.HandleVoiceCommandResult(remainingText);
            });
        }

        // get(0) requires the command to have at least one parameter.
        TextField<String> firstField = fields.get(0);
        VoiceCompanion firstCompanion = VoiceCompanionsRepository.voiceCompanion(firstField);
        // Only the first field registers the standard commands and attaches to the actions
        // registry.
        firstCompanion.registerStandardCommands();
        firstCompanion.attach(VoiceControlManager.getInstance().getActionsRegistry());
        firstField.focus();
    }

    public void focusNextOrRunCommand(int paramIndex) {
        // On the last index the command runs; otherwise the next field gets focus. With 3 fields,
        // index 2 gives 3 >= 3 and the command runs.
        if (paramIndex + 1 >= fields.size()) {
            tryToRunCommand();
        } else {
            fields.get(paramIndex + 1)
                    .focus();
        }
    }

    public void tryToRunCommand() {
        // The remainder is taken and cleared before the blank check, so it is used at most once,
        // even when a blank field stops the run.
        String remainingText = this.remainingText;
        this.remainingText = "";
        Map<String, String> params = new HashMap<>();
        for (TextField<String> field : fields) {
            // The first blank field gets focus, and nothing is sent.
            if (StringUtils.isBlank(field.getRawValue())) {
                field.focus();
                return;
            } else {
                // Values are keyed by field id, which is the parameter id, so template
                // placeholders must use parameter ids.
                params.put(field.getId(), field.getRawValue());
            }
        }

        // The result and the remainder are joined with a space, so an empty remainder leaves a
        // trailing space.
        VoiceControlManager.getInstance().reSendCommand(command.processTemplate(params) + " " + remainingText);
        close(StandardOutcome.COMMIT);
    }

    public void cancel() {
        close(StandardOutcome.DISCARD);
    }
}

/*
 * Builds a floating voice-control console for the main window, with a command input, a log of
 * received commands, fold and unfold buttons and drag positioning. It is set up once after init,
 * and only when voice control is enabled both globally and for the user. Typed text goes to the
 * VoiceControlManager singleton, and its AfterReceiveEvent feeds the log. Position and fold state
 * live in user settings. Every drag, resize or height change ends in updateConsolePosition, which
 * clamps the offsets into the window.
 */
package com.telsaria.thesis.web.app.mainwindow;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.CssLayout;
import com.telsaria.cuba.gui.components.HtmlAttributes;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextArea;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.screen.ScreenFragment;
import com.telsaria.cuba.gui.screen.Subscribe;
import com.telsaria.cuba.gui.screen.UiController;
import com.telsaria.cuba.gui.screen.UiDescriptor;
import com.telsaria.cuba.security.app.UserSettingService;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.voice.ProcessingVoiceCommandContext;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.vaadin.event.ShortcutAction.KeyCode;
import com.vaadin.event.ShortcutAction.ModifierKey;
import com.vaadin.event.ShortcutListener;
import com.vaadin.server.AbstractClientConnector;
import com.vaadin.server.Page;
import com.vaadin.shared.Registration;
import com.vaadin.ui.AbstractComponent;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

@UiController("voiceControlConsole")
@UiDescriptor("voice-control-console.xml")
public class VoiceControlConsole extends ScreenFragment {

    @Inject
    protected UserSettingService userSettingService;

    @Inject
    protected UiComponents uiComponents;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected HtmlAttributes htmlAttributes;

    @Inject
    protected CssLayout voiceControlConsole;

    @Inject
    protected Button voiceControlFoldBtn;

    @Inject
    protected Button voiceControlUnfoldBtn;

    @Inject
    protected CssLayout voiceControlLogLayout;

    @Inject
    protected TextArea<String> voiceControlInput;

    protected SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

    /**
     * Offsets in pixels from the window's right and bottom edges, as loaded or last dragged; the
     * clamped values are not written back here.
     */
    protected int right;
    protected int bottom;

    @Subscribe
    protected void init(AfterInitEvent afterInitEvent) {
        // When disabled, the console is hidden and nothing else is registered: no listeners,
        // shortcuts or positioning.
        if (!isVoiceControlEnabled()) {
            voiceControlConsole.setVisible(false);
            return;
        }

        initVoiceCommandLogListener();
        initVoiceControlInputField();

        // On logout the host screen calls the manager's unregister.
        getHostScreen().addLogoutListener(VoiceControlManager.getInstance()::unregister);

        VoiceCompanionsRepository.voiceCompanion(getHostScreen()).setStandardCommandsEnabled(false);

        // Sets the console height from the stored fold state; initConsolePositioning then clamps
        // against that height.
        setCommandsLogVisible(isVoiceCommandsLogVisible());

        initConsolePositioning();
    }

    protected void initConsolePositioning() {
        new MoveVoiceControlConsoleExtension<>(
                ((AbstractClientConnector) voiceControlConsole.unwrap(AbstractComponent.class)))
                .addMovedListener(event -> {
                    // Casting truncates the fractional pixels sent by the client, e.g. 27.8
                    // becomes 27. The raw, unclamped values are saved, and the clamp is applied
                    // again on display.
                    this.right = (int) event.newRight;
                    this.bottom = (int) event.newBottom;

                    userSettingService.saveSetting("voiceControlConsole-bottom", String.valueOf(bottom));
                    userSettingService.saveSetting("voiceControlConsole-right", String.valueOf(right));

                    updateConsolePosition();
                });

        // Re-clamps on every browser resize so the console is kept inside a window that shrinks.
        Page.getCurrent().addBrowserWindowResizeListener((Page.BrowserWindowResizeListener & Serializable) event -> updateConsolePosition());

        // Defaults of 20 px right and 27 px bottom apply when no setting is stored; a stored value
        // that is not an integer makes parseInt throw.
        this.right = Integer.parseInt(Optional.ofNullable(userSettingService.loadSetting("voiceControlConsole-right")).orElse("20"));
        this.bottom = Integer.parseInt(Optional.ofNullable(userSettingService.loadSetting("voiceControlConsole-bottom")).orElse("27"));

        updateConsolePosition();
    }

    protected void updateConsolePosition() {
        // Clamps each offset to the range 0 to window size minus console size. Example: window
        // height 600, console height 550 and stored bottom 120 give min(600 - 550, 120) = 50,
        // while a stored bottom of -10 first becomes 0.
        int bottom = Math.max(this.bottom, 0);
        int right = Math.max(this.right, 0);
        bottom = Math.min(Page.getCurrent().getBrowserWindowHeight() - (int) voiceControlConsole.getHeight(), bottom);
        right = Math.min((Page.getCurrent().getBrowserWindowWidth() - (int) voiceControlConsole.getWidth()), right);

        htmlAttributes.applyCss(voiceControlConsole, String.format("bottom: %spx;  right: %spx;", bottom, right));
    }

    protected boolean isVoiceCommandsLogVisible() {
        // A stored user setting wins, and the application default property is used only when the
        // setting is absent. Anything other than the exact string "true" means hidden.
        return "true".equals(Optional.ofNullable(userSettingService.loadSetting("voiceCommandsLogVisible"))
                .orElse(AppContext.getProperty("thesis.voice-control.voiceCommandsLogVisibleDefault")));
    }

    @Override
    protected ThesisAppMainWindow getHostScreen() {
        // The cast requires this fragment to be hosted by ThesisAppMainWindow, which provides
        // addLogoutListener.
        return (ThesisAppMainWindow) super.getHostScreen();
    }

    protected void initVoiceControlInputField() {
        VoiceCompanionsRepository.voiceCompanion(voiceControlInput).setStandardCommandsEnabled(false);
        voiceControlInput.addValueChangeListener(e -> {
            // Clearing the value in finally fires this listener again, and the blank check stops
            // that second call from sending a command. The clearing also runs when receiveCommand
            // throws.
            if (StringUtils.isNotBlank(e.getValue())) {
                try {
                    VoiceControlManager.getInstance().receiveCommand(
                            Collections.singletonList(e.getValue()),
                            new ProcessingVoiceCommandContext(false, true, null, false));
                } finally {
                    voiceControlInput.setValue("");
                }
            }
        });

        voiceControlInput.unwrap(com.vaadin.ui.TextArea.class)
                .addShortcutListener(new ShortcutListener("setValueShortcut", KeyCode.ENTER,
                        new int[]{ModifierKey.CTRL}) {
                    @Override
                    public void handleAction(Object sender, Object target) {
                        // consumes Ctrl+Enter without further action
                    }
                });

        // Alt+F12 anywhere in the UI focuses the command input. The registration is removed at
        // logout because it lives on the UI, not on this fragment.
        Registration shortcutRegistration = ThesisAppUI.getCurrent()
                .addShortcutListener(new ShortcutListener("voiceControlInput", KeyCode.F12, new int[]{ModifierKey.ALT}) {
                    @Override
                    public void handleAction(Object sender, Object target) {
                        voiceControlInput.focus();
                    }
                });
        getHostScreen().addLogoutListener(shortcutRegistration::remove);
    }

    protected void initVoiceCommandLogListener() {
        // A limit of zero or less turns the log off, so no subscription is made. A non-numeric
        // property value makes parseInt throw.
        int voiceControlLogLimit = Integer.parseInt(AppContext.getProperty("thesis.voice-control.voiceControlLogLimit"));
        if (voiceControlLogLimit <= 0) {
            return;
        }

        VoiceControlManager.getInstance().subscribe(VoiceControlManager.AfterReceiveEvent.class, c -> {
            // Failed commands issued through the hotkey are left out of the log; all other results
            // are recorded.
            if (VoiceControlManager.getProcessingCommandContext().byHotkey
                    && !c.handleResult.success()) {
                return;
            }

            Component voiceCommandLogRecord = createVoiceCommandLogRecord(c);
            // New records go on top at index 0, and the snapshot taken next already includes the
            // new record.
            voiceControlLogLayout.add(voiceCommandLogRecord, 0);
            Component[] ownComponents = voiceControlLogLayout.getOwnComponents().toArray(new Component[]{});
            // Once the count exceeds the limit the oldest record is dropped. Example: limit 3 with
            // 3 records gives 4 after the insert, so the last one is removed and 3 remain; the log
            // holds at most limit records.
            if (ownComponents.length > voiceControlLogLimit) {
                voiceControlLogLayout.remove(ownComponents[ownComponents.length - 1]);

                // After the oldest record is dropped, the record that is now last loses its
                // underline style.
                if (ownComponents.length > 2) {
                    ownComponents[ownComponents.length - 2].removeStyleName("underlined");
                }
            }

            // The new top record is underlined whenever the snapshot holds another record.
            if (ownComponents.length > 1) {
                voiceCommandLogRecord.addStyleName("underlined");
            }
        });
    }

    protected void setCommandsLogVisible(boolean commandsLogVisible) {
        voiceControlFoldBtn.setVisible(commandsLogVisible);
        voiceControlLogLayout.setVisible(commandsLogVisible);
        voiceControlUnfoldBtn.setVisible(!commandsLogVisible);

        // Height switches between 550px with the log and 140px without. The position is clamped
        // again because the largest allowed offsets depend on the height.
        voiceControlConsole.setHeight(commandsLogVisible ? "550px" : "140px");

        updateConsolePosition();
    }

    protected Component createVoiceCommandLogRecord(VoiceControlManager.AfterReceiveEvent afterReceiveEvent) {
        VBoxLayout recordBox = uiComponents.create(VBoxLayout.class);
        recordBox.setWidth("100%");
        recordBox.setSpacing(true);
        recordBox.addStyleName("voice-control-log-record-box");

        Label<String> dateLabel = uiComponents.create(Label.NAME);
        // The timestamp comes from TimeSource when the record is built, in the yyyy.MM.dd HH:mm
        // pattern.
        dateLabel.setValue(simpleDateFormat.format(timeSource.currentTimestamp()));
        dateLabel.addStyleName("thesis-gray font-12px user-select-none");
        htmlAttributes.applyCss(dateLabel, "user-select:none");
        recordBox.add(dateLabel);

        Label<String> commandLabel = uiComponents.create(Label.NAME);
        commandLabel.setValue(afterReceiveEvent.command);
        commandLabel.addStyleName("voice-command-label");
        if (!afterReceiveEvent.handleResult.success()) {
            commandLabel.addStyleName("thesis-error");
        }
        commandLabel.setWidth("100%");
        recordBox.add(commandLabel);

        return recordBox;
    }

    public void foldVoiceControlConsole() {
        setCommandsLogVisible(false);
        // Saved as the string "false" or "true", which isVoiceCommandsLogVisible compares against
        // on the next load.
        userSettingService.saveSetting("voiceCommandsLogVisible", String.valueOf(false));
    }

    public void unfoldVoiceControlConsole() {
        setCommandsLogVisible(true);
        userSettingService.saveSetting("voiceCommandsLogVisible", String.valueOf(true));
    }

    public void toggleVoiceRecognition() {
        VoiceControlManager.getInstance().toggleRec();
    }

    protected boolean isVoiceControlEnabled() {
        // Both switches must be "true": first the global property, then the user setting. The user
        // setting falls back to the default property when it is null or blank. When both are
        // absent, firstNonBlank gives null and the result is false.
        if (!"true".equals(AppContext.getProperty("thesis.voice-control.enabled"))) {
            return false;
        }

        return "true".equals(org.apache.commons.lang3.StringUtils.firstNonBlank(
                userSettingService.loadSetting("voiceControlEnabled"),
                AppContext.getProperty("thesis.voice-control.voiceControlEnabledDefault")));
    }
}

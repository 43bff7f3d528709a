/*
 * Builds a dialog whose caption, message and buttons come from overridable hooks. init stores the
 * parameters, calls initVariables, sets the caption from getTitle, and lays out the message label
 * above a right-aligned button bar. ready asks skipConfirmation; when it returns true, the next
 * addCloseListener call confirms at once. That registered listener therefore receives the "commit"
 * close without the user seeing a choice. ready must run before the listener is added for the skip
 * to take effect.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ComponentContainer;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.HBoxLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.Map;

import javax.inject.Inject;

/**
 * Диалог для подтверждения/отмены какого-либо действия оператором.
 */
public class ConfirmationForm extends AbstractForm {
    /**
     * Kept so that ready, which runs after init, can pass the same parameters to skipConfirmation.
     */
    protected Map<String, Object> initParams;

    @Inject
    protected UiComponents uiComponents;

    protected Label messageLab;

    /**
     * Set only in ready and read in addCloseListener.
     */
    protected boolean skipped = false;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        this.initParams = params;
        initVariables(params);
        setCaption(getTitle());
        initComponents();
    }

    protected void initVariables(Map<String, Object> params) {
    }

    protected void initComponents() {
        // setMessage depends on this label, so it can be called only after init has built the
        // components.
        messageLab = (Label) uiComponents.create("label");
        String caption = getMessageContent();
        messageLab.setValue(caption);

        VBoxLayout layout = (VBoxLayout) uiComponents.create("vbox");
        layout.setStyleName("c-app-option-dialog");
        layout.setSpacing(true);

        add(layout);

        HBoxLayout actionsBar = (HBoxLayout) uiComponents.create("hbox");
        actionsBar.setHeight("-1px");

        HBoxLayout buttonsContainer = (HBoxLayout) uiComponents.create("hbox");
        buttonsContainer.setSpacing(true);

        initActionButtons(buttonsContainer, getButtonActions());

        actionsBar.add(buttonsContainer);

        layout.add(messageLab);
        layout.add(actionsBar);
        // The label takes the spare height, which pushes the button bar to the bottom.
        layout.expand(messageLab);

        actionsBar.setAlignment(Component.Alignment.BOTTOM_RIGHT);

        expand(layout);
    }

    /**
     * A button caption falls back to the localized message for the DialogAction type when the
     * action has none. Each primary action gets the primary style and focus. Without a primary
     * action, the first button is focused. An empty array adds no buttons and focuses nothing.
     */
    protected void initActionButtons(ComponentContainer container, Action[] actions) {
        boolean hasPrimaryAction = false;
        Button firstButton = null;
        for (Action action : actions) {
            Button btn = (Button) uiComponents.create("button");
            btn.setAction(action);
            String cap = action.getCaption();
            if (cap == null && action instanceof DialogAction)
                cap = messages.getMessage(this.getClass(), ((DialogAction) action).getType().getMsgKey());
            btn.setCaption(cap);
            if (action instanceof AbstractAction) {
                if (((AbstractAction) action).isPrimary()) {
                    btn.setStyleName("c-primary-action");
                    btn.focus();

                    hasPrimaryAction = true;
                }
            }

            container.add(btn);

            if (firstButton == null)
                firstButton = btn;
        }

        if (!hasPrimaryAction && firstButton != null)
            firstButton.focus();
    }

    /**
     * No is primary, so by default it gets focus and the safe choice is the default.
     */
    protected Action[] getButtonActions() {
        return new Action[] {
                new DialogAction(DialogAction.Type.YES) {
                    @Override
                    public void actionPerform(Component component) {
                        confirm();
                    }
                },
                new DialogAction(DialogAction.Type.NO, Action.Status.PRIMARY) {
                    @Override
                    public void actionPerform(Component component) {
                        cancel();
                    }
                }
        };
    }

    public void ready() {
        // skipConfirmation receives the parameters saved in init.
        if (skipConfirmation(initParams)) {
            skipped = true;
        }
    }

    protected boolean skipConfirmation(Map<String, Object> params) {
        return false;
    }

    protected void setMessage(String caption) {
        messageLab.setValue(caption);
    }

    protected String getTitle() {
        return getMessage("confirmationForm.caption");
    }

    protected String getMessageContent() {
        return getMessage("confirmationForm.message");
    }

    protected void confirm() {
        // "commit" is the close action id that listeners see on confirmation.
        close("commit");
    }

    protected void cancel() {
        // Closes with "cancel", passing true as the second argument of close.
        close("cancel", true);
    }

    public String getComment() {
        return null;
    }

    @Override
    public void addCloseListener(Window.CloseListener listener) {
        // The listener is registered before confirm runs, so it is notified of the automatic
        // close.
        super.addCloseListener(listener);
        if (skipped) {
            confirm();
        }
    }
}

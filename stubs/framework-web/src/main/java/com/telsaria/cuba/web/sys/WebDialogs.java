/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.gui.Dialogs;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ContentMode;
import com.telsaria.cuba.gui.components.Icons;
import com.telsaria.cuba.gui.executors.BackgroundWorker;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.gui.icons.IconResolver;
import com.telsaria.cuba.web.widgets.CubaButton;

import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * The dialogs of a web UI: a message or option dialog is a modal Vaadin window with the message and a
 * button per action; a button runs its action and closes the dialog.
 */
public class WebDialogs implements Dialogs {

    protected final AppUI ui;

    @Inject
    protected BackgroundWorker backgroundWorker;

    @Inject
    protected Icons icons;

    @Inject
    protected IconResolver iconResolver;

    public WebDialogs(AppUI ui) {
        this.ui = ui;
    }

    @Override
    public OptionDialogBuilder createOptionDialog() {
        backgroundWorker.checkUIAccess();
        return new OptionDialogBuilderImpl(this);
    }

    @Override
    public MessageDialogBuilder createMessageDialog() {
        backgroundWorker.checkUIAccess();
        return new MessageDialogBuilderImpl();
    }

    /** A button of the dialog for the action, with its caption and icon. */
    public CubaButton createButton(Action action) {
        CubaButton button = new CubaButton(action.getCaption());
        if (StringUtils.isNotEmpty(action.getIcon()) && iconResolver != null) {
            button.setIcon(iconResolver.getIconResource(action.getIcon()));
        }
        if (action.isPrimary()) {
            button.addStyleName("c-primary-action");
        }
        return button;
    }

    /** An option dialog being set up. */
    public class OptionDialogBuilderImpl implements OptionDialogBuilder {

        protected final WebDialogs dialogs;
        protected final Window window = new Window();
        protected final VerticalLayout layout = new VerticalLayout();
        protected final Label messageLabel = new Label();
        protected Action[] actions = new Action[0];
        protected MessageType type = MessageType.CONFIRMATION;

        public OptionDialogBuilderImpl(WebDialogs dialogs) {
            this.dialogs = dialogs;
            window.setModal(true);
            window.setClosable(false);
            window.setResizable(false);
            layout.addComponent(messageLabel);
            window.setContent(layout);
        }

        @Override
        public OptionDialogBuilder withCaption(String caption) {
            window.setCaption(caption);
            return this;
        }

        @Override
        public String getCaption() {
            return window.getCaption();
        }

        @Override
        public OptionDialogBuilder withMessage(String message) {
            messageLabel.setValue(message);
            return this;
        }

        @Override
        public String getMessage() {
            return messageLabel.getValue();
        }

        /**
         * The type is kept but show() never reads it, so every option dialog looks the same; the
         * framework's dialogs style the window by the message type.
         */
        @Override
        public OptionDialogBuilder withType(MessageType type) {
            this.type = type;
            return this;
        }

        @Override
        public OptionDialogBuilder withContentMode(ContentMode contentMode) {
            if (contentMode == ContentMode.HTML) {
                messageLabel.setContentMode(com.vaadin.shared.ui.ContentMode.HTML);
            } else if (contentMode == ContentMode.PREFORMATTED) {
                messageLabel.setContentMode(com.vaadin.shared.ui.ContentMode.PREFORMATTED);
            }
            return this;
        }

        @Override
        public OptionDialogBuilder withActions(Action... actions) {
            this.actions = actions;
            return this;
        }

        @Override
        public Action[] getActions() {
            return actions;
        }

        @Override
        public void show() {
            HorizontalLayout buttons = new HorizontalLayout();
            for (Action action : actions) {
                CubaButton button = dialogs.createButton(action);
                button.addClickListener(e -> {
                    ui.removeWindow(window);
                    action.actionPerform(null);
                });
                buttons.addComponent(button);
            }
            layout.addComponent(buttons);
            ui.addWindow(window);
        }
    }

    /** A message dialog being set up: the message and an OK button. */
    public class MessageDialogBuilderImpl implements MessageDialogBuilder {

        protected final Window window = new Window();
        protected final VerticalLayout layout = new VerticalLayout();
        protected final Label messageLabel = new Label();

        public MessageDialogBuilderImpl() {
            window.setModal(true);
            layout.addComponent(messageLabel);
            window.setContent(layout);
        }

        @Override
        public MessageDialogBuilder withCaption(String caption) {
            window.setCaption(caption);
            return this;
        }

        @Override
        public String getCaption() {
            return window.getCaption();
        }

        @Override
        public MessageDialogBuilder withMessage(String message) {
            messageLabel.setValue(message);
            return this;
        }

        @Override
        public String getMessage() {
            return messageLabel.getValue();
        }

        /**
         * The type is dropped in this stub, so a message dialog looks the same whatever its type,
         * unlike the framework's builder, which applies it to the dialog.
         */
        @Override
        public MessageDialogBuilder withType(MessageType type) {
            return this;
        }

        @Override
        public MessageDialogBuilder withContentMode(ContentMode contentMode) {
            // Only HTML changes the label here, so PREFORMATTED stays at the Vaadin Label's
            // default TEXT mode; the framework's builder maps PREFORMATTED as well.
            if (contentMode == ContentMode.HTML) {
                messageLabel.setContentMode(com.vaadin.shared.ui.ContentMode.HTML);
            }
            return this;
        }

        @Override
        public void show() {
            // The caption is the fixed text "OK" in this stub; the framework's dialog takes a
            // localized caption from its messages.
            CubaButton ok = new CubaButton("OK");
            ok.addClickListener(e -> ui.removeWindow(window));
            layout.addComponent(ok);
            ui.addWindow(window);
        }
    }
}

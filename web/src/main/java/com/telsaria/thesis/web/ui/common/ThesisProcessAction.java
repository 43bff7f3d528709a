/*
 * A workflow process action for Thesis cards that adds to the form manager chain built by the base
 * class. When extra parameters were supplied, it puts two entries into the chain's common
 * parameters. One is a callable that reopens the owning window with the same parameters, when that
 * window can be reopened. The other is the card access data, with preview access data unwrapped to
 * its delegate. It also offers a save path that runs the chain's before and after steps and then
 * shows a save notification.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.gui.components.ReopenableWindow;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.thesis.web.ui.preview.PreviewCardAccessData;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.base.action.FormManagerChain;
import com.telsaria.workflow.gui.base.action.ProcessAction;

import java.util.Map;
import java.util.concurrent.Callable;

public class ThesisProcessAction extends ProcessAction {
    public static final String REOPEN_CARD_EDITOR_CALLABLE = "reopenCardEditorCallable";

    public static String ACCESS_DATA = "accessData";

    /**
     * Set only by the four-argument constructor and null otherwise, in which case
     * createManagerChain adds nothing.
     */
    protected Map<String, Object> params = null;

    public ThesisProcessAction(Card card, String actionName, ActionsFrame frame, Map<String, Object> params) {
        this(card, actionName, frame);
        this.params = params;
    }

    public ThesisProcessAction(Card card, String actionName, ActionsFrame frame) {
        super(card, actionName, frame.getInfo(actionName), (Window) frame.getFrame());
    }
    /**
     * Same as the three-argument form, but also assigns the action id.
     */
    public ThesisProcessAction(Card card, String actionName, String id, ActionsFrame frame) {
        super(card, actionName, frame.getInfo(actionName), (Window) frame.getFrame());
        this.id = id;
    }

    @Override
    protected FormManagerChain createManagerChain() {
        FormManagerChain managerChain = super.createManagerChain();
        if (params != null) {
            Screen window = frame.getFrameOwner();
            // The reopen callable is added only when the owning screen is a ReopenableWindow;
            // other screens get only the access data entry.
            if (window instanceof ReopenableWindow) {
                Callable callable = getReopenCardEditorCallable((ReopenableWindow) window);
                managerChain.getCommonParams().put(REOPEN_CARD_EDITOR_CALLABLE, callable);
            }

            Object accessData = params.get(ACCESS_DATA);
            CardAccessData accessDataFromParams = (CardAccessData) accessData;
            // Preview access data wraps the real data, so the chain receives its delegate instead.
            // If the parameter is missing, null is stored under ACCESS_DATA.
            if (accessData instanceof PreviewCardAccessData) {
                accessDataFromParams = ((PreviewCardAccessData) accessData).getDelegate();
            }
            managerChain.getCommonParams().put(ACCESS_DATA, accessDataFromParams);
        }
        return managerChain;
    }

    protected Callable getReopenCardEditorCallable(final ReopenableWindow window) {
        // The callable captures the params map itself, so the window is reopened with its current
        // contents at call time.
        return (Callable) () -> window.reopen(params);
    }

    /**
     * The handler is installed before doManagerBefore starts the chain, so that success can
     * trigger the after steps. A failure does nothing, and no notification is shown. The comment
     * given to the before step is an empty string.
     */
    protected void handleActionSave(final FormManagerChain managerChain, final Map<String, Object> formManagerParams) {
        managerChain.setHandler(new FormManagerChain.Handler() {
            public void onSuccess(String comment) {
                managerChain.doManagerAfter(formManagerParams);
                showSaveNotification();
            }

            public void onFail() {
            }
        });

        managerChain.doManagerBefore("", formManagerParams);
    }

    protected void showSaveNotification() {
        // The window manager provider and messages are looked up by bean name on each call rather
        // than injected.
        WindowManagerProvider wmp = (WindowManagerProvider) AppBeans.get("cuba_WindowManagerProvider");
        Messages messages = (Messages) AppBeans.get("cuba_Messages");
        wmp.get().showNotification(messages.getMainMessage("saveActionMsg"),
                Frame.NotificationType.HUMANIZED);
    }

    protected String getCancelProcessMessage() {
        // The cancel message is formatted with the localized caption of the card's process, which
        // is cast to TsProc. The card must therefore have a process of that type.
        return messages.formatMessage(this.getClass(), "cancelProcess.message", ((TsProc) card.getProc()).getLocName().getLocalizedCaption());
    }
}

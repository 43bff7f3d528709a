/*
 * Starts reassignment of a workflow card from an actions frame. Each run first commits the
 * surrounding editor. It then reloads the card to check its version and participant update date
 * against the local copy. Only if both match does it open a reassignment dialog, fed with the
 * ReassignInfo from the window's access data. The dialog id depends on the ReassignInfo type, and
 * its parameters carry the edited card, the process context card, the info and any strategy set
 * beforehand. Closing the dialog with commit runs onCommit and closes the owner window; any other
 * close reopens the owner when it supports reopening.
 */
package com.telsaria.thesis.web.ui.common;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowManagerProvider;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.entity.TsCardAdditionalInfo;
import com.telsaria.thesis.core.global.ThesisReassignInfo;
import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.gui.components.ReopenableWindow;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;

public class ReassignAction extends AbstractAction {

    protected Card card;
    protected ActionsFrame frame;
    protected ReassignmentStrategy reassignmentStrategy;
    /**
     * Resolved once, when the action is constructed.
     */
    protected WindowManager windowManager = AppBeans.get(WindowManagerProvider.class).get();
    protected DataService dataService;
    protected Messages messages;

    public ReassignAction(Card card, ActionsFrame actionsFrame) {
        super("REASSIGN_ACTION");
        this.card = card;
        this.frame = actionsFrame;
        this.dataService = AppBeans.get(DataService.class);
        this.messages = AppBeans.get(Messages.NAME);
    }

    @Override
    public void actionPerform(Component component) {
        final Window window = ComponentsHelper.getWindow(frame);
        // Nothing happens unless the owner is an editor whose commit succeeds.
        if (commitCardEditor(window)) {
            if (!checkCardVersion(card, window))
                return;
            // Expects an accessData parameter in the window context.
            CardAccessData accessData = window.getContext().getParamValue("accessData");
            final ReassignInfo reassignInfo = accessData.getReassignInfo();
            // A null ReassignInfo means reassignment is no longer open for this user, so it is
            // reported as already done.
            if (reassignInfo == null) {
                window.showNotification(messages.getMessage(ReassignAction.class, "actionHasAlreadyDone"), Frame.NotificationType.ERROR);
                return;
            }
            // When the info refers to another card, that card, reloaded and with its trimmed
            // state, becomes the context; otherwise the edited card is used.
            if (reassignInfo.getCard() != null && !ObjectUtils.equals(card, reassignInfo.getCard())) {
                reassignInfo.setCard(reloadCard(reassignInfo.getCard(), false));
                reassignInfo.setState(WfUtils.trimState(reassignInfo.getCard()));
            }
            else {
                reassignInfo.setCard(reloadCard(card, false));
                reassignInfo.setState(WfUtils.trimState(card));
            }

            Window w = window.openWindow(
                    getReassignWindowId(reassignInfo),
                    WindowManager.OpenType.DIALOG,
                    getParameters(reassignInfo));

            // The listener receives the reassignment dialog's close action id.
            w.addListener(actionId -> {
                if ("commit".equals(actionId)) {
                    onCommit();
                    window.close("commit");
                } else {
                    if (window.getFrameOwner() instanceof ReopenableWindow)
                        ((ReopenableWindow) window.getFrameOwner()).reopen();
                }
            });
        }
    }

    protected Map<String, Object> getParameters(ReassignInfo reassignInfo) {
        Map<String, Object> params = Maps.newHashMap();
        // When the context card differs from the edited card, the edited card is passed separately
        // from procContextCard.
        if (ObjectUtils.equals(card, reassignInfo.getCard()))
            params.put("card", reassignInfo.getCard());
        else
            params.put("card", reloadCard(card, false));
        params.put("procContextCard", reassignInfo.getCard());
        params.put("reassignmentInfo", reassignInfo);
        params.put("strategy", reassignmentStrategy);
        return params;
    }

    public void setReassignmentStrategy(ReassignmentStrategy reassignmentStrategy) {
        this.reassignmentStrategy = reassignmentStrategy;
    }

    @Override
    public String getCaption() {
        // The caption key is the action id. It is looked up in the process's message pack when the
        // card has a process, and in the application pack otherwise.
        if (card.getProc() != null)
            return messages.getMessage(card.getProc().getMessagesPack(), getId());
        else
            return messages.getMessage(AppConfig.getMessagesPack(), getId());
    }

    protected boolean commitCardEditor(Window window) {
        if (window.getFrameOwner() instanceof Window.Editor) {
            Window.Editor editor = (Window.Editor) window.getFrameOwner();
            boolean committed = editor.commit();
            // The card is replaced with the editor's item after commit, so the version check runs
            // against that instance.
            this.card = (Card) editor.getItem();
            return committed;
        }
        return false;
    }

    protected boolean checkCardVersion(Card card, Window window) {
        TsCard reloadedCard;
        LoadContext<TsCard> lc = new LoadContext<>(TsCard.class)
                .setId(card.getId())
                .setView("with-version");
        // The with-version view loads the card's current stored version to compare against the
        // local one.
        reloadedCard = dataService.load(lc);

        if (reloadedCard == null) {
            showWarningAndCloseWindow(window, "cardWasDeletedByAnotherUser");
            return false;
        }

        // On a version mismatch the local card is committed through the data service, and the
        // action stops without opening the dialog.
        if (reloadedCard.getVersion().compareTo(card.getVersion()) != 0) {
            dataService.commit(new CommitContext(card));
            return false;
        }

        // Casts the local card to TsCard, so this check expects a TsCard.
        if (cardRolesUserChanged(((TsCard) card).getCardAdditionalInfo(), reloadedCard.getCardAdditionalInfo())) {
            showWarningAndCloseWindow(window, "participantsAlreadyChanged");
            return false;
        }

        return true;
    }

    protected boolean cardRolesUserChanged(TsCardAdditionalInfo additionalInfo, TsCardAdditionalInfo reloadedAdditionalInfo) {
        // True only when the stored info has an update date and the local date is missing or
        // strictly earlier. Equal dates, or no stored date, give false.
        return reloadedAdditionalInfo != null
                && reloadedAdditionalInfo.getLastCardRolesUpdateDate() != null
                && (additionalInfo == null
                || additionalInfo.getLastCardRolesUpdateDate() == null
                || reloadedAdditionalInfo.getLastCardRolesUpdateDate().compareTo(additionalInfo.getLastCardRolesUpdateDate()) > 0);
    }

    protected void showWarningAndCloseWindow(Window window, String message) {
        windowManager.showNotification(messages.getMessage(ReassignAction.class, message), Frame.NotificationType.WARNING);
        // The true flag closes the window without the usual close checks.
        window.close("close", true);
    }

    /**
     * Hook run after the reassignment dialog commits and before the owner window closes; empty
     * here.
     */
    protected void onCommit() {
    }

    protected String getReassignWindowId(ReassignInfo reassignInfo) {
        // ThesisReassignInfo opens thesis-reassign-form; any other ReassignInfo opens
        // reassign.form.
        return reassignInfo instanceof ThesisReassignInfo ? "thesis-reassign-form" : "reassign.form";
    }

    protected Card reloadCard(Card card, boolean force) {
        // A card bound to a process is returned as is unless force is true. Other cards are
        // reloaded with the edit view through the frame's data supplier. Every call in this class
        // passes false.
        if (card.getProc() != null && !force)
            return card;
        return frame.getDsContext().getDataSupplier().reload(card, "edit");
    }
}

/*
 * Handles the success and failure callbacks of a FormManagerChain when a process is started on a
 * card from a CardProcFrame. onSuccess reloads the card with the "edit" view, sets the process and
 * the initial process variables, commits the card, starts the workflow process, closes the window
 * with the commit action and then continues the manager chain. onFail asks the frame to roll back
 * the start using the card state saved before it, then either reopens the editor or closes it with
 * "cancel".
 */
package com.telsaria.thesis.web.ui.common.cardproc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.thesis.gui.components.ReopenableWindow;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.gui.base.action.CardContext;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CardProcFrameHandler implements FormManagerChain.Handler {

    protected Card card;
    protected Proc proc;
    protected Window window;
    protected Map<String, Object> formManagerParams;
    protected FormManagerChain managerChain;
    protected CardProcFrame cardProcFrame;
    protected CardProc cp;
    protected CardProcFrame.CardStateBeforeProcessStart cardStateBeforeProcessStart;
    /**
     * Looked up from AppBeans when the handler is constructed, not injected.
     */
    protected DataManager dataManager = AppBeans.get("cuba_DataManager");

    public CardProcFrameHandler(Card card, Proc proc, CardProcFrame cardProcFrame,
                                Map<String, Object> formManagerParams, FormManagerChain managerChain,
                                CardProc cp, CardProcFrame.CardStateBeforeProcessStart cardStateBeforeProcessStart) {
        this.card = card;
        this.proc = proc;
        this.cp = cp;
        this.cardProcFrame = cardProcFrame;
        // The window is resolved once from the frame's host and later closed on success or
        // failure.
        this.window = ComponentsHelper.getWindow(cardProcFrame.getFrame());
        this.formManagerParams = formManagerParams;
        this.managerChain = managerChain;
        this.cardStateBeforeProcessStart = cardStateBeforeProcessStart;
    }

    @Override
    public void onSuccess(String comment) {
        // The variables are read from the instance held before the reload and set onto the
        // reloaded instance at the next steps, so the reload does not replace them with the stored
        // values.
        Map<String, Object> initialProcessVariables = card.getInitialProcessVariables();
        card = (Card) dataManager.reload((Entity) card, "edit");
        card.setProc(proc);
        card.setInitialProcessVariables(initialProcessVariables);

        List<Entity> commitInstances = new ArrayList();
        commitInstances.add(card);
        dataManager.commit(new CommitContext(commitInstances));

        WfService wfs = AppBeans.get("workflow_WfService");
        CardContext subProcCardContext = (CardContext) formManagerParams.get("subProcCard");
        // formManagerParams holds a "subProcCard" CardContext only for a sub-process; the
        // process is started only after the card commit above.
        wfs.startProcess(card, subProcCardContext != null ? subProcCardContext.getCard() : null);

        // The window is closed before doManagerAfter, so later chain steps run after the editor is
        // gone.
        windowActionAfterSuccess();
        managerChain.doManagerAfter();
    }

    /**
     * Protected so subclasses can replace the closing step; closes with the commit action id.
     */
    protected void windowActionAfterSuccess() {
        window.close(Window.COMMIT_ACTION_ID, true);
    }

    @Override
    public void onFail() {
        // Rollback runs before the window is reopened or closed, using the card state captured
        // before the process start.
        cardProcFrame.rollbackStartProcess(cp, cardStateBeforeProcessStart);
        Screen editor = window.getFrameOwner();
        // A ReopenableWindow editor is reopened; any other frame owner is closed with "cancel".
        if (editor instanceof ReopenableWindow) {
            ((ReopenableWindow) editor).reopen();
        } else {
            window.close("cancel", true);
        }
    }
}

/*
 * Represents one workflow transition for one or more cards: it either starts the card's process or
 * finishes the current assignments, after running form managers through a FormManagerChain. The
 * constructors take the first map entry as the primary card and assignment info. These drive the
 * caption, the chain's process context and the assignment check. actionPerform builds the chain
 * and routes to the start or finish path. The chain's success handler calls WfService, then
 * doAfterAction clears notifications and refreshes the list and, for deadline lists, the main
 * window. Callers must pass a non-empty map.
 */
package com.telsaria.thesis.web.ui.common.processmenu;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.thesis.gui.processaction.CardAccessDataProvider;
import com.telsaria.thesis.web.DocflowApp;
import com.telsaria.thesis.web.app.mainwindow.ThesisAppMainWindow;
import com.telsaria.thesis.web.gui.components.ThesisWebRowsCount;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.gui.base.action.CardContext;
import com.telsaria.workflow.gui.base.action.FormManagerChain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

public class ProcessMenuAction extends AbstractAction {
    /**
     * Every card the action applies to, with its assignment info; finishAssignment walks all
     * entries, while card and info hold only the first one.
     */
    protected Map<Card, AssignmentInfo> cardAssignmentInfoMap;
    protected Card card;
    protected AssignmentInfo info;
    protected String actionName;
    /**
     * Refreshed after a successful action; its meta class also decides whether the main window is
     * reloaded.
     */
    protected CollectionDatasource collectionDatasource;
    protected DataService dataService;
    protected WfService wfService;
    protected Metadata metadata;

    protected Messages messages = AppBeans.get("cuba_Messages");
    protected UserSessionSource userSessionSource = AppBeans.get("cuba_UserSessionSource");

    /**
     * Key under which handleFallback hands forms a callable that refreshes the list datasource.
     */
    public static final String UPDATE_BROWSER_CALLABLE = "updateBrowserCallable";

    /**
     * The name doubles as the action id, which getCaption uses as the message key.
     */
    public ProcessMenuAction(Map<Card, AssignmentInfo> cardAssignmentInfoMap, String actionName,
                              CollectionDatasource collectionDatasource) {
        super(actionName);
        init(cardAssignmentInfoMap, actionName);
        this.collectionDatasource = collectionDatasource;
    }

    /**
     * The id drives the caption lookup, while actionName selects the form chain and supplies the
     * outcome.
     */
    public ProcessMenuAction(Map<Card, AssignmentInfo> cardAssignmentInfoMap, String actionId, String actionName,
                             CollectionDatasource collectionDatasource) {
        super(actionId);
        init(cardAssignmentInfoMap, actionName);
        this.collectionDatasource = collectionDatasource;
    }

    /**
     * The map's iteration order decides which entry becomes primary; an empty map makes next()
     * throw NoSuchElementException.
     */
    protected void init(Map<Card, AssignmentInfo> cardAssignmentInfoMap, String actionName) {
        this.cardAssignmentInfoMap = cardAssignmentInfoMap;
        Set<Map.Entry<Card, AssignmentInfo>> entries = cardAssignmentInfoMap.entrySet();
        Map.Entry<Card, AssignmentInfo> entry = entries.iterator().next();
        this.card = entry.getKey();
        this.info = entry.getValue();
        this.actionName = actionName;
        this.dataService = AppBeans.get(DataService.class);
        this.wfService = AppBeans.get(WfService.class);
    }

    @Override
    public String getCaption() {
        // If the assignment belongs to a different card with a process (such as a subprocess
        // card), that process's message pack is used; otherwise the card's own process pack; with
        // no process at all, the application pack.
        if (info != null && !card.equals(info.getCard()) && (info.getCard() != null) && (info.getCard().getProc() != null)) {
            return messages.getMessage(info.getCard().getProc().getMessagesPack(), this.getId());
        } else if (card.getProc() != null) {
            if (card.getProc().getMessagesPack() != null) {
                return messages.getMessage(card.getProc().getMessagesPack(), this.getId());
            } else {
                // A process loaded without its messages pack is treated as a view error rather
                // than falling back silently.
                throw new DevelopmentException("Proc.messagePack is null. Make sure you load the card with the view containing this attrbute.");
            }
        } else {
            return messages.getMessage(AppConfig.getMessagesPack(), this.getId());
        }
    }

    @Override
    public void actionPerform(Component component) {

        // Shared by the chain's before stage and the success and fail handlers.
        Map<String, Object> formManagerParams = new HashMap<>();
        // The full map goes to forms only for bulk actions, that is, more than one card.
        if (cardAssignmentInfoMap.size() > 1) {
            formManagerParams.put("cardAssignmentInfoMap", cardAssignmentInfoMap);
        }
        // Starts empty; forms may put a subprocess card into it, which the finish and fail
        // handlers read back.
        formManagerParams.put("subProcCard", new CardContext());

        final FormManagerChain managerChain = createManagerChain();

        // Only the exact name START_PROCESS_ACTION starts a process; every other name takes the
        // finish-assignment path.
        if ("START_PROCESS_ACTION".equals(actionName)) {
            handleActionStart(managerChain, formManagerParams);
        } else {
            handleFallback(managerChain, formManagerParams);
        }
    }

    protected FormManagerChain createManagerChain() {
        // The chain is chosen by the process context card (the assignment's card when it differs),
        // while setCard keeps the primary card as the target.
        final UUID assignmentId = info == null ? null : info.getAssignmentId();
        Card currentCard;
        if (info != null && info.getCard() != null && !card.equals(info.getCard())) {
            currentCard = info.getCard();
        } else {
            currentCard = card;
        }
        final FormManagerChain managerChain = FormManagerChain.getManagerChain(currentCard, actionName);
        managerChain.setCard(card);
        managerChain.getCommonParams().put("procContextCard", currentCard);
        managerChain.setAssignmentId(assignmentId);

        Card reloadedCard = reloadCardForAccessData();
        Map<String, Object> params = Maps.newHashMap();
        WindowParams.ITEM.set(params, reloadedCard);
        // Access data is looked up by the card's class; a null result means the chain gets no
        // access data.
        CardAccessData accessData = CardAccessDataProvider.getCardAccessData(card.getClass(), params);
        if (accessData != null) {
            //use the card reloaded with the "edit" view as the access data item
            accessData.setItem(reloadedCard);
            managerChain.getCommonParams().put("accessData", accessData);
        }

        return managerChain;
    }

    protected void handleActionStart(final FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        // Reloads the card so the check sees current database state, not the possibly stale list
        // copy.
        LoadContext<Card> lc = new LoadContext(Card.class).setId(card.getId()).setView("_local");
        Card loadedCard = dataService.load(lc);
        if (loadedCard == null) {
            throw new RuntimeException("Card has been deleted");
        } else if (loadedCard.getJbpmProcessId() != null) {
            String msg = messages.getMainMessage("assignmentAlreadyFinished.message");
            App.getInstance().getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
            return;
        }
        // The process starts only after all before-managers succeed; a failure leaves nothing to
        // undo here.
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                startProcess(managerChain);
            }

            @Override
            public void onFail() {
            }
        });
        // Passes an empty comment, since no assignment exists yet to carry one.
        managerChain.doManagerBefore("", formManagerParams);
    }

    protected void handleFallback(final FormManagerChain managerChain, Map<String, Object> formManagerParams) {
        final UUID assignmentId = info == null ? null : info.getAssignmentId();
        // Reloads the assignment to catch one that was finished elsewhere after the list was
        // loaded.
        LoadContext<Assignment> lc = new LoadContext(Assignment.class).setId(assignmentId).setView("_local");
        Assignment assignment = dataService.load(lc);
        if (assignment == null) {
            throw new DevelopmentException("Can't find current assignment");
        } else if (assignment.getFinished() != null) {
            String msg = messages.getMainMessage("assignmentAlreadyFinished.message");
            App.getInstance().getWindowManager().showNotification(msg, Frame.NotificationType.ERROR);
            return;
        }
        formManagerParams.put(UPDATE_BROWSER_CALLABLE, getUpdateBrowserCallable());
        managerChain.setHandler(new FormManagerChain.Handler() {
            @Override
            public void onSuccess(String comment) {
                final CardContext subProcCardContext = (CardContext) formManagerParams.get("subProcCard");
                // Any subprocess card a form placed in the context is passed on to each finished
                // assignment.
                finishAssignment(comment, managerChain, subProcCardContext.getCard());
            }

            @Override
            public void onFail() {
                final CardContext subProcCardContext = (CardContext) formManagerParams.get("subProcCard");
                // Deletes a subprocess card a form created, so a cancelled action leaves none
                // behind.
                removeSubProcCard(subProcCardContext.getCard());
            }
        });
        // The assignment's stored comment becomes the forms' initial comment.
        managerChain.doManagerBefore(assignment.getComment(), formManagerParams);
    }

    protected Callable getUpdateBrowserCallable() {
        return () -> {
            collectionDatasource.refresh();
            return null;
        };
    }

    protected void startProcess(FormManagerChain managerChain) {
        // Only the primary card's process is started, even if the map holds several cards.
        wfService.startProcess(card);
        doAfterAction();
        managerChain.doManagerAfter();
    }

    protected void finishAssignment(String comment, FormManagerChain managerChain, Card subProcCard) {
        // Each entry's assignment is finished with the same comment and subprocess card.
        for (Map.Entry<Card, AssignmentInfo> entry : cardAssignmentInfoMap.entrySet()) {
            Card card = entry.getKey();
            AssignmentInfo info = entry.getValue();
            wfService.finishAssignment(info.getAssignmentId(), getOutcome(card, info), comment, subProcCard);
        }
        doAfterAction();
        managerChain.doManagerAfter();
    }

    protected String getOutcome(Card card, AssignmentInfo info) {
        // The outcome is the text after the last dot, so "Approval.ok" gives "ok"; with no dot,
        // lastIndexOf returns -1 and the whole name is used.
        return actionName.substring(actionName.lastIndexOf(".") + 1);
    }

    private void removeSubProcCard(Card card) {
        if (card != null) {
            wfService.removeSubProcCard(card);
        }
    }

    protected void doAfterAction() {
        List<Card> cards = new ArrayList<>();
        Metadata metadata = AppBeans.get("cuba_Metadata");
        for (Map.Entry<Card, AssignmentInfo> entry : cardAssignmentInfoMap.entrySet()) {
            // Notifications are removed for the current or substituted user, and the cards are
            // collected for the folder reload below.
            wfService.deleteNotifications(entry.getKey(), userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            cards.add(entry.getKey());
        }
        collectionDatasource.refresh();
        MetaClass metaClass = collectionDatasource.getMetaClass();
        // getOriginalClass maps an extended entity to its base class, or returns null when it is
        // not extended; either way the deadline check also matches subclasses that replace
        // CardDeadlineInfo.
        Class originalClass = metadata.getExtendedEntities().getOriginalClass(metaClass);
        Class ownClass = originalClass != null ? originalClass : metaClass.getJavaClass();
        if (CardDeadlineInfo.class.equals(ownClass)) {
            DocflowApp.getInstance().getMainWindow().reloadAppFolders(cards);
            DocflowApp.getInstance().getMainWindow().reloadCalendarEvents();
            DocflowApp.getInstance().getMainWindow().refreshNotifications();

            // Go to the previous page if the current one became empty
            ThesisAppMainWindow mainWindow = DocflowApp.getInstance().getMainWindow();
            ThesisWebRowsCount rowsCount = mainWindow.getCardDeadlineComponentRowsCount();
            // Steps back only when a page after the first was shown (firstResult > 0) and the
            // refresh left it empty.
            if (rowsCount != null && ((CollectionDatasource.SupportsPaging) collectionDatasource).getFirstResult() > 0
                    && collectionDatasource.size() == 0) {
                rowsCount.selectPreviousPage();
            }
        }
    }

    protected Card reloadCardForAccessData() {
        // Loads by the card's own meta class with the "edit" view, which createManagerChain puts
        // into the access data.
        LoadContext<Card> loadContext = new LoadContext(card.getMetaClass());
        loadContext.setId(card.getId());
        loadContext.setView("edit");
        return dataService.load(loadContext);
    }
}

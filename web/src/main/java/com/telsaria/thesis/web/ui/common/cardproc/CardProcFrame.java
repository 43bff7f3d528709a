package com.telsaria.thesis.web.ui.common.cardproc;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.ComponentsHelper;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.gui.app.base.CardRolesFrame;
import com.telsaria.thesis.gui.processaction.DefaultCardAccessData;
import com.telsaria.workflow.gui.base.action.CardContext;
import com.telsaria.workflow.gui.base.action.FormManagerChain;
import com.telsaria.workflow.gui.base.action.ProcessAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

/**
 * The card's processes: the list of the card's processes (cardProcDs), a lookup that adds another
 * process of the card's type, a remove button, a start button and the roles frame of the selected process; a
 * process is started from here through the start forms of its chain.
 */
public class CardProcFrame extends AbstractFrame {

    @Inject
    protected CollectionDatasource<CardProc, UUID> cardProcDs;
    @Inject
    protected CollectionDatasource<CardRole, UUID> cardRolesDs;
    @Inject
    protected CollectionDatasource<Proc, UUID> procDs;
    @Inject
    protected Table<CardProc> cardProcTable;
    @Inject
    protected LookupField<Proc> createProcLookup;
    @Inject
    protected Button removeProc;
    @Inject
    protected Component buttonsPanel;
    @Inject
    protected Button startProc;

    protected CardRolesFrame cardRolesFrame;
    protected Card card;
    protected boolean editable = true;
    protected List<String> disabledProcesses = Collections.emptyList();

    /** What the card and its process looked like before a start, to put back if the start is cancelled. */
    public static class CardStateBeforeProcessStart {
        protected Proc proc;
        protected String state;
        protected Boolean cardProcActive;
        protected String cardProcState;
        protected Integer startCount;

        public CardStateBeforeProcessStart(Card card, CardProc cp) {
            proc = card.getProc();
            state = card.getState();
            cardProcActive = cp.getActive();
            cardProcState = cp.getState();
            startCount = cp.getStartCount();
        }
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        cardRolesFrame = (CardRolesFrame) getComponent("cardRolesFrame");
        cardProcDs.addItemChangeListener(e -> {
            if (cardRolesFrame != null) {
                cardRolesFrame.setCardProc(e.getItem());
            }
            removeProc.setEnabled(isRemoveProcessEnabled(e.getItem()));
            startProc.setEnabled(isStartProcessEnabled(e.getItem()));
        });
        createProcLookup.addValueChangeListener(e -> {
            if (e.getValue() != null) {
                addProc(e.getValue());
                createProcLookup.setValue(null);
            }
        });
        removeProc.setAction(new com.telsaria.cuba.gui.components.AbstractAction("removeProc") {
            @Override
            public void actionPerform(Component component) {
                CardProc cp = cardProcDs.getItem();
                if (cp != null && isRemoveProcessEnabled(cp)) {
                    cardProcDs.removeItem(cp);
                    fillCreateProcLookup();
                }
            }
        });
        startProc.setAction(new com.telsaria.cuba.gui.components.AbstractAction("startProc") {
            @Override
            public void actionPerform(Component component) {
                CardProc cp = cardProcDs.getItem();
                if (cp == null || !isStartProcessEnabled(cp))
                    return;
                // the editor saves the card with its processes and roles first; the start works on the saved card
                Window window = ComponentsHelper.getWindow(getFrame());
                if (window instanceof Window.Editor) {
                    if (!((Window.Editor) window).commit())
                        return;
                    card = (Card) ((Window.Editor) window).getItem();
                    // the roles as stored, which the roles frame goes on with
                    cardRolesDs.refresh();
                }
                for (CardProc saved : card.getProcs())
                    if (saved.getProc().equals(cp.getProc()))
                        cp = saved;
                startProcess(cp);
            }
        });
    }

    /** A process is started while none runs on the card, when the card's access data lets its processes start. */
    protected boolean isStartProcessEnabled(@Nullable CardProc cardProc) {
        DefaultCardAccessData accessData = getAccessData();
        return editable && isEnabled() && cardProc != null && card != null && card.getJbpmProcessId() == null
                && !BooleanUtils.isTrue(cardProc.getActive())
                && (accessData == null || accessData.getStartCardProcessEnabled());
    }

    /** The editor's access data of the card, if it has any. */
    @Nullable
    protected DefaultCardAccessData getAccessData() {
        Object accessData = getContext() == null ? null : getContext().getParamValue("accessData");
        return accessData instanceof DefaultCardAccessData ? (DefaultCardAccessData) accessData : null;
    }

    public void setCard(Card card) {
        this.card = card;
        procDs.refresh(getProcDsRefreshParams());
        fillCreateProcLookup();
        if (cardRolesFrame != null) {
            cardRolesFrame.setCard(card);
        }
    }

    public Card getCard() {
        return card;
    }

    /** Parameters of the query of the processes the card may take. */
    protected Map<String, Object> getProcDsRefreshParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("cardType", "%," + card.getMetaClass().getName() + ",%");
        return params;
    }

    protected void fillCreateProcLookup() {
        Map<String, Object> options = new LinkedHashMap<>();
        for (Proc proc : procDs.getItems()) {
            if (needAddProcToCreateProcLookup(proc)) {
                options.put(proc.getName(), proc);
            }
        }
        createProcLookup.setOptionsMap(options);
    }

    /** A process is offered when it is not disabled for the card and the card does not have it yet. */
    protected boolean needAddProcToCreateProcLookup(Proc proc) {
        if (disabledProcesses.contains(proc.getCode())) {
            return false;
        }
        for (CardProc cp : cardProcDs.getItems()) {
            if (proc.equals(cp.getProc())) {
                return false;
            }
        }
        return true;
    }

    protected void addProc(Proc proc) {
        CardProc cp = AppBeans.<Metadata>get(Metadata.NAME).create(CardProc.class);
        cp.setCard(card);
        cp.setProc(proc);
        cp.setActive(false);
        cp.setSortOrder(cardProcDs.size() + 1);
        cardProcDs.addItem(cp);
        cardProcDs.setItem(cp);
        fillCreateProcLookup();
        if (cardRolesFrame != null) {
            cardRolesFrame.initDefaultActors(proc);
        }
    }

    /** A process can be removed while the frame is editable, the process is not running and the access data allows it. */
    protected boolean isRemoveProcessEnabled(@Nullable CardProc cardProc) {
        DefaultCardAccessData accessData = getAccessData();
        return editable && cardProc != null && !BooleanUtils.isTrue(cardProc.getActive())
                && (accessData == null || accessData.getRemoveCardProcessEnabled());
    }

    /** Starts the card's process: its start forms first, then {@link CardProcFrameHandler} commits and starts it. */
    public void startProcess(CardProc cp) {
        // the roles given since the editor saved the card (a meeting's participants as its endorsers) are saved first,
        // so the start form shows them
        Window window = ComponentsHelper.getWindow(getFrame());
        if (window instanceof Window.Editor && window.getDsContext().isModified()) {
            if (!((Window.Editor) window).commit())
                return;
            refreshCard();
            for (CardProc saved : card.getProcs())
                if (saved.getProc().equals(cp.getProc()))
                    cp = saved;
        }
        CardStateBeforeProcessStart stateBefore = new CardStateBeforeProcessStart(card, cp);
        Proc proc = cp.getProc();
        card.setProc(proc);
        FormManagerChain managerChain = FormManagerChain.getManagerChain(card, ProcessAction.START_PROCESS_ACTION);
        managerChain.setCard(card);
        // the start forms read the editor's access data of the card (e.g. the registration start form's office data)
        if (getAccessData() != null) {
            managerChain.getCommonParams().put("accessData", getAccessData());
        }
        Map<String, Object> formManagerParams = new HashMap<>();
        formManagerParams.put("subProcCard", new CardContext());
        managerChain.setHandler(new CardProcFrameHandler(card, proc, this, formManagerParams, managerChain, cp, stateBefore));
        managerChain.doManagerBefore("", formManagerParams);
    }

    /** Puts back the card and its process as they were before the start. */
    public void rollbackStartProcess(CardProc cp, CardStateBeforeProcessStart stateBefore) {
        card.setProc(stateBefore.proc);
        card.setState(stateBefore.state);
        cp.setActive(stateBefore.cardProcActive);
        cp.setState(stateBefore.cardProcState);
        cp.setStartCount(stateBefore.startCount);
    }

    /** Reloads the card with the editor's view. */
    public void refreshCard() {
        card = (Card) getDsContext().getDataSupplier().reload((Entity) card, "edit");
    }

    public void setDisabledProcesses(List<String> disabledProcesses) {
        this.disabledProcesses = disabledProcesses == null ? Collections.emptyList() : new ArrayList<>(disabledProcesses);
    }

    /** Follows the frame's enabled state and the card's access data: who may add, remove and start its processes. */
    public void applyAccessData() {
        DefaultCardAccessData accessData = getAccessData();
        createProcLookup.setEditable(editable && isEnabled() && (accessData == null || accessData.getAddCardProcessEnabled(card)));
        removeProc.setEnabled(isEnabled() && isRemoveProcessEnabled(cardProcDs.getItem()));
        startProc.setEnabled(isStartProcessEnabled(cardProcDs.getItem()));
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        createProcLookup.setVisible(editable);
        removeProc.setEnabled(isRemoveProcessEnabled(cardProcDs.getItem()));
        if (cardRolesFrame != null) {
            cardRolesFrame.setEditable(editable);
        }
    }

    public boolean isEditable() {
        return editable;
    }

    public com.telsaria.cuba.gui.components.ComponentContainer getButtonPanel() {
        return (com.telsaria.cuba.gui.components.ComponentContainer) buttonsPanel;
    }

    public Table<CardProc> getCardProcTable() {
        return cardProcTable;
    }
}

/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.base.action;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.form.FormManagerChainBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The form steps of one process action of a card: the before-steps run in turn (each one continues
 * the chain), then the handler's onSuccess is called; the after-steps run once the transition is done.
 */
public class FormManagerChain {

    public interface Handler {
        void onSuccess(String comment);

        void onFail();
    }

    protected Card card;
    protected UUID assignmentId;
    protected String activity;
    protected String transition;
    protected Handler handler;
    protected final Map<String, Object> commonParams = new HashMap<>();
    protected final List<FormManager> managersBefore = new ArrayList<>();
    protected final List<FormManager> managersAfter = new ArrayList<>();
    protected int position;

    public FormManagerChain() {
    }

    public FormManagerChain(String activity, String transition) {
        this.activity = activity;
        this.transition = transition;
    }

    /** The chain of the action ("activity.transition", or a bare action name) of the card's process. */
    public static FormManagerChain getManagerChain(Card card, String actionName) {
        FormManagerChainBuilder builder = AppBeans.get(FormManagerChainBuilder.NAME);
        return builder.build(card, actionName);
    }

    public void addManager(FormManager manager) {
        if (manager.isBefore()) {
            managersBefore.add(manager);
        }
        if (manager.isAfter()) {
            managersAfter.add(manager);
        }
    }

    public Card getCard() {
        return card;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    public void setAssignmentId(UUID assignmentId) {
        this.assignmentId = assignmentId;
    }

    public String getActivity() {
        return activity;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Map<String, Object> getCommonParams() {
        return commonParams;
    }

    /** Starts the before-steps from the first one. */
    public void doManagerBefore(String comment) {
        doManagerBefore(comment, new HashMap<>());
    }

    /** Runs the next before-step, or, when all have run, hands the comment to the handler. */
    public void doManagerBefore(String comment, Map<String, Object> params) {
        if (position < managersBefore.size()) {
            FormManager manager = managersBefore.get(position++);
            Map<String, Object> all = new HashMap<>(commonParams);
            if (params != null) {
                all.putAll(params);
            }
            manager.doBefore(comment, all);
        } else {
            position = 0;
            if (handler != null) {
                handler.onSuccess(comment);
            }
        }
    }

    public void doManagerAfter() {
        doManagerAfter(new HashMap<>());
    }

    public void doManagerAfter(Map<String, Object> params) {
        Map<String, Object> all = new HashMap<>(commonParams);
        if (params != null) {
            all.putAll(params);
        }
        for (FormManager manager : managersAfter) {
            manager.doAfter(all);
        }
    }

    /** Stops the chain: a step was cancelled. */
    public void fail() {
        position = 0;
        if (handler != null) {
            handler.onFail();
        }
    }
}

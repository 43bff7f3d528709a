/*
 * Wraps another CardAccessData and forwards each call to it, except the save, save-and-close and
 * start-process flags, which always return false. A card shown through it can therefore not be
 * saved or have a process started, while actions, assignments, reassignment and process cancelling
 * behave as the delegate says. The delegate can be swapped at any time, and later calls go to the
 * new one.
 */
package com.telsaria.thesis.web.ui.preview;

import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.gui.processaction.CardAccessData;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.List;

public class PreviewCardAccessData<T extends Card> implements CardAccessData<T> {
    /**
     * Not null-checked in the constructor or setter. Every forwarding method dereferences it.
     */
    private CardAccessData<T> delegate;

    public PreviewCardAccessData(CardAccessData<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public List<AssignmentInfo> getAssignmentInfos() {
        return delegate.getAssignmentInfos();
    }

    @Override
    public void setItem(T item) {
        delegate.setItem(item);
    }

    /**
     * Returns false whatever the delegate reports, unlike the forwarded members.
     */
    @Override
    public boolean getSaveAndCloseEnabled() {
        return false;
    }

    @Override
    public boolean getSaveEnabled() {
        return false;
    }

    @Override
    public AssignmentInfo getAssignmentInfo() {
        return delegate.getAssignmentInfo();
    }

    @Override
    public ReassignInfo getReassignInfo() {
        return delegate.getReassignInfo();
    }

    @Override
    public boolean getStartProcessEnabled() {
        return false;
    }

    @Override
    public List<String> getVisibleActions(T card) {
        return delegate.getVisibleActions(card);
    }

    @Override
    public List<String> getEnabledActions(T card) {
        return delegate.getEnabledActions(card);
    }

    /**
     * Cancelling stays as the delegate decides, unlike the three start and save flags.
     */
    @Override
    public boolean getCancelProcessEnabled() {
        return delegate.getCancelProcessEnabled();
    }

    @Override
    public boolean isReassignButtonVisibleForCurrentUser(ReassignInfo reassignInfo) {
        return delegate.isReassignButtonVisibleForCurrentUser(reassignInfo);
    }

    @Override
    public ReassignmentStrategy getReassignmentStrategy() {
        return delegate.getReassignmentStrategy();
    }

    @Override
    public CardAccessManager<T> getAccessManager() {
        return delegate.getAccessManager();
    }

    public CardAccessData<T> getDelegate() {
        return delegate;
    }

    /**
     * Calls made after this go to the new delegate. An item set earlier through setItem is not
     * passed on to it.
     */
    public void setDelegate(CardAccessData<T> delegate) {
        this.delegate = delegate;
    }
}

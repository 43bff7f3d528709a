package com.telsaria.thesis.gui.processaction;

import com.telsaria.thesis.gui.app.reassignment.ReassignmentStrategy;
import com.telsaria.thesis.shared.workflow.permission.CardAccessManager;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;
import com.telsaria.workflow.core.global.ReassignInfo;

import java.util.List;

/**
 * Interface is implemented by the data that need for Card views like DisabledProperties and EnabledActions
 *
 * <p/>
 *
 * Each card that need CardAccessManager should have CardAccessData.
 * Example of implementing this interface
 * @see com.telsaria.thesis.gui.processaction.DefaultCardAccessData
 *
 * <p/>
 *
 * For registering CardAccessData for some Card class should be call method {@link CardAccessDataProvider#registerClass}
 *
 * @param <T> Card class
 */
@SuppressWarnings("UnusedDeclaration")
public interface CardAccessData<T extends Card> {

    /**
     * Gets List of active assignment. Could be Empty
     * @return list of active assignment
     */
    List<AssignmentInfo> getAssignmentInfos();

    /**
     * Gets actual
     * @see com.telsaria.thesis.shared.workflow.permission.CardAccessManager
     * @return return {@link com.telsaria.thesis.shared.workflow.permission.CardAccessManager} for {@link #setItem} card
     */
    CardAccessManager<T> getAccessManager();

    /**
     * Called to setUp data for new card. When called you should init necessary data so other get... methods becomes available.
     * @param item the card to be edited in the editor
     */
    void setItem(T item);

    /**
     * Whether the editor may save and close the card.
     */
    boolean getSaveAndCloseEnabled();

    boolean getSaveEnabled();

    /**
     * Assignment info used for the card's additional process actions.
     */
    AssignmentInfo getAssignmentInfo();

    /**
     * Reassignment details for the current card, or null when no reassignment applies.
     */
    ReassignInfo getReassignInfo();

    boolean getStartProcessEnabled();

    /**
     * Names of the process actions shown for the given card.
     */
    List<String> getVisibleActions(T card);

    /**
     * Names of the process actions that can be run; a subset of, or equal to, the visible ones.
     */
    List<String> getEnabledActions(T card);

    boolean getCancelProcessEnabled();

    /**
     * Decides whether the current user sees the reassign button for the given reassignment
     * details.
     */
    boolean isReassignButtonVisibleForCurrentUser(ReassignInfo reassignInfo);

    /**
     * Strategy used for reassignment; may be null when none is available.
     */
    ReassignmentStrategy getReassignmentStrategy();
}

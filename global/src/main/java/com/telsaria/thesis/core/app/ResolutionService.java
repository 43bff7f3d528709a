/*
 * Declares resolution operations on workflow cards: clearing a card's created-card info, finishing
 * a child resolution (optionally for a given class), and creating a waiting-complete record that
 * links parent and child cards and assignments.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

public interface ResolutionService {
    String NAME = "thesis_ResolutionService";

    void clearResolutionCreatedCardInfo(Card card);

    void finishResolution(Card childResolution);

    void finishResolution(Card childResolution, Class resolutionClass);

    ResolutionWaitingComplete createResolutionWaitingComplete(Card parentCard, Assignment parentAssignment, Assignment childAssignment, Card childCard);

}

/*
 * Exposes resolution handling on cards as a service and forwards every call to ResolutionWorker.
 * The three methods that finish or clear resolutions are marked @Transactional, so the worker's
 * changes run in a Spring-managed transaction. createResolutionWaitingComplete is not marked and
 * simply returns the worker's result. The worker's reassignResolutionCreatedCardInfo has no
 * counterpart here.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("thesis_ResolutionService")
public class ResolutionServiceBean implements ResolutionService {
    @Inject
    protected ResolutionWorker resolutionWorker;

    @Override
    @Transactional
    public void clearResolutionCreatedCardInfo(Card card) {
        resolutionWorker.clearResolutionCreatedCardInfo(card);
    }

    @Override
    @Transactional
    public void finishResolution(Card card) {
        resolutionWorker.finishResolution(card);
    }

    @Override
    @Transactional
    public void finishResolution(Card card, Class createdCardClass) {
        resolutionWorker.finishResolution(card, createdCardClass);
    }

    @Override
    public ResolutionWaitingComplete createResolutionWaitingComplete(Card card, Assignment activeAssignment,
                                                                     Assignment assignment, Card subCard) {
        return resolutionWorker.createResolutionWaitingComplete(card, activeAssignment, assignment, subCard);
    }
}

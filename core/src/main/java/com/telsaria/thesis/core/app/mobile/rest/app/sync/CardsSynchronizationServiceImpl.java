/*
 * Exposes card synchronization with mobile clients as a named Spring service and hands each
 * request unchanged to the injected manager. It holds no state and adds no logic of its own.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.sync;

import com.telsaria.thesis.core.app.mobile.rest.CardsSynchronizationService;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncResponse;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_cardsSynchronizationService")
public class CardsSynchronizationServiceImpl implements CardsSynchronizationService {
    @Inject
    protected CardsSynchronizationManager cardsSynchronizationManager;
    @Override
    public CardsSyncResponse synchronizeCardsWithMobileClient(CardsSyncRequest request) {
        // The manager's response is returned as is.
        return cardsSynchronizationManager.synchronizeCardsWithMobileClient(request);
    }
}

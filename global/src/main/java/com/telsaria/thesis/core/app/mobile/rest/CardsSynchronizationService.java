/*
 * Declares one call that takes a mobile client's card sync request and returns a sync response.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncRequest;
import com.telsaria.thesis.core.app.mobile.rest.dto.sync.CardsSyncResponse;

public interface CardsSynchronizationService {

    String NAME = "thesis_cardsSynchronizationService";

    CardsSyncResponse synchronizeCardsWithMobileClient(CardsSyncRequest syncRequest);
}

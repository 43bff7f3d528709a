/*
 * Declares handling of one card property change event, returning a handling result for that event.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;

public interface MobileClientCardEventService {

    String NAME = "thesis_mobileClientCardEventService";

    CardChangeEventHandlingResult handlePropertyChangeEvent(CardPropertyChangeEvent event);
}

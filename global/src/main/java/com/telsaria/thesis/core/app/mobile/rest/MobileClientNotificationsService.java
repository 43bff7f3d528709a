/*
 * Declares paged loading of a user's CardInfo entries bounded by a maximum create date, and
 * removal of one by string id reported as an HTTP status.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.workflow.core.entity.CardInfo;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.http.HttpStatus;

public interface MobileClientNotificationsService {

    String NAME = "thesis_mobileClientNotificationsService";

    List<CardInfo> loadCardInfos(UUID userId, int firstResult, int maxResults, Date maxCreateDate);

    HttpStatus removeCardInfo(String cardInfoStringId);
}

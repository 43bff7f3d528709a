/*
 * Declares the card operations used by the mobile REST layer: loading cards and payloads by id,
 * sign data, creating cards, initial state, the important flag, search support, default roles and
 * per-type mobile metadata. Card creation and sign data loading declare checked exceptions that
 * callers must handle.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.fts.global.SearchResultEntry;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSearchResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardSignDataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardsLoadResponse;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardCreationException;
import com.telsaria.thesis.core.app.mobile.rest.exception.CardSignDataException;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

public interface MobileClientCardsService {

    String NAME = "thesis_mobileClientCardsService";

    Card loadCard(UUID cardUuid);

    CardPayload loadCardPayload(UUID cardUuid);

    /**
     * Takes a list of ids and answers with one response object rather than a list of payloads.
     */
    CardsLoadResponse loadCardPayloads(List<UUID> cardUuids);

    /**
     * procRoleCode may be null; failures surface as CardSignDataException.
     */
    CardSignDataPayload loadCardSignDataPayload(UUID cardUuid, @Nullable String procRoleCode) throws CardSignDataException;

    /**
     * The parent card id may be null; client values arrive keyed by string.
     */
    CardPayload createCard(CardMobileClientMetadata cardMobileClientMetadata, @Nullable UUID parentCardUuid, UUID cardRoleUuid, Map<String, Object> cardClientValues) throws CardCreationException;

    /**
     * Same as the other createCard, but also takes a process role id and a transition id.
     */
    CardPayload createCard(CardMobileClientMetadata cardMobileClientMetadata, @Nullable UUID parentCardUuid, UUID cardRoleUuid, Map<String, Object> cardClientValues, UUID procRoleUuid, UUID transitionUuid) throws CardCreationException;

    CardPayload getCardInitialState(UUID procRoleUuid, UUID cardUuid);

    boolean setImportant(UUID cardId, boolean important);

    List<CardPayload> loadImportantCards();

    List<String> getCardEntitiesForSearch();

    List<CardSearchResult> createCardSearchResults(Collection<SearchResultEntry> searchResultEntries);

    List<CardRole> loadDefaultCardRoles(UUID procDefinitionUuid, UUID cardKindUuid);

    CardMobileClientMetadata loadCardMobileClientMetadata(UUID cardTypeUuid);
}

/*
 * Declares what mobile client metadata offers. It covers which card types, card kinds, references
 * and card properties may be unloaded, and the listing methods take a last change date. It also
 * covers turning card property lists into JSON and loading the stored per-entity mobile metadata.
 * Only signatures are given, so callers depend on whichever implementation is injected.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.metadata;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface MobileClientMetadataManager {

    /**
     * Name for looking the implementation up as a bean; code that refers to it by name depends on
     * this exact string.
     */
    String NAME = "ts_mobileClientMetadataManager";

    List<CardMetadataPayload> getAvailableCardTypes(Date lastChangeDate);

    List<CardProperty> parsePropertiesAndCalculatePropertyAttributes(CardMobileClientMetadata mobileClientMetadata);

    String convertCardPropertiesToJson(List<CardProperty> cardPropertyList);

    List<CardKindPayload> getCardKinds(Date lastChangeDate);

    boolean isCardAvailableToUnload(Card card);

    boolean isCardMetadataAvailableToUnload(MetaClass metaClass);

    UUID getCardMobileClientMetadataId(MetaClass modelMetaClass);

    /**
     * The list form and the map form of the same lookup both take a card type string, which the
     * service passes as an entity name.
     */
    List<CardProperty> getCardPropertiesAvailableToUnload(String cardType);

    Map<String, CardProperty> getCardPropertiesMapAvailableToUnload(String cardType);

    List<ReferenceMobileClientMetadata> getReferences();

    boolean isReferenceMetadataAvailableToUnload(MetaClass metaClass);

    List<CardProperty> getCardKindProperties(FieldInfoContainer cardTypeMetaClass, String cardKind);

    List<CardMobileClientMetadata> loadAllCardMobileClientMetadata();

    CardMobileClientMetadata loadCardMobileClientMetadataByEntityName(String cardType);

    List<String> getAvailableToCreateTypesForCurrentUser();
}

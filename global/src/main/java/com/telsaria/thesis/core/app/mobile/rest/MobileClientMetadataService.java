/*
 * Declares the card type, card kind, reference and property metadata offered to mobile clients,
 * with lastModified dates passed to the type and kind lists, JSON conversion of property lists,
 * and a reset of mobile client settings.
 */
package com.telsaria.thesis.core.app.mobile.rest;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardKindPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardMetadataPayload;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.entity.mobile.ReferenceMobileClientMetadata;

import java.util.Date;
import java.util.List;

public interface MobileClientMetadataService {

    String NAME = "thesis_mobileClientMetadataService";

    boolean isCardMetadataAvailableToUnload(MetaClass metaClass);

    List<CardMetadataPayload> getAvailableCardTypes(Date lastModified);

    List<CardKindPayload> getCardKinds(Date lastModified);

    List<ReferenceMobileClientMetadata> getReferences();

    /**
     * Takes the card kind by name rather than by id.
     */
    List<CardProperty> getCardPropertiesAvailableToUnload(String cardKindName);

    String convertCardPropertiesToJson(List<CardProperty> cardProperties);

    void resetMobileClientSettings();
}

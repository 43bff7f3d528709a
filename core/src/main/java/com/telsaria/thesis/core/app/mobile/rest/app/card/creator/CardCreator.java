package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.telsaria.thesis.core.entity.FieldInfoContainer;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Creates and updates cards from property maps
 *
 */
public interface CardCreator<T extends Card> {

    /**
     * Is the card creator applicable to the provided metadata
     *
     * @param cardMobileClientMetadata CardMobileClientMetadata
     * @return true if the card creator is applicable to the provided metadata
     */
    boolean isApplicableTo(CardMobileClientMetadata cardMobileClientMetadata);

    /**
     * Is create permitted to current user for the entity described by CardMobileClientMetadata
     *
     * @param cardMobileClientMetadata CardMobileClientMetadata
     * @return true if creation is permitted
     */
    boolean isCreatePermittedForCurrentUser(CardMobileClientMetadata cardMobileClientMetadata);
    /**
     * Is create permitted for the entity described by CardMobileClientMetadata
     *
     * @param cardMobileClientMetadata CardMobileClientMetadata
     * @return true if creation is permitted
     */
    boolean isCreatePermitted(CardMobileClientMetadata cardMobileClientMetadata);

    /**
     * Is create permitted for the entity described by CardMobileClientMetadata
     *
     * @param cardMobileClientMetadata CardMobileClientMetadata
     * @return true if creation is permitted
     */
    boolean isCreatePermitted(CardMobileClientMetadata cardMobileClientMetadata, FieldInfoContainer fieldInfoContainer);

    /**
     * card factory
     * @param kindId card kind id
     * @return T extends Card instance + initialized fields
     */
    T createCard(CardMobileClientMetadata cardMobileClientMetadata, @Nullable UUID cardId, UUID kindId, Map<String, Object> properties);

    /**
     * Applies the property map to an existing card and validates it; returns the merged card.
     */
    T updateCard(T card, Map<String, Object> properties);

    /**
     * Sets fields of a new card before client properties are applied; kindId may be used by
     * implementations to pick a kind.
     */
    void initializeNewCard(T card, UUID kindId);

}

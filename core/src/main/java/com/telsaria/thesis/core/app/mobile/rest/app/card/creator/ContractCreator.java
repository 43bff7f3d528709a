/*
 * Card creator for contracts. It sets a default currency on new contracts and adds a validation
 * error when the liability period ends before it starts. Everything else is inherited from the
 * document creator.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.properties.EntityUpdateResult;
import com.telsaria.thesis.core.app.mobile.rest.app.card.creator.validation.ValidationResult;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;

import java.util.Date;
import java.util.UUID;

import javax.annotation.ManagedBean;

@ManagedBean(ContractCreator.NAME)
public class ContractCreator<T extends Contract> extends DefaultDocCreator<T> {

    public static final String NAME = "thesis_contractCreator";

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata cardMobileClientMetadata) {
        // Matches the contract entity name as resolved by ExtendedEntitiesUtils, so an extended
        // contract class is matched by its own name.
        return ExtendedEntitiesUtils.getCurrentOrOriginal(Contract.class).getName().equals(cardMobileClientMetadata.getEntityName());
    }

    @Override
    public void initializeNewCard(T contract, UUID kindId) {
        super.initializeNewCard(contract, kindId);
        // The currency comes from DefaultEntityConfig. Because initialization runs before client
        // properties are applied, a currency sent by the client overrides it.
        contract.setCurrency(configuration.getConfig(DefaultEntityConfig.class).getCurrencyDefault());
    }

    @Override
    protected ValidationResult validateCard(T contract, EntityUpdateResult entityUpdateResult) {
        ValidationResult result = super.validateCard(contract, entityUpdateResult);
        Date liabilityStart = contract.getLiabilityStart();
        Date liabilityEnd = contract.getLiabilityEnd();
        // The check runs only when both dates are set. Equal dates pass because before is strict,
        // and the error is attached to both fields.
        if (liabilityStart != null && liabilityEnd != null && liabilityEnd.before(liabilityStart)) {
            result.addError(messages.getMessage(ContractCreator.class, "Contract.liabilityDatesValidationError"), "liabilityStart", "liabilityEnd");
        }
        return result;
    }
}

/*
 * Reacts on the server to contract card edits: a change of amount, VAT rate or the VAT inclusive
 * flag recomputes the VAT amount, and a change of contractor sends back the contact person
 * property. Only properties present in the entity's map of properties available to unload take
 * part. Each returned property gets the card view and is appended to the result's property values.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.event.handler;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.datatypes.Datatype;
import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.thesis.core.app.mobile.rest.dto.CardProperty;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardChangeEventHandlingResult;
import com.telsaria.thesis.core.app.mobile.rest.dto.event.CardPropertyChangeEvent;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.CardPropertyValue;
import com.telsaria.thesis.core.app.mobile.rest.dto.value.FormattedNumberPropertyValue;
import com.telsaria.thesis.core.entity.Contract;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;

@ManagedBean(ContractChangeEventHandler.NAME)
public class ContractChangeEventHandler extends AbstractCardChangeEventHandler {

    public static final String NAME = "thesis_contractChangeEventHandler";

    public static final String AMOUNT_PROPERTY = "amount";
    public static final String VAT_RATE_PROPERTY = "vatRate";
    public static final String VAT_INCLUSIVE_PROPERTY = "vatInclusive";
    public static final String CONTRACTOR_PROPERTY = "contractor";

    public static final String CONTACT_PERSON = "contactPerson";

    public static final String VAT_AMOUNT_PROPERTY = "vatAmount";

    @Override
    protected Class<?> getEntityClass() {
        return Contract.class;
    }

    @Override
    protected List<String> getAffectedPropertyNames() {
        return Lists.newArrayList(AMOUNT_PROPERTY, VAT_RATE_PROPERTY, VAT_INCLUSIVE_PROPERTY, CONTRACTOR_PROPERTY);
    }

    @Override
    protected List<String> getOfflineDisabledPropertyNames() {
        return Lists.newArrayList();
    }

    @Override
    public void handle(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        // When reached through canHandle, the changed property is one of the four affected names,
        // so one of the two branches runs.
        if (Lists.newArrayList(VAT_RATE_PROPERTY, VAT_INCLUSIVE_PROPERTY, AMOUNT_PROPERTY)
                .contains(changeEvent.getChangedProperty())) {
            vatAmountChanged(changeEvent, result);
        } else if (CONTRACTOR_PROPERTY.equals(changeEvent.getChangedProperty())) {
            contractorChanged(changeEvent, result);
        }
    }

    protected void vatAmountChanged(CardPropertyChangeEvent cardChangeEvent, CardChangeEventHandlingResult result) {
        Map<String, Object> propertyValues = cardChangeEvent.getPropertyValues();
        Map<String, CardProperty> propertiesAvailableToUnloadMap = mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(cardChangeEvent.getEntityName());

        CardProperty vatAmountProperty = propertiesAvailableToUnloadMap.get(VAT_AMOUNT_PROPERTY);
        CardProperty vatRateProperty = propertiesAvailableToUnloadMap.get(VAT_RATE_PROPERTY);

        // Without both the VAT amount and the VAT rate properties on the card, there is nothing to
        // compute or return.
        if (vatAmountProperty != null && vatRateProperty != null) {
            String changedProperty = cardChangeEvent.getChangedProperty();
            Object newValue = cardChangeEvent.getNewValue();

            // The changed property's value comes from the event's new value and the others from
            // the client's current property values. The client must send a BigDecimal for amount
            // and rate and a Boolean for the flag, or the cast fails.
            BigDecimal vatRate = VAT_RATE_PROPERTY.equals(changedProperty) ? (BigDecimal) newValue : (BigDecimal) propertyValues.get(VAT_RATE_PROPERTY);
            BigDecimal amount = AMOUNT_PROPERTY.equals(changedProperty) ? (BigDecimal) newValue : (BigDecimal) propertyValues.get(AMOUNT_PROPERTY);
            Boolean vatInclusive = VAT_INCLUSIVE_PROPERTY.equals(changedProperty) ? (Boolean) newValue : (Boolean) propertyValues.get(VAT_INCLUSIVE_PROPERTY);

            // validate vatRate
            if (vatRate != null && vatRate.compareTo(BigDecimal.valueOf(100L)) > 0) {
                // A rate above 100 is clamped to 100, so 150 becomes 100. The clamped rate is sent
                // back for the client to show, and the VAT amount below is computed from it.
                vatRate = BigDecimal.valueOf(100L);

                vatRateProperty.setView(CardProperty.CARD_VIEW);
                vatRateProperty.setValue(createBigDecimalValue(vatRate));
                result.getPropertyValues().add(vatRateProperty);
            }

            // calculate vatAmount
            if (vatRate != null && amount != null) {
                // If inclusive, the result is amount * rate / (100 + rate); otherwise it is amount
                // * rate / 100, kept to 2 places and rounded half down. E.g. amount 1200 and rate
                // 20: inclusive gives 24000 / 120 = 200.00, exclusive gives 24000 / 100 = 240.00.
                // A null flag counts as exclusive.
                BigDecimal vatAmount = amount.multiply(vatRate).divide(BigDecimal.valueOf(100L).add(BooleanUtils.isTrue(vatInclusive) ? vatRate : BigDecimal.ZERO), 2, BigDecimal.ROUND_HALF_DOWN);

                vatAmountProperty.setValue(createBigDecimalValue(vatAmount));
                vatAmountProperty.setView(CardProperty.CARD_VIEW);
                result.getPropertyValues().add(vatAmountProperty);
            }
            // update vatAmount value
            if ((AMOUNT_PROPERTY.equals(changedProperty) && amount == null)
                    || (VAT_RATE_PROPERTY.equals(changedProperty) && vatRate == null)) {

                // Clearing the amount or the rate sends the VAT amount back with a null value.
                // Clearing only the inclusive flag instead recomputes the amount above as
                // exclusive.
                vatAmountProperty.setValue(null);
                vatAmountProperty.setView(CardProperty.CARD_VIEW);
                result.getPropertyValues().add(vatAmountProperty);
            }
        }
    }

    protected CardPropertyValue createBigDecimalValue(BigDecimal value) {
        // Formats the value with the registered BigDecimal datatype; if none is registered, the
        // property gets a null value.
        Datatype<BigDecimal> bigDecimalDatatype = Datatypes.get(BigDecimal.class);
        if (bigDecimalDatatype == null) {
            return null;
        }

        String formattedValue = bigDecimalDatatype.format(value);
        return new FormattedNumberPropertyValue(formattedValue);
    }

    protected void contractorChanged(CardPropertyChangeEvent changeEvent, CardChangeEventHandlingResult result) {
        Map<String, CardProperty> propertiesAvailableToUnloadMap = mobileClientMetadataManager.getCardPropertiesMapAvailableToUnload(changeEvent.getEntityName());

        // Only the contact person property is returned, with the card view and whatever value the
        // map's property already holds; no value is set here.
        CardProperty contactProperty = propertiesAvailableToUnloadMap.get(CONTACT_PERSON);
        if (contactProperty != null) {
            contactProperty.setView(CardProperty.CARD_VIEW);
            result.getPropertyValues().add(contactProperty);
        }
    }

}

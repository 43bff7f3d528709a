/*
 * Writes a CardInfo notification as one flat JSON object of id, timestamps, notification type,
 * card id and message. Ids and dates are formatted through the injected helper, and the
 * notification type is derived from the card info's activity name and numeric type.
 */
package com.telsaria.thesis.mobile.rest.json.adapters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.telsaria.thesis.mobile.rest.enums.NotificationType;
import com.telsaria.thesis.mobile.rest.json.adapters.helper.JsonAdapterHelper;
import com.telsaria.workflow.core.entity.CardInfo;

import java.io.IOException;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(CardInfoJsonAdapter.NAME)
public class CardInfoJsonAdapter implements JacksonSerializer<CardInfo> {

    public static final String NAME = "thesis_cardInfoJsonAdapter";

    @Inject
    protected JsonAdapterHelper jsonAdapterHelper;

    @Override
    public void serialize(CardInfo cardInfo, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        // The start and end of the object are kept here, so a subclass overriding writeFields only
        // adds fields inside the same object.
        gen.writeStartObject();
        writeFields(cardInfo, gen);
        gen.writeEndObject();
    }

    protected void writeFields(CardInfo cardInfo, JsonGenerator gen) throws IOException {
        gen.writeStringField("id", jsonAdapterHelper.formatId(cardInfo));
        gen.writeStringField("create_ts", jsonAdapterHelper.formatDate(cardInfo.getCreateTs()));
        gen.writeStringField("delete_ts", jsonAdapterHelper.formatDate(cardInfo.getDeleteTs()));
        // The client receives the NotificationType id, not the raw numeric type.
        gen.writeStringField("notification_type", getNotificationInfo(cardInfo).getId());
        gen.writeStringField("card_id", jsonAdapterHelper.formatId(cardInfo.getCard()));
        gen.writeStringField("message", cardInfo.getDescription());
    }

    @Override
    public Class<CardInfo> getType() {
        return CardInfo.class;
    }

    /**
     * Activity names are checked before the numeric type, so a "Comment" activity is COMMENT
     * whatever its type. Otherwise type 0 gives SIMPLE, 5 gives ACTION and 10 gives OVERDUE, and
     * any other value, for example 3, falls back to SIMPLE.
     */
    protected NotificationType getNotificationInfo(CardInfo cardInfo) {
        if ("Comment".equals(cardInfo.getActivity())) {
            return NotificationType.COMMENT;
        }

        if ("userSubstitutionNotification".equals(cardInfo.getActivity())) {
            return NotificationType.SUBSTITUTION;
        }

        switch (cardInfo.getType()) {
            case 0:
                return NotificationType.SIMPLE;
            case 5:
                return NotificationType.ACTION;
            case 10:
                return NotificationType.OVERDUE;
            default:
                return NotificationType.SIMPLE;
        }
    }
}

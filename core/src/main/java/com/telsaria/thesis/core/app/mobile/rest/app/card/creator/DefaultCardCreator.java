/*
 * Generic creator for Card entities. Its only step of its own runs after the card is created. If
 * the entity's metaclass has a number property, it asks the numeration worker for the next value
 * of a numerator and writes that value to the card inside a new transaction. The numerator is
 * found by a code built from the card's Java simple name.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.creator;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.NumerationWorker;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.mobile.CardMobileClientMetadata;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

/**
 * Провайдер создания карточек Card типа.
 */
@ManagedBean(DefaultCardCreator.NAME)
public class DefaultCardCreator<T extends Card> extends BaseCardCreator<T>{

    public static final String NAME = "thesis_defaultCardCreator";

    @Inject
    private NumerationWorker numerationWorker;

    @Override
    public boolean isApplicableTo(CardMobileClientMetadata metadata) {
        /* используется в случае, если не нашлось более специализированного подходящего провайдера */
        return false;
    }

    @Override
    protected void afterCreation(final T card){
        MetaClass metaClass = card.getMetaClass();
        // Cards whose metaclass has no number property get no number, and no transaction is
        // opened.
        if(metaClass.getProperty("number") != null){
            NewTx.run(new Transaction.Runnable() {
                @Override
                public void run(EntityManager em) {
                    card.setValue("number", getDefaultCardNumeratorNextNumber(card));
                }
            });
        }
    }

    protected String getDefaultCardNumeratorNextNumber(T card){
        // Example: a card class named Invoice looks up the numerator with code InvoiceNumerator.
        // The card itself is passed to the worker under the entity key.
        Numerator numerator = persistence.getEntityManager().createQuery(
                "select n from df$Numerator n where n.code=:code", Numerator.class)
                .setParameter("code", card.getClass().getSimpleName() + "Numerator").getFirstResult();
        Map<String, Object> params = Maps.newHashMap();
        params.put("entity", card);

        return numerationWorker.getNextNumber(numerator, params);
    }
}

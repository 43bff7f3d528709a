/*
 * Chooses the access manager for a card by its runtime class. It asks AppBeans for a new prototype
 * bean, passing the card and params to that bean's constructor. The instanceof checks run from
 * specific entity types down to Doc and finally any Card, so their order decides which bean a card
 * gets wherever one type extends another.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.PackageDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TaskPattern;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;

import javax.annotation.ManagedBean;

@ManagedBean(CardAccessManagerFactory.NAME)
public class CardAccessManagerFactory {
    public static final String NAME = "ts_cardAccessManagerFactory";

    /**
     * The result is cast unchecked to the caller's T, so the caller must choose a T that fits the
     * card's class. params must be non-null, because the base manager constructor reads from it at
     * once. Example: a card that is an AccountDoc but none of the earlier types gets
     * ts_accountDocAccessManager.
     */
    public <T extends Card> CardAccessManager<T> getCardAccessManager(Card card, Map<String, Object> params) {
        if (card instanceof Task) {
            return (CardAccessManager<T>) AppBeans.getPrototype("thesis_taskAccessManager", card, params);

        } else if (card instanceof TaskPattern) {
            return (CardAccessManager<T>) AppBeans.getPrototype("thesis_taskPatternAccessManager", card, params);

        } else if (card instanceof MeetingDoc) {
            return (CardAccessManager<T>) AppBeans.getPrototype("thesis_meetingDocAccessManager", card, params);

        } else if (card instanceof SimpleDoc || card instanceof Contract) {
            return (CardAccessManager<T>) AppBeans.getPrototype("thesis_docAccessManager", card, params);

        } else if (card instanceof AccountDoc) {
            return (CardAccessManager<T>) AppBeans.getPrototype(AccountDocAccessManager.NAME, card, params);

        } else if (card instanceof PackageDoc) {
            return (CardAccessManager<T>) AppBeans.getPrototype("ts_packageDocAccessManager", card, params);

        } else if (card instanceof Doc) {
            // Any other Doc subtype not matched above falls back to the generic document manager.
            return (CardAccessManager<T>) AppBeans.getPrototype(DefaultDocAccessManager.NAME, card, params);

        } else {
            // Cards that are not documents get the base card manager.
            return (CardAccessManager<T>) AppBeans.getPrototype(DefaultCardAccessManager.NAME, card, params);
        }
    }

}

/*
 * Picks the process-actions bean for a card by testing its runtime type and fetching the matching
 * named bean from AppBeans. The unchecked cast assumes that each bean registered under these names
 * accepts that card type.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.core.entity.Contract;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import javax.annotation.ManagedBean;

@ManagedBean(CardProcessActionsManagerFactory.NAME)
public class CardProcessActionsManagerFactory {

    public static final String NAME = "ts_cardProcessActionsManagerFactory";

    @SuppressWarnings("unchecked")
    public <T extends Card> CardProcessActionsManager<T> getCardProcessActionsManager(T card) {
        // The checks run in this order, so a card that passes more than one instanceof test gets
        // the earliest matching bean. Tasks are tested first and plain Doc comes last among the
        // documents.
        if (card instanceof Task) {
            return (CardProcessActionsManager<T>) AppBeans.get(TaskProcessActionsManager.NAME);
        }
        if (card instanceof MeetingDoc) {
            return (CardProcessActionsManager<T>) AppBeans.get(MeetingDocProcessActionsManager.NAME);
        }
        // Simple documents and contracts share the bean that adds archive and endorsement rules on
        // top of the default document rules.
        if (card instanceof SimpleDoc || card instanceof Contract) {
            return (CardProcessActionsManager<T>) AppBeans.get(DocProcessActionsManager.NAME);
        }
        if (card instanceof AccountDoc) {
            return (CardProcessActionsManager<T>) AppBeans.get(AccountDocProcessActionsManager.NAME);
        }
        if (card instanceof Doc) {
            return (CardProcessActionsManager<T>) AppBeans.get(DefaultDocProcessActionsManager.NAME);
        }

        // Any card that matches none of the types above falls back to the generic card rules.
        return (CardProcessActionsManager<T>) AppBeans.get(DefaultCardProcessActionsManager.NAME);
    }
}

package com.telsaria.thesis.core.notification;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.List;

/**
 * Этот класс отвечает за ведение списка просроченных карт для одного получателя
 */
public class CardCollector {

    /**
     * Recipient whose overdue cards are gathered here.
     */
    protected User user;
    protected List<Card> overdueCards = new ArrayList<>();

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public List<Card> getOverdueCards() {
        return overdueCards;
    }

    public void setOverdueCards(List<Card> overdueCards) {
        this.overdueCards = overdueCards;
    }

    /**
     * Duplicates are ignored, so a card reported several times appears once; the check is a linear
     * scan of the list.
     */
    public void addOverdueCard(Card overdueCard) {
        if (!overdueCards.contains(overdueCard))
            this.overdueCards.add(overdueCard);
    }

    /**
     * Метод возвращает метакласс просроченных карт
     * @return null, если нет просроченных карт. Иначе - метакласс первой карты
     */
    public MetaClass getCardMetaClass() {
        if (overdueCards.isEmpty()) {
            return null;
        } else {
            // Assumes every collected card shares one metaclass; only the first card is looked at.
            return overdueCards.get(0).getMetaClass();
        }
    }
}

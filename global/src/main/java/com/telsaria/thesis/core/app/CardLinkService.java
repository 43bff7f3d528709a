package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRelation;

import java.util.List;
import java.util.UUID;

/**
 * Service for card relations.
 */
public interface CardLinkService {

    /**
     * Bean name; it carries the "docflow_" prefix.
     */
    String NAME = "docflow_CardLinkService";

    /**
     * Получение связей карточки
     * @param card карточка, для которой иотбираются связи
     */
    public List<CardRelation> getCardRelations(Card card);

    /**
     * Получение отредактированной карточки
     * @param cardId Идентификатор карточки
     * @return отредактированная карточка
     */
    Card getCardQuery(UUID cardId);
}

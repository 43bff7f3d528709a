package com.telsaria.thesis.core.app;

import com.telsaria.workflow.core.entity.Card;

/**
 * Временный интерфейс для получения строкового представления
 * типа "Имя (Логин), Имя, Ответственные: Логин1, Логин2"
 */
public interface CardManager {

    /**
     * Bean name of the card manager.
     */
    String NAME = "thesis_CardManager";

    /**
     * Builds the same kind of string as CardService.getCurrentActorsString.
     */
    String getCurrentActorsString(Card card);
}

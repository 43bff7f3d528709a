package com.telsaria.thesis.core.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.thesis.core.entity.CardType;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;
import java.util.Set;

/**
 * Service for document types and categories, which decide whether templates are supported.
 */
public interface CardTypeService {

    /**
     * Bean name of the service.
     */
    String NAME = "ts_CardTypeService";

    /**
     * Возвращает типы документов, которые имеют категории и, соответственно,
     * поддерживают работу с шаблонами
     * @return типы карт с категориями
     */
    List<String> getCardTypesWithCategory();

    /**
     * Возвращает типы документов, которые не имеют категорий и, соответственно,
     * не поддерживают работу с шаблонами
     * @return типы карт без категорий
     */
    Set<MetaClass> getCardTypesWithoutCategory();

    /**
     * Возвращает информацию типу документа
     * @param card искомая карта
     */
    CardType getCardType(Card card);

    /**
     * Returns count of documents by given document kind
     */
    Long countDocKind(String docKindId);

}

package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ResolutionWaitingComplete;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;

public interface ResolutionWorker {
    String NAME = "thesis_ResolutionWorker";

    /**
     * Снятие активности с привязок к созданным (подчиненным) карточкам
     *
     * @param card родительская карточка привязок
     */
    void clearResolutionCreatedCardInfo(Card card);

    /**
     * Points the card's resolution links at the given assignment, skipping links already marked
     * deleted.
     */
    void reassignResolutionCreatedCardInfo(Card card, Assignment compAssignment);

    /**
     * Завершение активного ожидания выполнения резолюции. Делается след образом:
     * берётся получение реального процесса и отправляется сигнал
     */
    void finishResolution(Card card);

    /**
     * Записывает в документ текст резолюции по классу созданной карточки и
     * завершает активное ожидание выполнения резолюции
     */
    void finishResolution(Card card, Class createdCardClass);

    /**
     * Создаёт объект привязки резолюции к созданной подчиненной карточке
     *
     * @param card                 родительская карточка
     * @param activeAssignment     назначение, ответственное за выполнение
     * @param assignment           назначение, создавшее подчиненную карточку
     * @param subCard              подчиненная карточка
     * @return Привязку между карточкой ожидающей выполнения резолюции и созданной ей подчиненной
     */
    ResolutionWaitingComplete createResolutionWaitingComplete(Card card, Assignment activeAssignment,
                                                              Assignment assignment, Card subCard);
}

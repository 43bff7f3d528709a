package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

/**
 * Looks up the default process actors and the strategies that substitute them.
 */
public interface DefaultProcActorsService {

    /**
     * Bean name of the service.
     */
    String NAME = "ts_defaultProcActorsService";

    /**
     * Возвращает таблицу caption-name стратегий подстановки исполнителей,
     * используемых при динамическом введении изменений в стратегии (например,
     * продление срока).
     *
     * @return Map стратегий. Ключ -- локализованное имя, значение -- имя функции
     */
    Map<String, String> getDefaultActorStrategiesCaptionsMap();

    /**
     * Загружает исполнителей по умолчанию для карточки и процесса
     *
     * @param card карточка
     * @param proc процесс
     */
    List<TsDefaultProcActor> loadDefaultActors(Card card, Proc proc);

    /**
     * Returns the default actors for a parent card and a running process instance.
     */
    List<TsDefaultProcActor> getDefaultActorsForCard(Card parentCard, Proc procInstance);
}

package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.util.List;

import org.dom4j.Element;

/**
 * <p>Интерфейс для интеграции ядра системы со смежными системами.</p>
 */
public interface AppIntegrationService {

    /**
     * Bean name used to look up this service; note its prefix differs from the "thesis_" prefix of
     * most services in this package.
     */
    String NAME = "ts_AppIntegrationService";

    /**
     * Помещает указанную сущность в список на экспорт.
     * @param entity
     * @param changeType
     * @param processNow Если true, то делается попытка тут же произвести экспорт - формировать XML и запускать
     *                   обработку XML'ки на стороне клиентских приложений.
     */
    void enqueueToExport(Entity entity, ChangeType changeType, boolean processNow);

    /**
     * Получить статус экспорта сущности.
     * @param entity
     * @return
     */
    String getExportState(Entity entity);

    /**
     * Указывает на тот факт, что данная сущность поддерживает экспорт в связанные системы.
     * @param entity
     * @return
     */
    boolean isEntityTypeToExport(Entity entity);

    /**
     * Возвращает имена сущностей, которые поддерживают импорт.
     * @return
     */
    List<String> getImportEntityTypes();

    /**
     * Формирует XML со списком изменений для экспорта в смежные системы.
     * @return
     */
    Element getExportChangesSet();

    /**
     * Обрабатывает информацию об экспортированных в клиентское приложение данных, и если очередь это позволяет,
     * повторно запускает формирование и экспорт.
     * @param xml
     * @return
     */
    Element processResponseToExportChangesSet(Element xml);

    /**
     * Принимает из клиентского приложения состояние синхронизируемых сущностей, проверяет их возможность импорта в ядро
     * системы и помечает их как находящиеся в очереди на импорт.
     * @param xml
     * @return
     */
    Element processInitImportChangesSet(Element xml);

    /**
     * Обрабатывает изменения, полученные из клиентского приложения.
     * @param xml
     * @return
     */
    Element processImportChangesSet(Element xml);

    /**
     * Загружает XML со списком изменений для импорта из файла.
     * @return
     */
    String initImportChangesSetFromFile();
}

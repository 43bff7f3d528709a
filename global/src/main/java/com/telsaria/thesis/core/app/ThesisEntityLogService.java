package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.security.entity.EntityLogItem;
import com.telsaria.cuba.security.entity.User;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Every overload takes a non-null entity with a UUID id. Dates and user narrow the log items and
 * may not be null.
 */
public interface ThesisEntityLogService {
    /**
     * This is the name the service is looked up under. Changing it breaks clients that resolve the
     * service by this string.
     */
    String NAME = "thesis_EntityLogService";

    /**
     * Загрузка записей об изменении/удалении переданной сущности.
     * Работает, если логирование является включенным для всех атрибутов переданной сущности
     *
     * @param entity сущность
     * @return список записей
     */
    <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity);

    /**
     * Загрузка записей об изменении/удалении переданной сущности
     * Работает, если логирование является включенным для всех атрибутов переданной сущности
     *
     * @param entity    сущность
     * @param startDate начальная дата
     * @param endDate   конечная дата
     * @return список записей
     */
    <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull Date startDate, @Nonnull Date endDate);

    /**
     * Загрузка записей об изменении/удалении переданной сущности.
     * Работает, если логирование является включенным для всех атрибутов переданной сущности
     *
     * @param entity сущность
     * @param user   пользователь
     * @return список записей
     */
    <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user);

    /**
     * Загрузка записей об изменении/удалении переданной сущности.
     * Работает, если логирование является включенным для всех атрибутов переданной сущности
     *
     * @param entity    сущность
     * @param user      пользователь
     * @param startDate начальная дата
     * @param endDate   конечная дата
     * @return список записей
     */
    <T extends Entity<UUID>> List<EntityLogItem> loadItems(@Nonnull T entity, @Nonnull User user, @Nonnull Date startDate, @Nonnull Date endDate);
}

package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.entity.UserSetting;

/**
 * Сервис для работы с настройками пользователей
 */
public interface UserSettingsWorker {

    String NAME = "ts_UserSettingsWorker";

    /**
     * Получение настройки пользователя по ключу(name) без учета клиента.
     *
     * @param name ключ(name) настройки
     * @param user пользователь, чью настройку хотим получить. Если null, возвращается null
     * @return настройка пользователя
     */
    UserSetting loadSetting(String name, User user);

    /**
     * Получение настройки пользователя по ключу(name).
     * Поиск происходит только для настроек для клиента
     *
     * @param clientType Клиент к которрому относится настройка
     * @param name ключ(name) настройки
     * @param user пользователь, чью настройку хотим получить. Если null, возвращается null
     * @return настройка пользователя
     */
    UserSetting loadSetting(ClientType clientType, String name, User user);

    /**
     * Сохранение настройки пользователя. Если запись уже есть,
     * то происходит обновление, если запись отсутствует, то создание новой.
     *
     * @param clientType клиент, к которому относится настройка(Если тип null, то настройка не по клиенту)
     * @param name ключ, который идентифицирует настройку
     * @param value значение ключа
     * @param user пользователь, к которому относится настройка
     *
     */
    void saveSetting(ClientType clientType, String name, String value, User user);
}

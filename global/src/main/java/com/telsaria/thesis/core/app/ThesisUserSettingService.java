package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.security.entity.User;

/**
 * Сервис для загрузки и сохранения пользовательских настроек для заместителя
 */
public interface ThesisUserSettingService {

    /**
     * This is the bean name. It uses the docflow_ prefix.
     */
    String NAME = "docflow_ThesisUserSetting";

    /**
     * Метод загружает настройку пользователя по имени. Для кого эта настройка загрузится - для замещающего
     * пользователя или для пользователя, которого он замещает, зависит от того, для какого в данный момент
     * пользователя открыт клиент.
     *
     * @param name имя настройки
     * @return значение настройки
     */
    String loadSettingBySubstituted(String name);

    /**
     * Метод загружает настройку пользователя по имени. Для кого эта настройка загрузится - для замещающего
     * пользователя или для пользователя, которого он замещает, зависит от того, для какого в данный момент
     * пользователя открыт клиент.
     *
     * @param clientType тип клиента, открытого в данный момент
     * @param name имя настройки
     * @return значение настройки
     */
    String loadSettingBySubstituted(ClientType clientType, String name);

    /**
     * Метод сохраняет настройку пользователя по имени. Для кого эта настройка сохраниться - для замещающего
     * пользователя или для пользователя, которого он замещает, зависит от того, для какого в данный момент
     * пользователя открыт клиент.
     *
     * @param name имя настройки
     * @param value значение настройки
     */
    void saveSettingBySubstituted(String name, String value);

    /**
     * Метод сохраняет настройку пользователя по имени. Для кого эта настройка сохраниться - для замещающего
     * пользователя или для пользователя, которого он замещает, зависит от того, для какого в данный момент
     * пользователя открыт клиент.
     *
     * @param clientType тип клиента, открытого в данный момент
     * @param name имя настройки
     * @param value значение настройки
     */
    void saveSettingBySubstituted(ClientType clientType, String name, String value);

    /**
     * Метод сохраняет настройку пользователя по имени.
     *
     * @param clientType тип клиента, открытого в данный момент
     * @param name имя настройки
     * @param value значение настройки
     * @param user пользователь, для которого должна быть сохранена настройка
     */
    void saveSetting(ClientType clientType, String name, String value, User user);
}

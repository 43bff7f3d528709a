package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.Folder;
import com.telsaria.thesis.core.entity.ShortUrl;

public interface UrlWorker {

    String NAME = "docflow_UrlWorker";
    String LINK_SERVICE_NAME = "linkNumerator";

    /**
     * Генерация короткой ссылки(Время + линк). Поскольку ссылка длинная,
     * записываем ее вмостное соответствие с полученной ссылкой.
     * После обхода авторизации пользователя происходит подстановка длинной ссылки.
     * @param prefix префикс приложения, который надо вырезать из ссылки.
     * @param link линк на вдеронную сущность
     * @return короткая ссылка
     */
    String generateUrlByCurrentTime(String prefix, String link);
    /**
     * Получение длинной ссылки по короткой.
     * @param shortLink короткая ссылка
     * @return длинная ссылка или сама короткая ссылка, если соответствие не найдено
     */
    String getLongUrlByShortUrl(String shortLink);

    /**
     * Генерация короткой ссылки(Номератор). Поскольку ссылка длинная,
     * записываем ее вмостное соответствие с полученной ссылкой.
     * После обхода авторизации пользователя происходит подстановка длинной ссылки.
     * @param prefix префикс приложения, который надо вырезать из ссылки.
     * @param link линк на вдеронную сущность
     * @return короткая ссылка
     */
    String generateUrlByNumerator(String prefix, String link);

    /**
     * Генерация длинной ссылки на редактор карточки по ее Id.
     * @param entity инстанс карточки
     * @param forCurrentUser ссылка генерируется для текущего пользователя или нет
     * @return длинная ссылка
     */
    String getEditorLongUrl(Entity entity, boolean forCurrentUser);

    /**
     * Генерация ShortUrl сущности по ее обычной ссылке
     * @param prefix префикс приложения, который надо вырезать из ссылки
     * @param link линк на вдеронную сущность
     * @return сущность ShortUrl
     */
    ShortUrl createShortUrlByNumerator(String prefix, String link);

    /**
     * Получение обычной ссылки для сущности ShortUrl с прикрепленным префиксом
     * @param shortUrl сущность ShortUrl
     * @return обычная ссылка для сущности ShortUrl с прикрепленным префиксом
     */
    String getShortLink(ShortUrl shortUrl);

    /**
     * Получение сущности ShortUrl по ее сокращенной ссылке
     * @param shortLink сокращенная ссылка
     * @return Сущность ShortUrl, если она существует
     */
    ShortUrl getShortUrlBySLink(String shortLink);

    String getFolderLongUrl(Folder folder);

    String generateUrlByNumerator(String link);

    String getEditorShortUrl(Entity entity, boolean forCurrentUser);
}

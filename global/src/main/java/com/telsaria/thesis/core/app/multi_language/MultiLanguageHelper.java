package com.telsaria.thesis.core.app.multi_language;

import com.telsaria.thesis.core.entity.multi_language.MultiLanguageCaption;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts captions between plain strings and the multi-language JSON form, which holds one
 * caption per available locale.
 */
public interface MultiLanguageHelper {

    String NAME = "thesis_MultiLanguageHelper";

    /**
     * True only for a non-blank string starting with the captionWithLanguageList JSON prefix.
     */
    boolean isMultiLanguageFormat(String json);

    /**
     * возвращает заголовок для языка текущей сессии пользователя
     * @param json - заголовок в multiLanguage формате
     */
    String getCaption(String json);

    /**
     * возвращает локализированное название для переданного языка
     * Если значение отсутствует, то возвращает локализованный тайтл дефолтной локали.
     * Если и он пустой, возвращает первый заголовок из форматированной строки.
     * @param json - заголовок в multiLanguage формате
     */
    String getCaption(String json, @Nullable String language);

    /**
     * Returns all captions joined by the caption's own format; plain strings come back unchanged,
     * blank ones as an empty string.
     */
    String getFormattedCaption(String json);

    /**
     * Конвертирует строку в multiLanguage формат
     * @param json - строковое значение
     * @param language - язык, для которого задается значение
     * @return - заголовок в multiLanguage формате
     */
    String convertToMultiLanguageFormat(String json, @Nullable String language);

    /**
     * Returns null when the string is not in the multi-language format.
     */
    @Nullable MultiLanguageCaption convertToMultiLanguageCaption(String json);

    /**
     * создает пустой объект локализации
     * @return - пустой объект локализации с заполненными captionWithLanguageList
     */
    @Nonnull MultiLanguageCaption createMultiLanguageCaption();

    /**
     * создает объект локализации по переданной строке {@code caption }
     * @param caption - строковый заголовок.
     * @return - объект локализации
     * с заполненными captionWithLanguageList, где captionWithLanguageList.caption для default локали равняется {@code caption }
     */
    @Nonnull MultiLanguageCaption createMultiLanguageCaption(@Nullable String caption);

    /**
     * Добавляет CaptionWithLanguage для всех отсутствующих языков
     */
    MultiLanguageCaption addMissingLanguages(@Nonnull MultiLanguageCaption entity);

    /**
     * Language of the first available locale.
     */
    String getDefaultLanguage();
}

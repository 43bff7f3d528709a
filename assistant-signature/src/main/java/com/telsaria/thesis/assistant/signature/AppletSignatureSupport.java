package com.telsaria.thesis.assistant.signature;

import java.lang.reflect.InvocationTargetException;

/**
 * Интерфейс подключаемых классов поддержки работы с ЭЦП
 *
 */
public interface AppletSignatureSupport {

    /**
     * Receives the implementation-specific parameter string; the CryptoPro implementation reads it
     * as comma-separated name:value pairs.
     */
    void init(String param);

    /**
     * Выводит диалоговое окно со списком доступных сертификатов, вывод пароля
     *
     * @return true если пользователь выбрал сертификат и ввел пароль, иначе false
     *
     * @throws SignatureAppletException если произошла ошибка
     */
    boolean confirm() throws SignatureAppletException, InvocationTargetException, InterruptedException;

    /**
     * @return цепочка сертификатов, закодированная в base64
     */
    String getCertChain();

    /**
     * Подписывает данные на закрытом ключе
     *
     * @param base64data - данные для подписи в виде строки, закодированной в base64
     * @return подпись, закодированная в BASE64
     */
    String sign(String base64data);

    /**
     * Метод предназначен для проверки установки криптопровайдера
     * @return true, если провайдер установлен
     * @throws SignatureAppletException, если произошла ошибка или возникли проблемы с криптопровайдером
     */
    boolean checkProvider() throws SignatureAppletException;

    /**
     * Закрывает аплет (диалоговое окно, созданное в confirm())
     */
    void close();
}

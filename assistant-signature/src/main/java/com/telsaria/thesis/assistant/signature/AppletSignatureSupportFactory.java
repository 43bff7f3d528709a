package com.telsaria.thesis.assistant.signature;

/**
 * Chooses the signature support implementation by the name stored through init; the name is
 * static, so one setting applies to every later call.
 */
public class AppletSignatureSupportFactory {

    /**
     * Имя класса поддержки соответствует стандартной поддержке ЭЦП в JDK
     */
    public static final String STANDARD_NAME = "standard";
    /**
     * Имя класса поддержки соответствует логике работы с сертификатами, подписями
     * на основе CryptoPro
     */
    public static final String CRYPTO_PRO_NAME = "CryptoPro";

    /**
     * Null until init is called, and a null name selects the standard implementation.
     */
    private static String supportImplName;

    public static void init(String supportImplName) {
        AppletSignatureSupportFactory.supportImplName = supportImplName;
    }

    /**
     * Returns a new instance on every call; any name other than the two constants throws
     * UnsupportedOperationException.
     */
    public static AppletSignatureSupport getAppletSignatureSupport() {
        if (supportImplName == null || STANDARD_NAME.equals(supportImplName))
            return new StandardAppletSignatureSupport();
        else if (CRYPTO_PRO_NAME.equals(supportImplName))
            return new CryptoProAppletSignatureSupport();
        else
            throw new UnsupportedOperationException("Unsupported SignatureSupport name");
    }
}

/*
 * Declares the application-level settings for the OCR recognition service: supported input
 * formats, output format, endpoint URL, timeouts and profile. It also binds the inherited
 * AbbyyAuthConfig credential getters to OCR-specific property keys.
 */
package com.telsaria.thesis.core.abbyy.recognition;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.thesis.core.abbyy.auth.AbbyyAuthConfig;

/**
 * Config for THESIS OCR Service
 */
@Source(type = SourceType.APP)
public interface TezisOCRRecognitionConfig extends Config, AbbyyAuthConfig {

    @Property("thesis.ocr.supportedFormats")
    String getSupportedFormats();

    @Property("thesis.ocr.supportedFormatsFTS")
    String getSupportedFormatsFTS();

    @Property("thesis.ocr.outputFormat")
    String getOutputFormat();

    @Property("thesis.ocr.http.url")
    String getRecognitionUrl();

    @Property("thesis.ocr.socketTimeout")
    Integer getSocketTimeout();

    @Property("thesis.ocr.connectionTimeout")
    Integer getConnectionTimeout();

    @Property("thesis.ocr.RecognitionProfile")
    @Default("")
    String getRecognitionProfile();

    /**
     * These overrides point the shared auth getters at thesis.ocr.* keys, so OCR credentials are
     * set apart from other AbbyyAuthConfig users.
     */
    @Override
    @Property("thesis.ocr.domain")
    String getDomain();

    @Override
    @Property("thesis.ocr.workstation")
    String getWorkstation();

    @Override
    @Property("thesis.ocr.username")
    String getUsername();

    @Override
    @Property("thesis.ocr.password")
    String getPassword();
}

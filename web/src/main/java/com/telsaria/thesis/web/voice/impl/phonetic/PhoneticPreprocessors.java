/*
 * Spring component that exposes a named function bean transliterating text with
 * `WfUtils.Translit`, usable as one of the string preprocessors an `EncoderWrapper` takes.
 */
package com.telsaria.thesis.web.voice.impl.phonetic;

import com.telsaria.workflow.core.app.WfUtils;

import java.util.function.Function;

import org.springframework.context.annotation.Bean;

@org.springframework.stereotype.Component(PhoneticPreprocessors.NAME)
public class PhoneticPreprocessors {
    public static final String NAME = "ts_PhoneticPreprocessors";

    @Bean(name = "ts_TranslitPreprocessor")
    public Function<String, String> translit() {
        return WfUtils.Translit::toTranslit;
    }
}

package com.telsaria.thesis.web.voice.impl.phonetic;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.StringEncoder;

/**
 * A wrapper for {@link StringEncoder}, which applies some preprocessors to the input data
 * before encoding and caches results of the encode operation.
 */
public class EncoderWrapper implements StringEncoder {
    protected StringEncoder delegate;

    private final Collection<Function<String, String>> preprocessors;
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public EncoderWrapper(StringEncoder delegate, Collection<Function<String, String>> preprocessors) {
        this.preprocessors = preprocessors;
        this.delegate = delegate;
    }

    /**
     * Results are cached per raw input without eviction, so the cache grows with the number of
     * distinct strings seen.
     */
    @Override
    public String encode(String source) throws EncoderException {
        return cache.computeIfAbsent(source, w -> {
            try {
                for (Function<String, String> preprocessor : preprocessors) {
                    w = preprocessor.apply(w);
                }

                // On EncoderException the preprocessed (not raw) text is returned and cached.
                return delegate.encode(w);
            } catch (EncoderException ignore) {
                // fall back to the preprocessed text
            }
            return w;
        });
    }

    @Override
    public Object encode(Object source) throws EncoderException {
        return this.encode((String) source);
    }
}

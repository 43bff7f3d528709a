/*
 * Renders FreeMarker templates given as source text, caching each parsed template in a
 * StringTemplateLoader under its own text as the name. processTemplate first looks the text up
 * under a read lock. On a miss, loadTemplate takes the write lock, checks again, and only then
 * registers and parses the text, so concurrent callers with the same text register it once and
 * later calls reuse the cached Template. init must run before either method, because it creates
 * the configuration and loader that both share.
 */
package com.telsaria.thesis.core.notification;

import freemarker.cache.StringTemplateLoader;
import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * Implements processing templates using freemarker engine.
 * Already parsed templates are kept in the freemarker configuration.
 */
@Component(FreemarkerTemplateProcessor.NAME)
public class FreemarkerTemplateProcessor {

    public static final String NAME = "thesis_FreemarkerTemplateProcessor";

    protected Configuration freemarkerConfiguration;
    protected StringTemplateLoader templateLoader;
    protected final ReadWriteLock lock = new ReentrantReadWriteLock();

    @PostConstruct
    protected void init() {
        freemarkerConfiguration = new Configuration();
        freemarkerConfiguration.setTemplateUpdateDelay(-1);
        // Localized lookup is off so the template text is used as the exact name, instead of being
        // tried with locale suffixes.
        freemarkerConfiguration.setLocalizedLookup(false);
        templateLoader = new StringTemplateLoader();
        freemarkerConfiguration.setTemplateLoader(templateLoader);
    }

    public String processTemplate(String templateStr, Map<String, Object> parameterValues) {
        try {
            Template template = safeFindTemplate(templateStr);
            if (template == null) {
                template = loadTemplate(templateStr);
            }
            if (template == null)
                throw new IllegalStateException();

            StringWriter writer = new StringWriter();
            template.process(parameterValues, writer);
            return writer.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected Template safeFindTemplate(String key) {
        lock.readLock().lock();
        // getTemplate throws when the name has not been registered yet, and that is turned into
        // null for the caller.
        try {
            return freemarkerConfiguration.getTemplate(key);
        }
        catch (Throwable t) {
            // In case of exception return null instead of exception
            return null;
        } finally {
            lock.readLock().unlock();
        }
    }

    protected Template loadTemplate(String templateStr) throws IOException {
        lock.writeLock().lock();
        try {
            // Load template here again as another thread may have done it while we were waiting for lock
            Template template = safeFindTemplate(templateStr);
            if (template != null)
                return template;

            templateLoader.putTemplate(templateStr, templateStr);
            return freemarkerConfiguration.getTemplate(templateStr);
        }
        finally {
            lock.writeLock().unlock();
        }
    }
}

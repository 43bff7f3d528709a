/*
 * Builds the integration processor settings from one or more XML resources as a map whose keys are
 * "initProcessors", "importProcessors" and "exportProcessors", each holding an ordered map of
 * processor entries. loadConfiguration returns an empty map when the integration worker reports
 * integration as disabled. Otherwise it reads the resource list from an application property,
 * falling back to a default. It passes each existing resource to loadFromStream, which fills the
 * shared result map. Because loadFromStream puts whole inner maps, a later resource replaces the
 * three sections of an earlier one rather than merging entries.
 */
package com.telsaria.thesis.core.appintegration;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.sys.AppContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

public class ConfigLoader {

    private static Log log = LogFactory.getLog(ConfigLoader.class);
    private static final String DEFAULT_CONFIG = "/thesis-app-integration.xml";
    /**
     * Property whose value may name several resource locations separated by whitespace; a blank or
     * missing value selects DEFAULT_CONFIG.
     */
    public static final String CONFIG_NAME = "thesis.appIntegrationConfig";

    public Map<String, Map<String, IntegrationProcessorInfo>> loadConfiguration() {
        HashMap<String, Map<String, IntegrationProcessorInfo>> map = new HashMap<>();

        // Returns before touching any resource, so a disabled integration yields an empty map and
        // no resource errors are raised.
        if (!AppBeans.get(AppIntegrationWorker.class).getAppIntegrationEnabled())
            return map;

        String configName = AppContext.getProperty(CONFIG_NAME);
        if (StringUtils.isBlank(configName)) {
            configName = DEFAULT_CONFIG;
        }

        DefaultResourceLoader resourceLoader = new DefaultResourceLoader();

        // StrTokenizer splits on whitespace, so a value such as "/a.xml classpath:b.xml" gives two
        // locations, read in that order.
        StrTokenizer tokenizer = new StrTokenizer(configName);
        for (String location : tokenizer.getTokenArray()) {
            // Spring's DefaultResourceLoader treats a location starting with "/", like the
            // default, as a classpath resource, and honours prefixes such as "classpath:" or
            // "file:".
            Resource resource = resourceLoader.getResource(location);

            if (resource.exists()) {
                InputStream stream = null;
                try {
                    stream = resource.getInputStream();
                    loadFromStream(stream, map);

                } catch (IOException e) {
                    // An I/O failure on any one resource aborts the whole load with an unchecked
                    // exception.
                    throw new RuntimeException(e);
                } finally {
                    // Runs on success and failure alike; closeQuietly also accepts the null left
                    // when getInputStream threw.
                    IOUtils.closeQuietly(stream);
                }
            } else {
                // A missing resource is only logged, so a wrong location silently yields a smaller
                // or empty configuration.
                log.warn("Resource " + location + " not found, ignore it");
            }
        }
        return map;
    }

    /**
     * The root element must contain initSettings, importSettings and exportSettings children,
     * because element() returns null for an absent one and the following attributeValue call then
     * throws a NullPointerException.
     */
    protected void loadFromStream(InputStream stream, Map<String, Map<String, IntegrationProcessorInfo>> map) {
        Document document = Dom4j.readDocument(stream);

        Element rootElem = document.getRootElement();
        // LinkedHashMap keeps document order, with the fixed "responseProcessor" entry always
        // first.
        Map<String, IntegrationProcessorInfo> initProcessors = new LinkedHashMap<>();

        Element initSettings = rootElem.element("initSettings");

        String initResponseProcessor = initSettings.attributeValue("responseProcessor");
        // Section-wide entries carry a null meta class; a missing attribute stores a null
        // processor class name.
        initProcessors.put("responseProcessor", new IntegrationProcessorInfo(null, initResponseProcessor));

        for (Element e : Dom4j.elements(initSettings, "entity")) {
            // Keys use the original meta class name, so an extended entity class in the XML
            // registers under its base entity name; a repeated class overwrites the earlier entry
            // but keeps its first position.
            MetaClass metaClass = getOriginalMetaClass(e.attributeValue("class"));
            String processor = e.attributeValue("processor");
            initProcessors.put(metaClass.getName(), new IntegrationProcessorInfo(metaClass, processor));
        }

        map.put("initProcessors", initProcessors);

        Map<String, IntegrationProcessorInfo> importProcessors = new LinkedHashMap<>();

        Element loadEntities = rootElem.element("importSettings");

        String responseProcessor = loadEntities.attributeValue("responseProcessor");
        importProcessors.put("responseProcessor", new IntegrationProcessorInfo(null, responseProcessor));

        for (Element loadEntity : Dom4j.elements(loadEntities, "entity")) {
            MetaClass metaClass = getOriginalMetaClass(loadEntity.attributeValue("class"));
            String processor = loadEntity.attributeValue("processor");
            importProcessors.put(metaClass.getName(), new IntegrationProcessorInfo(metaClass, processor));
        }

        map.put("importProcessors", importProcessors);

        Element exportEntities = rootElem.element("exportSettings");
        Map<String, IntegrationProcessorInfo> exportProcessors = new LinkedHashMap<>();

        // Only the export section also has a "mainProcessor" entry, put ahead of its
        // "responseProcessor".
        String mainProcessor = exportEntities.attributeValue("mainProcessor");
        exportProcessors.put("mainProcessor", new IntegrationProcessorInfo(null, mainProcessor));
        responseProcessor = exportEntities.attributeValue("responseProcessor");
        exportProcessors.put("responseProcessor", new IntegrationProcessorInfo(null, responseProcessor));

        for (Element exportEntity : Dom4j.elements(exportEntities, "entity")) {
            MetaClass metaClass = getOriginalMetaClass(exportEntity.attributeValue("class"));
            String processor = exportEntity.attributeValue("processor");
            exportProcessors.put(metaClass.getName(), new IntegrationProcessorInfo(metaClass, processor));
        }

        map.put("exportProcessors", exportProcessors);
    }

    /**
     * Loads the Java class by name, looks up its meta class and maps an extension back to the
     * entity it extends; a class that extends nothing is returned as its own meta class.
     */
    protected MetaClass getOriginalMetaClass(String className){
        Metadata metadata = AppBeans.get(Metadata.NAME);
        MetaClass metaClass = metadata.getClass(ReflectionHelper.getClass(className));
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(metaClass);
        return originalMetaClass !=null ? originalMetaClass:metaClass;
    }
}

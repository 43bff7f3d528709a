/*
 * Deploys security filters described in XML descriptor files, either from the configured directory
 * or from one given file. deployFilters opens an authenticated session and lists the directory's
 * .xml files in sorted order. It hands each file to deployFiltersFromFile, which runs in its own
 * transaction and reads every filterDescriptor element. For each descriptor, the filter conditions
 * come from an included file or an inline filter element. They are then adapted for every listed
 * filterEntity by trimming param values and substituting ${entityName}. The result is upserted as
 * a sec$Filter keyed by code and componentId.
 */
package com.telsaria.thesis.core.app.filter;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.cuba.security.entity.FilterEntity;
import com.telsaria.thesis.core.config.DeploymentConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.stereotype.Component;

/**
 * Creates or updates filters from filter descriptor files
 */
@Component(FilterDeploymentTools.NAME)
public class FilterDeploymentTools {

    public static final String NAME = "thesis_filterDeploymentTools";

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected Configuration configuration;
    @Inject
    protected Authentication authentication;

    private static final Log log = LogFactory.getLog(FilterDeploymentTools.class);

    /**
     * Deploys filter descriptors from configured directory
     *
     * @return result message
     */
    public String deployFilters() {
        StringBuilder resultMessage = new StringBuilder();

        String filtersDirPath = configuration.getConfig(DeploymentConfig.class).getFilterDescriptorsDir();

        log.debug("Loading filters from directory" + filtersDirPath);

        // A blank directory setting returns this message before any session is opened.
        if (StringUtils.isBlank(filtersDirPath)) {
            String msg = "Empty filters deploy directory path";
            log.error(msg);
            return msg;
        }

        try {
            // The session begun here is always ended in the finally block, even when the directory
            // is missing or a file fails.
            authentication.begin();

            File filtersDir = new File(filtersDirPath);

            if (!filtersDir.exists()) {
                throw new IllegalArgumentException(String.format("Filters directory \"%s\" doesn't exist", filtersDirPath));
            }

            File[] files = getAllFilesInDirectory(filtersDir, ".xml");

            // An exception from one file ends the loop, so later files are skipped. The result
            // message then lists only files that finished before it.
            for (File filtersFile : files) {
                deployFiltersFromFile(filtersFile, resultMessage);
            }
        } finally {
            authentication.end();
        }

        return resultMessage.toString();
    }

    /**
     * Creates/updates filters from filter descriptor xml in given {@code file}
     *
     * @param file - xml file with filter descriptor
     */
    public void deployFiltersFromFile(File file, StringBuilder resultMessage) {
        log.debug("Creating filters from file " + file.getAbsolutePath());

        // Each file gets its own transaction. createOrUpdateFilter obtains its entity manager from
        // persistence, so it must run inside this callable.
        persistence.createTransaction().execute((Transaction.Callable<Void>) em -> {
            log.debug(String.format("Creating filters from file %s", file.getAbsoluteFile()));
            try (FileInputStream fis = new FileInputStream(file)) {
                String content = IOUtils.toString(fis);

                Document document = Dom4j.readDocument(content);
                Element rootEl = document.getRootElement();

                // process filter descriptors
                for (Element filterDescriptorEl : Dom4j.elements(rootEl, "filterDescriptor")) {
                    processFilterDescriptor(filterDescriptorEl, file);
                }

                String msg = String.format("Filters successfully created from file %s", file.getAbsoluteFile());
                log.debug(msg);
                resultMessage.append(msg).append("\n");
            } catch (Exception e) {
                String msg = String.format("Exception occurred while processing file %s", file.getAbsoluteFile());
                throw new RuntimeException(msg);
            }
            return null;
        });
    }

    /**
     * @param filterDescriptorEl processing filter descriptor element
     * @param file               filter descriptor file
     */
    protected void processFilterDescriptor(Element filterDescriptorEl, File file) {
        if (log.isTraceEnabled()) {
            log.trace("Processing file descriptor " + filterDescriptorEl.asXML());
        }

        Messages messages = AppBeans.get(Messages.class);

        Element filterEntitiesEl = filterDescriptorEl.element("filterEntities");
        Element conditionsEl = filterDescriptorEl.element("conditions");

        // filter
        String filterXml = loadFilterXml(conditionsEl, file);
        // When the conditions yield no text, every filterEntity of this descriptor is skipped.
        if (StringUtils.isNotBlank(filterXml)) {
            // filter entities
            for (Element filterEntityEl : Dom4j.elements(filterEntitiesEl, "filterEntity")) {
                String entityName = filterEntityEl.attributeValue("entityName");
                String screen = filterEntityEl.attributeValue("screen");
                String componentId = filterEntityEl.attributeValue("componentId");
                String code = filterEntityEl.attributeValue("code");
                String name = StringUtils.trimToEmpty(filterEntityEl.attributeValue("name"));

                if (name.startsWith("msg://")) {
                    name = messages.getTools().loadString(name);
                }

                // The XML is processed again for every entity because the ${entityName}
                // replacement differs between them.
                String processedFilterXml = processFilterXml(filterXml, entityName);

                // create filter
                if (StringUtils.isBlank(componentId)) {
                    // With no componentId, the id is derived from the screen. For example, screen
                    // doc.browse gives [doc.browse].genericFilter.
                    componentId = String.format("[%s].genericFilter", screen);
                }
                createOrUpdateFilter(code, name, componentId, processedFilterXml);
            }
        }
    }

    /**
     * @param filterXml  unprocessed filter xml
     * @param entityName name of processing entity
     * @return filter xml with trimmed parameter values and {@code ${entityName}} replaced by given {@code entityName}
     */
    protected String processFilterXml(String filterXml, String entityName) {
        // Trimming runs before substitution. For example, <param> ${entityName}.id </param> with
        // entity doc becomes <param>doc.id</param>.
        filterXml = trimParameterValue(filterXml);

        if (StringUtils.isBlank(entityName)) {
            return filterXml;
        }

        return filterXml.replace("${entityName}", entityName);
    }

    // trims text values of param elements
    protected String trimParameterValue(String filterXml) {
        // The text check avoids parsing XML that has no param tag. If the XPath then finds no
        // param element, the original string is returned without being re-serialized.
        if (filterXml.contains("<param")) {
            Document document = Dom4j.readDocument(filterXml);
            // The local-name() match finds param elements whatever their namespace prefix.
            List<Node> paramElements = document.selectNodes("//*[local-name()='param']");
            if (CollectionUtils.isNotEmpty(paramElements)) {
                for (Node element : paramElements) {
                    String stringValue = element.getStringValue();
                    if (StringUtils.isNotBlank(stringValue)) {
                        element.setText(stringValue.trim());
                    }
                }
                return Dom4j.writeDocument(document, false);
            }
        }
        return filterXml;
    }

    protected String loadFilterXml(Element conditionsEl, File file) {
        // An include element takes precedence over an inline filter element. Its href is resolved
        // against the descriptor file's folder. For example, /deploy/docs.xml with href
        // conds/a.xml reads /deploy/conds/a.xml, while an absolute href is used as given.
        Element includeEl = conditionsEl.element("include"), filterElement;
        String filterXml = "";
        // process included file
        if (includeEl != null) {
            String path = includeEl.attributeValue("href");
            if (StringUtils.isNotBlank(path)) {
                Path resolvedPath = Paths.get(file.getParentFile().getAbsolutePath()).resolve(path);
                try (FileInputStream fis = new FileInputStream(resolvedPath.toString())) {
                    // The included file's content is used as raw text and is not parsed here.
                    filterXml = IOUtils.toString(fis);
                } catch (IOException e) {
                    throw new RuntimeException("Error while loading included file " + resolvedPath.toString(), e);
                }
            }
        } else if ((filterElement = conditionsEl.element("filter")) != null) {
            // The inline filter element is serialized together with its own tag.
            filterXml = filterElement.asXML();
        }
        return filterXml;
    }

    protected FilterEntity createOrUpdateFilter(String code, String name, String filterComponent, String filterXml) {
        EntityManager em = persistence.getEntityManager();

        // When several filters share a code and component, ordering by createTs makes the oldest
        // one the one updated.
        FilterEntity filter = em.createQuery("select f from sec$Filter f " +
                "   where f.code = ?1 " +     // filter code
                "   and f.componentId = ?2 " +  // filter component
                "order by f.createTs", FilterEntity.class)
                .setParameter(1, code)
                .setParameter(2, filterComponent).getFirstResult();

        if (filter == null) {
            filter = metadata.create(FilterEntity.class);
        }
        filter.setCode(code);
        filter.setName(name);
        filter.setComponentId(filterComponent);
        filter.setXml(filterXml);
        // The deletion markers are cleared so the deployed filter is not left marked as deleted.
        filter.setDeletedBy(null);
        filter.setDeleteTs(null);

        // A newly created entity is persisted, and an existing one is merged with the new values.
        if (PersistenceHelper.isNew(filter)) {
            em.persist((Entity) filter);
        } else {
            em.merge((Entity) filter);
        }
        return filter;
    }

    /**
     * Return sorted array
     * (File.listFiles() return is not guaranteed ordering)
     **/
    protected File[] getAllFilesInDirectory(File directory, final String extension) {
        // A blank extension accepts every entry. Otherwise the match is a case-sensitive suffix
        // test, so A.XML is not picked up when the extension is .xml.
        File[] files = directory.listFiles((dir, name) -> StringUtils.isBlank(extension)
                || name.endsWith(extension));

        // Sorting uses File's pathname order, which is lexicographic. For example, 10.xml is
        // deployed before 2.xml.
        Arrays.sort(files);
        return files;
    }
}

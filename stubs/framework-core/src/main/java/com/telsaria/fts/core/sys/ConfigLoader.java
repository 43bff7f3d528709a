/* Stand-in for the framework (fts core tier): the loader of the indexing configuration, written from the project's callers. */
package com.telsaria.fts.core.sys;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.sys.AppContext;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import javax.inject.Inject;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads the indexing configuration: the XML resources named (space-separated) in "fts.indexingConfig".
 * Each {@code <entity class="..." | name="..." show="true">} element lists {@code <include re="..."/>},
 * {@code <include name="..."/>} and {@code <exclude name="..."/>} properties and may hold the
 * {@code <searchableIf>} and {@code <searchables>} Groovy scripts. Properties referencing entities become
 * link properties, the others text properties.
 */
public class ConfigLoader {

    public static final String CONFIG_PROP = "fts.indexingConfig";

    @Inject
    protected Metadata metadata;

    @Inject
    protected Resources resources;

    public Map<String, EntityDescr> loadConfiguration() {
        Map<String, EntityDescr> result = new LinkedHashMap<>();
        String config = AppContext.getProperty(CONFIG_PROP);
        if (StringUtils.isBlank(config)) {
            return result;
        }
        for (String location : StringUtils.split(config)) {
            String xml = resources.getResourceAsString(location);
            if (xml == null) {
                throw new IllegalStateException("FTS configuration not found: " + location);
            }
            Document document;
            try {
                document = new SAXReader().read(new StringReader(xml));
            } catch (DocumentException e) {
                throw new RuntimeException("Unable to read FTS configuration " + location, e);
            }
            Element entitiesElem = document.getRootElement().element("entities");
            Element parent = entitiesElem != null ? entitiesElem : document.getRootElement();
            for (Element entityElem : parent.elements("entity")) {
                String className = entityElem.attributeValue("class");
                MetaClass metaClass = StringUtils.isNotBlank(className)
                        ? metadata.getClassNN(loadClass(className))
                        : metadata.getClassNN(entityElem.attributeValue("name"));
                result.put(metaClass.getName(), createEntityDescr(entityElem, metaClass));
            }
        }
        return result;
    }

    protected Class<?> loadClass(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("FTS configuration: class not found " + className, e);
        }
    }

    protected EntityDescr createEntityDescr(Element entityElem, MetaClass metaClass) {
        String searchableIfScript = elementText(entityElem, "searchableIf");
        String searchablesScript = elementText(entityElem, "searchables");
        Boolean show = BooleanUtils.toBooleanObject(entityElem.attributeValue("show"));
        EntityDescr descr = getNewEntityDescr(metaClass, searchableIfScript, searchablesScript, !Boolean.FALSE.equals(show));

        MetadataTools tools = metadata.getTools();
        for (Element includeElem : entityElem.elements("include")) {
            String re = includeElem.attributeValue("re");
            if (StringUtils.isNotBlank(re)) {
                Pattern pattern = Pattern.compile(re);
                for (MetaProperty property : metaClass.getProperties()) {
                    if (pattern.matcher(property.getName()).matches() && !tools.isSystem(property)
                            && tools.isPersistent(property) && !isExcluded(entityElem, property.getName())) {
                        addProperty(descr, property);
                    }
                }
            }
            String name = includeElem.attributeValue("name");
            if (StringUtils.isNotBlank(name) && !isExcluded(entityElem, name)) {
                MetaProperty property = metaClass.getPropertyPath(name) != null
                        ? metaClass.getPropertyPath(name).getMetaProperty() : null;
                if (property == null) {
                    throw new IllegalStateException("FTS configuration: no property " + name + " in " + metaClass.getName());
                }
                if (property.getRange().isClass() && !name.contains(".")) {
                    descr.addLinkProperty(name);
                } else {
                    descr.addProperty(name);
                }
            }
        }
        return descr;
    }

    protected void addProperty(EntityDescr descr, MetaProperty property) {
        if (property.getRange().isClass()) {
            descr.addLinkProperty(property.getName());
        } else {
            descr.addProperty(property.getName());
        }
    }

    protected boolean isExcluded(Element entityElem, String name) {
        for (Element excludeElem : entityElem.elements("exclude")) {
            if (name.equals(excludeElem.attributeValue("name"))) {
                return true;
            }
        }
        return false;
    }

    protected String elementText(Element entityElem, String name) {
        Element elem = entityElem.element(name);
        return elem == null ? null : StringUtils.trimToNull(elem.getText());
    }

    protected EntityDescr getNewEntityDescr(MetaClass metaClass, String searchableIfScript, String searchablesScript,
                                            boolean show) {
        return new EntityDescr(metaClass, searchableIfScript, searchablesScript, show);
    }
}

/*
 * A map from entity id to tooltip HTML that loads full-text-search hit text only when an id is
 * first read. get() checks whether the search result has a document for the id, fetches hit info
 * for the search term and that document through FilterResultService, formats it, and caches it.
 * Formatting turns the hit's property path into a caption. A single name is looked up in the
 * searched entity. A dotted name is looked up in the entity named by its first part. When no
 * property matches, the caption falls back to the "fileContent" message carrying a file name taken
 * from the path. The services are looked up from AppBeans when the map is built.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.chile.core.model.MetaProperty;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.thesis.core.app.FilterResultService;
import com.telsaria.thesis.core.entity.filter.FtsHitInfo;
import com.telsaria.thesis.core.entity.filter.ThesisFtsFilterResult;

import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LazyHitInfoMap extends HashMap<UUID, String> {

    protected static Log log = LogFactory.getLog(LazyHitInfoMap.class);

    protected String entityName;
    protected ThesisFtsFilterResult thesisFtsFilterResult;
    protected String searchTerm;

    protected FilterResultService filterService = AppBeans.get("ts_FilterResult");

    protected Metadata metadata = AppBeans.get(Metadata.NAME);
    protected Messages messages = AppBeans.get(Messages.NAME);

    protected final MetaClass fileMetaClass = metadata.getSession().getClassNN(FileDescriptor.class);

    public LazyHitInfoMap(String entityName, ThesisFtsFilterResult thesisFtsFilterResult, String searchTerm) {
        this.entityName = entityName;
        this.thesisFtsFilterResult = thesisFtsFilterResult;
        this.searchTerm = searchTerm;
    }

    @Override
    public String get(Object key) {

        // hit info is loaded on first access and cached
        if (!containsKey(key)) {

            // Keys are cast to UUID, so any other key type throws ClassCastException. Ids not in
            // the result return "" and are not cached, so each read checks again.
            if (!thesisFtsFilterResult.containsDoc((UUID) key))
                return "";

            // The formatted text is cached even when it is "", so a hit without text is fetched
            // only once per id.
            put((UUID) key, toolTipMessage(filterService.getHitInfo(searchTerm, thesisFtsFilterResult.getDocId((UUID) key))));
        }
        return super.get(key);
    }

    protected String toolTipMessage(FtsHitInfo hit) {
        StringBuilder sb = new StringBuilder();
        // A null hit or empty hit text gives "".
        if (hit != null && !hit.getText().isEmpty()) {

            String fieldCaption = "";
            try {
                MetaProperty property = getMetaPropertyByName(hit.getProperty());
                if (property != null)
                    fieldCaption = createFieldName(hit.getProperty(), property);
                else {
                    // No matching property means the path names file content; for a non-file path
                    // the file name part is "".
                    fieldCaption = messages.formatMessage(getClass(), "fileContent", getFileNameValue(hit.getProperty()));
                }

            } catch (MetaClassNotFoundException e) {
                // An unknown linked entity leaves fieldCaption empty, so this hit yields ""
                // instead of an exception.
                log.warn(e);
            }
            if (StringUtils.isNotBlank(fieldCaption)) {
                // The output looks like <font size="2"><b>Caption: </b></font>hit text<br>.
                sb.append("<font size=\"2\">" + "<b>").append(fieldCaption).append(":" + " ").append("</b></font>");
                sb.append(hit.getText());
                sb.append("<br>");
            }
        }
        return sb.toString();
    }

    protected String createFieldName(String fieldName, MetaProperty property) {
        String[] parts = fieldName.split("\\.");

        // "title" gives the property caption alone, while "Doc.title" gives the caption of entity
        // Doc, a dot, then the property caption.
        if (parts.length == 1)
            return messages.getTools().getPropertyCaption(property);
        else {
            MetaClass mc = metadata.getClass(parts[0]);
            return messages.getTools().getEntityCaption(mc) + "." + messages.getTools().getPropertyCaption(property);
        }
    }

    protected String getFileNameValue(String fieldName) {
        StringBuilder sb = new StringBuilder();
        String[] parts = fieldName.split("\\.");

        String linkEntityName = parts[0];
        MetaClass metaClass = metadata.getSession().getClass(linkEntityName);
        if (parts.length > 1 && metaClass == fileMetaClass) {
            if (parts[1].equalsIgnoreCase("fileContent")) {
                for (int i = 2; i < parts.length; i++) {
                    sb.append(parts[i]);
                    if (i < parts.length - 1)
                        sb.append(".");
                }
            }
        }
        return sb.toString();
    }

    protected MetaProperty getMetaPropertyByName(String fieldName) throws MetaClassNotFoundException {
        String[] parts = fieldName.split("\\.");

        // Only parts[1] of a dotted path is looked up: "A.b.c" searches property b in entity A and
        // ignores c.
        if (parts.length == 1)
            return findPropertyIgnoreRegister(metadata.getClass(entityName), fieldName);
        else {
            String linkEntityName = parts[0];
            MetaClass metaClass = metadata.getSession().getClass(linkEntityName);
            if (metaClass == null)
                throw new MetaClassNotFoundException("metaClass : " + linkEntityName + " not found");
            else return findPropertyIgnoreRegister(metaClass, parts[1]);
        }
    }

    protected MetaProperty findPropertyIgnoreRegister(MetaClass metaClass, String property) {
        for (MetaProperty metaProperty : metaClass.getProperties()) {
            // Names are compared case-insensitively, and the first matching property wins; no
            // match returns null.
            if (metaProperty.getName().equalsIgnoreCase(property))
                return metaProperty;
        }
        return null;
    }
}

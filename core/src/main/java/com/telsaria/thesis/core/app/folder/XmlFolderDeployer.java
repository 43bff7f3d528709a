/*
 * Deploys app folders from an XML document whose root holds folder elements, persisting one built
 * folder entity per element in a single transaction. For each element, prepareFolderBuilder looks
 * up an existing folder by name through AppFoldersAPI and decides whether to skip it. Otherwise it
 * fills an AppFolderBuilder from the element's children, using AppFoldersXmlWorkerBean to
 * normalise the process folder XML and to read role names. deploy persists and flushes each result
 * before moving to the next element.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.folders.AppFolderBuilder;
import com.telsaria.thesis.core.entity.TsProcAppFolder;

import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component(XmlFolderDeployer.NAME)
public class XmlFolderDeployer {

    public static final String NAME = "ts_FolderDeployer";
    @Inject
    protected Persistence persistence;
    @Inject
    protected AppFoldersXmlWorkerBean appFoldersXmlWorkerBean;

    @Inject
    protected AppFoldersAPI appFoldersAPI;

    /**
     * Parsing happens before the transaction opens, so malformed content fails without starting
     * one.
     */
    public void deploy(String content) {
        Document document = Dom4j.readDocument(content);

        Transaction tx = persistence.createTransaction();
        try {
            EntityManager em = persistence.getEntityManager();
            Element rootElement = document.getRootElement();
            List<Element> folderList = Dom4j.elements(rootElement, "folder");
            for (Element folder : folderList) {
                AppFolderBuilder appFolderBuilder = prepareFolderBuilder(folder);
                if (appFolderBuilder != null) {
                    // Flushing after each folder sends its writes before the next folder is looked
                    // up and built.
                    em.persist((Entity) appFolderBuilder.build());
                    em.flush();
                }
            }
            tx.commit();
        } finally {
            // Always ends the transaction; if anything above threw, the commit is skipped for
            // every folder in the content, not just the failing one.
            tx.end();
        }
    }

    protected AppFolderBuilder prepareFolderBuilder(Element folder) {
        Element name = folder.element("name");
        TsProcAppFolder foundFolder = appFoldersAPI.findAppFolder(name == null ? null : name.getTextTrim(), false);
        // An existing folder is left alone when it is marked deleted or when overwriteByInit is
        // false or null; for example, overwriteByInit null gives isNotTrue(null) = true, so that
        // element is skipped.
        if (foundFolder != null && (foundFolder.isDeleted() || BooleanUtils.isNotTrue(foundFolder.getOverwriteByInit()))) {
            return null;
        } else {
            Element entity = folder.element("entity");
            Element sortOrder = folder.element("sortOrder");
            Element quantityScript = folder.element("quantityScript");
            Element visibilityScript = folder.element("visibilityScript");
            Element cardsSelectScript = folder.element("cardsSelectScript");
            Element parent = folder.element("parent");
            Element filterComponentId = folder.element("filterComponentId");
            Element filterQuery = folder.element("filterQuery");
            Element filterJoin = folder.element("filterJoin");

            AppFolderBuilder appFolderBuilder = AppBeans.get(AppFolderBuilder.class);
            // A missing sortOrder becomes 0, but a present non-numeric one throws
            // NumberFormatException, which aborts the whole deploy. The found folder, possibly
            // null, is handed to the builder together with the values read from the element.
            appFolderBuilder.setName(name == null ? null : name.getTextTrim())
                    .setFolder(foundFolder)
                    .setEntity(entity == null ? null : entity.getTextTrim())
                    .setSortOrder(sortOrder == null ? 0 : Integer.parseInt(sortOrder.getTextTrim()))
                    .setQuantitySript(quantityScript == null ? null : quantityScript.getTextTrim())
                    .setVisibilityScript(visibilityScript == null ? null : visibilityScript.getTextTrim())
                    .setCardsSelectScript(cardsSelectScript == null ? null : cardsSelectScript.getTextTrim())
                    .setParent(parent == null ? null : parent.getTextTrim())
                    .setFilterQuery(filterQuery == null ? null : filterQuery.getTextTrim())
                    .setFilterJoin(filterJoin == null ? null : filterJoin.getTextTrim())
                    .setFilterComponentId(filterComponentId == null ? null : filterComponentId.getTextTrim())
                    .setProcAppFolderXml(appFoldersXmlWorkerBean.generateProcAppFolderXml(folder))
                    .addConditions(folder)
                    .setRoles(appFoldersXmlWorkerBean.getRoleNames(folder));
            return appFolderBuilder;
        }
    }
}

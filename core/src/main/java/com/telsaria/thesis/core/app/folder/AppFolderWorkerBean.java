/*
 * Implements AppFoldersAPI: it collects folder names declared in XML descriptor files under the
 * directory set by thesis.foldersDir, and finds a stored ProcAppFolder by name inside its own
 * transaction with a chosen soft-deletion mode.
 */
package com.telsaria.thesis.core.app.folder;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.entity.TsProcAppFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component("ts_AppFolderWorkerBean")
public class AppFolderWorkerBean implements AppFoldersAPI {

    private static Log log = LogFactory.getLog(AppFolderWorkerBean.class);

    @Inject
    protected Persistence persistence;

    /**
     * Reads each .xml file in the configured directory and appends the trimmed text of every
     * folder/name element followed by a comma, e.g. "Inbox,Outbox,", keeping the trailing comma. A
     * missing directory yields an empty string.
     */
    @Override
    public String getDefaultThesisAppFoldersName() {
        StringBuilder resultMessage = new StringBuilder();
        String foldersDirPath = AppContext.getProperty("thesis.foldersDir");
        File foldersDir = new File(foldersDirPath);
        if (foldersDir.exists()) {
            File[] folderDescriptors = foldersDir.listFiles(
                    (dir, fileName) -> fileName.endsWith(".xml")
            );
            for (File folderDescriptor : folderDescriptors) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(folderDescriptor);
                    String xmlContent = IOUtils.toString(fis);
                    Document document = Dom4j.readDocument(xmlContent);
                    Element rootElement = document.getRootElement();
                    List<Element> folderList = Dom4j.elements(rootElement, "folder");
                    for (Element folder : folderList) {
                        Element name = folder.element("name");
                        if (name != null) {
                            resultMessage.append(name.getTextTrim()).append(",");
                        }
                    }

                } catch (IOException | RuntimeException e) {
                    log.error(StringUtils.abbreviate(e.getMessage(), 1000));
                } finally {
                    IOUtils.closeQuietly(fis);
                }
            }
        }
        return resultMessage.toString();
    }

    /**
     * softDeletionMode is applied to the entity manager before the query, so false lets
     * soft-deleted folders match; only the first matching folder is returned.
     */
    @Override
    public TsProcAppFolder findAppFolder(String name, boolean softDeletionMode) {
        Transaction tx = persistence.getTransaction();
        TsProcAppFolder folder;
        try {
            EntityManager em = persistence.getEntityManager();
            em.setSoftDeletion(softDeletionMode);
            folder = em.createQuery("select f from wf$ProcAppFolder f where f.name = :name", TsProcAppFolder.class)
                    .setParameter("name", name)
                    .getFirstResult();
            tx.commit();
        } finally {
            tx.end();
        }
        return folder;
    }

    /**
     * Defaults to soft-deletion mode on.
     */
    @Override
    public TsProcAppFolder findAppFolder(String name) {
        return findAppFolder(name, true);
    }
}

/*
 * Lists application folders after substituting the portal user named in the request. It writes one
 * folder element per folder with id, parent id, name, localized name, item count, long URL and an
 * unread flag. preProcessRequest runs before processRequest, so the substitution is in place
 * before the folders are loaded.
 */
package com.telsaria.thesis.portal.portalintegration.endpoint;

import com.telsaria.cuba.core.app.FoldersService;
import com.telsaria.cuba.core.entity.AppFolder;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.UrlService;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class GetAppFoldersEndpoint extends AbstractPortalEndpoint {

    @Override
    protected Element processRequest(Element requestElement, Document responseDocument, Map<String, Object> preProcessResult) throws Exception {
        Element response = responseDocument.addElement("GetAppFoldersResponse", SCHEMA_URI);

        FoldersService foldersService = AppBeans.get(FoldersService.class);
        UrlService urlService = AppBeans.get(UrlService.class);

        List<AppFolder> appFolders = foldersService.loadAppFolders();
        for (AppFolder appFolder : appFolders) {
            Element folderEl = response.addElement("folder");
            folderEl.addElement("id").setText(appFolder.getId().toString());
            // Root folders get an empty parentId element rather than no element, so every folder
            // has the same shape.
            folderEl.addElement("parentId").setText(appFolder.getParent() == null ? "" : appFolder.getParent().getId().toString());
            folderEl.addElement("name").setText(appFolder.getName());
            folderEl.addElement("locName").setText(appFolder.getLocName());
            // A folder with no computed count is reported as "0".
            folderEl.addElement("quantity").setText(appFolder.getQuantity() == null ? "0" : appFolder.getQuantity().toString());
            folderEl.addElement("url").setText(urlService.getFolderLongUrl(appFolder));
            // The flag is "true" only when the item style is exactly "cardremind". Any other
            // style, including null, gives "false".
            folderEl.addElement("hasUnreadNotifications").setText("" + StringUtils.equals("cardremind", appFolder.getItemStyle()));
        }

        return response;
    }

    @Override
    protected Map<String, Object> preProcessRequest(Element requestElement, Document responseDocument) throws Exception {
        substituteUser(requestElement);
        return null;
    }
}

/*
 * Adds document office data to the link datasource parameters under the key that DocLinkDatasource
 * reads, and offers link removal only for documents that are not versions of another.
 */
package com.telsaria.thesis.web.ui.common.links.doc;

import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.web.ui.common.links.CardLinksFrame;

import java.util.Map;

import javax.inject.Inject;

public class DocLinksFrame extends CardLinksFrame {

    @Inject
    protected DatasourceImpl<DocOfficeData> docOfficeDataDs;

    @Override
    protected void putParamsToCardLinkDs(Map params) {
        super.putParamsToCardLinkDs(params);
        // When the screen has no office data datasource, the key is left unset and the link
        // datasource gets null for it.
        if (docOfficeDataDs != null) {
            params.put("custom$docOfficeData", docOfficeDataDs.getItem());
        }
    }

    @Override
    protected boolean isRemoveButtonVisible() {
        return cardDs.getItem() instanceof Doc && ((Doc) cardDs.getItem()).getVersionOf() == null;
    }
}

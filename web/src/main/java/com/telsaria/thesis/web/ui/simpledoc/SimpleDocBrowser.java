package com.telsaria.thesis.web.ui.simpledoc;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.basicdoc.browse.AbstractDocBrowser;

import java.util.Map;

/**
 * Browser of simple documents: the document browser whose create actions make simple documents.
 */
public class SimpleDocBrowser<T extends Doc> extends AbstractDocBrowser<T> {

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Set after super.init, which sets the general document entity name.
        entityName = "df$SimpleDoc";
    }
}

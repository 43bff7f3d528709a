/*
 * Registers a loader for df$SimpleDoc. Its base query keeps distinct simple documents that are not
 * templates, not archived and not versions of another, and sorts them by dateTime from newest to
 * oldest.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import javax.annotation.ManagedBean;

@ManagedBean(SimpleDocFolderCardsLoader.NAME)
public class SimpleDocFolderCardsLoader extends AbstractEntityFolderCardsLoader {

    public final static String NAME = "thesis_simpleDocFolderCardsLoader";

    @Override
    protected String getApplicableEntityName() {
        return "df$SimpleDoc";
    }

    @Override
    public String getQuery() {
        return "select distinct d from df$SimpleDoc d where d.template = false and d.versionOf is null and d.isArchivedDoc = false order by d.dateTime desc";
    }
}

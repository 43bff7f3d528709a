/*
 * Registers a loader for df$Doc. Its base query selects distinct documents that are not templates,
 * not archived and not versions of another document, ordered by dateTime with the newest first.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import javax.annotation.ManagedBean;

@ManagedBean(DocFolderCardsLoader.NAME)
public class DocFolderCardsLoader extends AbstractEntityFolderCardsLoader {

    public static final String NAME = "thesis_docFolderCardsLoader";

    @Override
    protected String getApplicableEntityName() {
        return "df$Doc";
    }

    @Override
    public String getQuery() {
        return "select distinct d from df$Doc d where d.template = false and d.versionOf is null and d.isArchivedDoc = false order by d.dateTime desc";
    }
}

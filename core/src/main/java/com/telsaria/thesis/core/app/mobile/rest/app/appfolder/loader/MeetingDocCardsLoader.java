/*
 * Registers a loader for df$MeetingDoc. Its base query drops templates and versions of other
 * meeting documents and orders by dateTime descending. Unlike the contract, document and simple
 * document queries, it has no isArchivedDoc condition.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.appfolder.loader;

import javax.annotation.ManagedBean;

@ManagedBean(MeetingDocCardsLoader.NAME)
public class MeetingDocCardsLoader extends AbstractEntityFolderCardsLoader {

    public final static String NAME = "thesis_meetingDocFolderCardsLoader";

    @Override
    protected String getApplicableEntityName() {
        return "df$MeetingDoc";
    }

    @Override
    protected String getQuery() {
        return "select distinct d from df$MeetingDoc d " +
                "   where d.template = false " +
                "   and d.versionOf is null order by d.dateTime desc";
    }

}

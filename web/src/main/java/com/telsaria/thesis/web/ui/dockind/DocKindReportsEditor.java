/*
 * Edits the reports linked to a document kind, stored as DocKindReport link entities. Adding a
 * report from the token list creates a link to the edited kind in reportsDs and hides that report
 * in allReportsDs. Removing a link deletes it from reportsDs and offers its report in allReportsDs
 * again.
 */
package com.telsaria.thesis.web.ui.dockind;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocKindReport;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class DocKindReportsEditor extends AbstractEditor {

    @Inject
    protected TokenList listReports;
    @Inject
    protected CollectionDatasource<Report,UUID> allReportsDs;
    @Inject
    protected CollectionDatasource<DocKindReport,UUID> reportsDs;

    @Inject
    private Metadata metadata;

    @Override
    public void init(Map<String, Object> params){
        super.init(params);

        // The links are loaded in init, before setItem binds the kind.
        reportsDs.refresh();

        listReports.setItemChangeHandler(new TokenList.ItemChangeHandler() {

            @Override
            public void addItem(Object item) {
                // The new link's category is whatever getItem() returns at the moment of adding.
                DocKindReport dr = metadata.create(DocKindReport.class);
                dr.setReport((Report)item);
                dr.setCategory((DocKind) getItem());
                reportsDs.addItem(dr);

                allReportsDs.excludeItem((Report)item);
            }

            @Override
            public void removeItem(Object item) {
                // removeItem receives the link, not the Report, so the report to offer again is
                // read from the link.
                reportsDs.removeItem((DocKindReport)item);
                allReportsDs.includeItem(((DocKindReport)item).getReport());
            }
        });
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        // The window caption becomes the kind's name.
        setCaption(((DocKind)getItem()).getName());
    }
}

/*
 * Replaces the report browser's remove action with one that refuses to delete reports still linked
 * to a document kind. After the parent's init, the table gets the action built by
 * createRemoveReportAction. When removal is confirmed, confirmAndRemove asks getDocKindWithReports
 * for the names of linked kinds. It then either hands over to the normal confirm-and-remove or
 * shows an error listing those names.
 */
package com.telsaria.thesis.gui.report.browse;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.reports.entity.Report;
import com.telsaria.reports.gui.report.browse.ReportBrowser;
import com.telsaria.thesis.core.entity.DocKind;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

/**
 * Change remove report action for check of doc kind using.
 *
 */
public class TsReportBrowser extends ReportBrowser {

    @Inject
    protected DataService dataService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        reportsTable.addAction(createRemoveReportAction(reportsTable));
    }

    protected String getDocKindWithReports(Set<Report> reports) {
        // Loads the document kinds whose id appears as the category of a DocKindReportReport row
        // pointing at one of the given reports.
        LoadContext<DocKind> loadContext = new LoadContext(DocKind.class);
        loadContext.setQueryString("select d from df$DocKind d " +
                "where d.id in (select rp.category.id from df$DocKindReportReport rp " +
                "where rp.report.id in :reportsId)")
                .setParameter("reportsId", reports);

        Collection<String> collection = new LinkedList<>();
        for (DocKind docKind : dataService.loadList(loadContext)) {
            collection.add(docKind.getName());
        }

        // Names are joined with ", ", so kinds "A" and "B" give "A, B"; with no matching kinds the
        // join of the empty list is an empty string.
        return StringUtils.join(collection, ", ");
    }

    /**
     * A factory method, so a subclass can supply a different remove action without overriding
     * init.
     */
    protected Action createRemoveReportAction(ListComponent reportsTable) {
        return new TsRemoveReportAction(reportsTable);
    }

    protected class TsRemoveReportAction extends RemoveAction {

        public TsRemoveReportAction(ListComponent target) {
            super(target);
        }

        @Override
        protected void confirmAndRemove(final Set selected) {
            String docKindsWithReports = getDocKindWithReports(selected);
            // An empty result means no kind uses the selection, so normal confirmation and removal
            // go ahead. Otherwise nothing is removed and the kind names are formatted into the
            // "isExistDocKindWithReports" message.
            if (docKindsWithReports == null || docKindsWithReports.isEmpty()) {
                super.confirmAndRemove(selected);
            } else {
                showNotification(formatMessage("isExistDocKindWithReports",
                        docKindsWithReports), Frame.NotificationType.ERROR);
            }
        }
    }
}

/*
 * Supplies the cards shown for the project currently selected in the window's "projectDs"
 * datasource, combining tasks and documents linked to that project. Each reload clears the
 * collection, reads the selected project, runs two "card-project" view queries with the project id
 * as a parameter, and stores every result keyed by its id. Without a project datasource or a
 * selected project the collection stays empty.
 */
package com.telsaria.thesis.web.ui.projectgroup;

import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Project;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ProjectCardDatasource extends CollectionDatasourceImpl<Card, UUID> {

    @Override
    protected void loadData(Map<String, Object> params) {
        // Clearing first means a missing datasource or an empty selection leaves no cards from the
        // previous project.
        data.clear();

        CollectionDatasourceImpl<Project, UUID> projectDs = (CollectionDatasourceImpl<Project, UUID>) dsContext.get("projectDs");
        if (projectDs == null)
            return;

        Project project = projectDs.getItem();
        if (project == null)
           return;

        // The same one-entry parameter map feeds both queries, so both filter on the selected
        // project's id.
        Map<String, Object> param = Collections.singletonMap("custom_project", project.getId());

        List<Card> cards = new ArrayList<>(1);
        {
            LoadContext ctx = new LoadContext(Task.class).setView("card-project");
            ctx.setQueryString("select t from tm$Task t join t.projects pr where pr.id = :custom_project").setParameters(param);
            cards.addAll(dataSupplier.loadList(ctx));
        }

        {
            LoadContext docCtx = new LoadContext(Doc.class).setView("card-project");
            // Only documents that are not templates and are not versions of another document are
            // listed, which keeps one card per document.
            docCtx.setQueryString("select t from df$Doc t join t.projects pr where pr.id = :custom_project and t.template = false and t.versionOf is null").setParameters(param);
            cards.addAll(dataSupplier.loadList(docCtx));
        }

        // Cards are keyed by id, so a card returned by both queries would appear only once.
        for (Card card : cards)
            this.data.put(card.getId(), card);
    }
}

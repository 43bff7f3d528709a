/*
 * Builds a reply tree of the documents a correspondent sent or received. loadTree takes the
 * correspondent from the first listed datasource found in the screen's context. findRootDocs loads
 * non-template, non-version documents that have the correspondent as sender or as addressee, and
 * buildTree arranges them by their response-to links. When the correspondent comes from a
 * collection datasource, an item change listener added once makes the tree reload whenever the
 * selection changes.
 */
package com.telsaria.thesis.web.ui.correspondencehistory;

import com.telsaria.bali.datastruct.Node;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CorrespondentCorrespondenceHistoryDatasource extends AbstractTreeTableDatasource {

    /**
     * Order matters: the first name present in the context supplies the correspondent.
     */
    protected String[] datasourceNames = new String[] {"individualDs", "companyDs", "employeeDs",
                                                        "departmantDs", "correspondentDs", "departmentsDs"};

    /**
     * Keeps the refresh listener from being added again, since loadTree can run many times,
     * including from that listener's own refresh.
     */
    protected boolean listenerIsAdded = false;

    protected DataService dataService = AppBeans.get(DataService.class);

    protected Metadata metadata = AppBeans.get(Metadata.class);

    protected Set<Doc> findRootDocs(Correspondent correspondent) {
        LoadContext<Doc> ctx = new LoadContext<>(Doc.class);
        ctx.setView(metadata.getViewRepository().getView(Doc.class, "correspondenceHistory"));
        ctx.setQueryString("select d from df$Doc d where d.docOfficeData.sender.id = :correspondent " +
                        "and d.template = false and d.versionOf is null").setParameter("correspondent", correspondent);
        // Collecting into a HashSet means a document matched by both queries appears once, relying
        // on Doc equality.
        Set<Doc> docs = new HashSet<>(dataService.loadList(ctx));

        // The same load context is reused; the second query string and parameter replace the first
        // ones.
        ctx.setView(metadata.getViewRepository().getView(Doc.class, "correspondenceHistory"));
        ctx.setQueryString("select d from df$Doc d join d.docOfficeData dod join dod.docOfficeDataAddressees a " +
                        "where a.addressee.id = :correspondent and d.template = false and d.versionOf is null")
                                                .setParameter("correspondent", correspondent);
        docs.addAll(dataService.loadList(ctx));
        return docs;
    }

    @Override
    protected Tree loadTree(Map params) {
        Datasource datasource = null;
        CollectionDatasource collectionDatasource = null;

        // the first datasource found in the context supplies the correspondent
        for (String name : datasourceNames) {
            // Once either holder is set, the remaining names are skipped, so at most one of the
            // two is ever assigned.
            if (collectionDatasource == null && datasource == null) {
                // A collection datasource also gets the item change listener; any other non-null
                // datasource is only read.
                if (getDsContext().get(name) instanceof CollectionDatasource) {
                    collectionDatasource = (CollectionDatasource) getDsContext().get(name);

                    if (!listenerIsAdded) {
                        assert collectionDatasource != null;
                        collectionDatasource.addItemChangeListener(e -> refresh());
                        listenerIsAdded = true;
                    }
                } else if (getDsContext().get(name) != null) {
                    datasource = getDsContext().get(name);
                }
            }
        }

        Correspondent correspondent = null;
        if (datasource != null) {
            correspondent = (Correspondent) datasource.getItem();
        } else if (collectionDatasource != null) {
            correspondent = (Correspondent) collectionDatasource.getItem();
        }

        // With no correspondent an empty tree is returned and no queries run.
        if (correspondent == null)
            return new Tree(new ArrayList());

        Collection<Doc> docs = findRootDocs(correspondent);
        return buildTree(docs);
    }

    /**
     * A document is a root when it answers nothing or answers a document outside the loaded set.
     * For example, with A, B replying to A, and C replying to an unloaded D, the roots are A and
     * C, and B becomes A's child.
     */
    protected Tree buildTree(Collection<Doc> docs) {
        List<Doc> roots = new ArrayList<>();

        for (Doc doc : docs) {
            Doc responseToDoc = doc.getDocOfficeData().getResponseToDoc();
            if (responseToDoc == null || !docs.contains(responseToDoc))
                roots.add(doc);
        }

        // Removing the roots from the passed collection, which is modified in place, means
        // buildHierarchy searches only non-root documents for children.
        for (Doc root : roots) {
            docs.remove(root);
        }

        List<Node<Doc>> rootNodes = new ArrayList<>();

        for (Doc root : roots) {
            rootNodes.add(buildHierarchy(root, docs));
        }

        return new Tree(rootNodes);
    }

    protected Node<Doc> buildHierarchy(Doc root, Collection<Doc> docs) {
        Node<Doc> node = new Node<>(root);

        for (Doc doc : docs) {
            // The children are the documents whose response-to equals this node, and the recursion
            // descends through replies of replies.
            if (root.equals(doc.getDocOfficeData().getResponseToDoc())) {
                node.addChild(buildHierarchy(doc, docs));
            }
        }
        return node;
    }
}

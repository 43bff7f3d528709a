/*
 * Supplies a tree table of card deadline info, built page by page by the deadline info service
 * with the configured short date format. The total comes from the service's count of deadline
 * cards, and size counts only non-root nodes.
 */
package com.telsaria.thesis.web.ui;

import com.google.common.primitives.Ints;
import com.telsaria.bali.datastruct.Tree;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.AbstractTreeTableDatasource;
import com.telsaria.cuba.gui.logging.UIPerformanceLogger;
import com.telsaria.thesis.core.app.CardDeadlineInfoService;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;
import com.telsaria.thesis.web.app.CardDeadlineComponentConfig;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.log4j.Logger;
import org.perf4j.StopWatch;
import org.perf4j.log4j.Log4JStopWatch;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(CardDeadlineDatasource.NAME)
@Scope("prototype")
public class CardDeadlineDatasource extends AbstractTreeTableDatasource<CardDeadlineInfo, UUID> {

    public static final String NAME = "thesis_CardDeadlineDatasource";

    @Inject
    protected CardDeadlineComponentConfig cardDeadlineComponentConfig;

    @Inject
    protected CardDeadlineInfoService cardDeadlineInfoService;

    @Override
    protected Tree<CardDeadlineInfo> loadTree(Map<String, Object> params) {
        StopWatch sw = new Log4JStopWatch("CardDeadlineDatasource#loadTree", Logger.getLogger(UIPerformanceLogger.class));

        // Passes this datasource's first result and max results, so the service returns a single
        // page.
        Tree<CardDeadlineInfo> cardDeadlineInfoTree = cardDeadlineInfoService.
                getCardDeadlineInfoTree(cardDeadlineComponentConfig.getShortDateFormat(), getFirstResult(), getMaxResults());

        sw.stop();

        return cardDeadlineInfoTree;
    }

    @Override
    public int getCount() {
        // Ints.checkedCast throws IllegalArgumentException when the service count does not fit in
        // an int.
        return Ints.checkedCast(cardDeadlineInfoService.getDeadlineCardsCount());
    }

    @Override
    public int size() {
        // Reports zero while no tree is loaded, the datasource is not initialized or it is
        // suspended.
        if (tree == null || state == Datasource.State.NOT_INITIALIZED || suspended) {
            return 0;
        }

        // корневые узлы не учитываются
        int rootNodesCount = tree.getRootNodes().size();
        // If toList gives 7 nodes of which 2 are roots, size is 5; with no roots the result is 0.
        return rootNodesCount == 0 ? 0 : tree.toList().size() - rootNodesCount;
    }

}

/*
 * Limits the shared process-menu builder to `Doc` cards and narrows when one action may be run on
 * several selected cards at once. The inherited `cards` collection must hold at least one card,
 * because its first card stands in for the whole selection. That card's state and process code
 * decide whether bulk actions are offered. A bulk "Registration.NotCompleted" action is skipped
 * when the current user holds both the Initiator and Secretary roles in the Registration process.
 */
package com.telsaria.thesis.web.ui.simpledoc;

import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.web.ui.common.processmenu.AbstractProcessMenuBuilderAction;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(DocProcessMenuBuilderAction.NAME)
@Scope("prototype")
public class DocProcessMenuBuilderAction extends AbstractProcessMenuBuilderAction {

    public static final String NAME = "thesis_DocProcessMenuBuilderAction";

    @Override
    public boolean isApplicable(Card card) {
        return card instanceof Doc;
    }

    @Override
    public boolean isMultipleActionAvailable() {
        // `iterator().next()` throws `NoSuchElementException` on an empty selection, so this
        // method must only be called with at least one card chosen.
        Card mainCard = cards.iterator().next();
        // States are compared by exact string equality, so the surrounding commas are part of the
        // match. For example, ",Improvement," blocks bulk actions here, while a state string
        // carrying other text around it would not match.
        return super.isMultipleActionAvailable() &&
                !",ResolutionProcessing,".equals(mainCard.getState()) &&
                !",Improvement,".equals(mainCard.getState()) &&
                !",Registration,".equals(mainCard.getState()) &&
                // Для процесса регистрации массовые действия недоступны в состояниях NotCompleted и Registration
                (!"Registration".equals(mainCard.getProc().getCode())
                        || (!",NotCompleted,".equals(mainCard.getState())
                        && !",Registration,".equals(mainCard.getState())));
    }

    @Override
    public String getCardsNotEqualMessage() {
        return messages.getMessage(DocProcessMenuBuilderAction.class, "processMenu.msg.docsNotEqual");
    }

    @Override
    public void processCommonAction(CollectionDatasource collectionDatasource,
                                    Map<Card, AssignmentInfo> cardAssignmentInfoMap, String commonAction) {
        Card mainCard = cards.iterator().next();
        // The base action runs unless all three conditions hold together. For example, a user who
        // is both Initiator and Secretary choosing "Registration.NotCompleted" gets no action at
        // all, while a user holding only one of the roles gets the normal behaviour.
        if (!"Registration.NotCompleted".equals(commonAction)
                || !userSessionTools.isCurrentUserInProcRole(mainCard, "Registration", "Initiator")
                || !userSessionTools.isCurrentUserInProcRole(mainCard, "Registration", "Secretary")) {
            super.processCommonAction(collectionDatasource, cardAssignmentInfoMap, commonAction);
        }
    }
}

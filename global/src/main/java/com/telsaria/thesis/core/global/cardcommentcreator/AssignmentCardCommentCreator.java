/*
 * Builds a card comment tied to a workflow assignment. The assignment is read from the same
 * parameter map the base creator reads card, parent, type and text from, and the base comment is
 * then filled with assignment-specific fields.
 */
package com.telsaria.thesis.core.global.cardcommentcreator;

import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.workflow.core.entity.Assignment;

import java.util.Map;

/**
 * AssignmentCardCommentCreator is a ready callable component to create assignment card comment.
 * Call the method {@link #createCardComment()} to create an assignment card comment.
 */
public class AssignmentCardCommentCreator extends CardCommentCreator {

    public static String NAME = "thesis_AssignmentCardCommentCreator";
    public static String ASSIGNMENT_PARAM = "assignment";

    protected Assignment assignment;

    public AssignmentCardCommentCreator(Map<String, Object> params) {
        super(params);
        assignment = (Assignment)params.get(ASSIGNMENT_PARAM);
    }

    public Assignment getAssignment() {
        return assignment;
    }

    public void setAssignment(Assignment assignment) {
        this.assignment = assignment;
    }

    @Override
    public TsCardComment createCardComment() {
        // The base call supplies card, creation time, flattened parent and sender. The lines after
        // it add the card's localized state, the assignment's localized outcome, and the text with
        // the current user's mention stripped by getComment.
        TsCardComment cardComment = super.createCardComment();
        cardComment.setCommentType(getCardCommentType());
        cardComment.setState(getCard().getLocState());
        cardComment.setOutcome(getAssignment().getLocOutcomeResult());
        cardComment.setComment(getComment());
        cardComment.setAssignment(getAssignment());

        return cardComment;
    }
}

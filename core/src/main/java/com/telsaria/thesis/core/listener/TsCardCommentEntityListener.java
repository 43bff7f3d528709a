/*
 * After a TsCardComment row is inserted, asks CardCommentWorker to mark the card's comments for
 * the session user, passing the new comment along.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.listener.AfterInsertEntityListener;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardCommentWorker;
import com.telsaria.thesis.core.entity.TsCardComment;

import java.sql.Connection;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(TsCardCommentEntityListener.NAME)
public class TsCardCommentEntityListener implements AfterInsertEntityListener<TsCardComment> {

    public static final String NAME = "thesis_TsCardCommentEntityListener";

    @Inject
    protected CardCommentWorker cardCommentWorker;
    @Inject
    protected UserSessionSource userSessionSource;

    @Override
    public void onAfterInsert(TsCardComment entity, Connection conn) {
        // When a substitution is active the substituted user is taken, so the marking is done for
        // the user being acted for rather than the logged-in account.
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        cardCommentWorker.markCardCommentsInclude(entity.getCard(), user, entity);
    }
}

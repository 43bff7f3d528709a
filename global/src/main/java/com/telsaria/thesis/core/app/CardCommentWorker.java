/*
 * Worker contract for card comments: it persists comments, marks them against a card and sending
 * user, returns new or recently created comments, reindexes a comment by id, and sends
 * notifications.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface CardCommentWorker {

    String NAME = "thesis_CardCommentWorker";

    TsCardComment persistCardComment(TsCardComment cardComment);

    /**
     * Takes the card, the user the comment comes from, and the comment itself.
     */
    void markCardCommentsInclude(Card card, User fromUser, TsCardComment cardComment);

    List<TsCardComment> getAllNewCardComments();

    List<TsCardComment> getCardCommentsCreatedAfter(Card card, Date date);

    void sendNotifications();

    /**
     * The collection holds comment ids, while CardCommentService names the same argument cardIds.
     */
    void updateCardComments(User user, Collection<UUID> cardCommentIds);

    void reindexCardComment(UUID cardCommentId);

    /**
     * Установить периодичность запуска задачи отправки писем. Для тестирования.
     *
     * @param minutes Время в минутах между запусками задачи рассылки
     */
    void setPeriod(int minutes);
}

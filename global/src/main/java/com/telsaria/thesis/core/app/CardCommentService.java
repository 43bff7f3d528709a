package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.TsCardComment;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Client-facing facade for card comments; most methods mirror CardCommentWorker.
 */
public interface CardCommentService {

    /**
     * Bean name of the service.
     */
    String NAME = "thesis_CardCommentService";

    /**
     * Activity name under which comment events are recorded.
     */
    String COMMENT_ACTIVITY = "Comment";

    /**
     * Saves the given comment and returns the persisted instance, which callers should use from
     * then on.
     */
    TsCardComment persistCardComment(TsCardComment cardComment);

    /**
     * limit caps how many users are suggested for the given search string.
     */
    List<User> getUsersForSuggestion(String searchString, int limit);

    /**
     * Returns all comments that are still new.
     */
    List<TsCardComment> getAllNewCardComments();

    /**
     * Rebuilds the index entry of one comment.
     */
    void reindexCardComment(UUID cardCommentId);

    /**
     * Grants every listed user access to the card.
     */
    void permitSecurityAccess(Card card, List<User> users);

    /**
     * Установить временную таблицу пользователю, обладающему пермиссией, и проверить версии комментариев на пермишн
     *
     * @param user    пользователь, обладающий пермиссией
     * @param cardIds идентификаторы карточек, связанных с комментариями, которые надо проверить на пермишн
     */
    void updateCardComments(User user, Collection<UUID> cardIds);

    /**
     * Returns the card's comments created after the given moment.
     */
    List<TsCardComment> getCardCommentsCreatedAfter(Card card, Date date);

    /**
     * Установить периодичность запуска задачи отправки писем. Для тестирования.
     *
     * @param period Время в минутах между запусками задачи рассылки
     */
    void setCardCommentWorkerPeriod(int period);
}

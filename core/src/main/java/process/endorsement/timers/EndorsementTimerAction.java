/*
 * Runs when an endorsement timer expires. It reads the user reference from the timer parameters,
 * reloads that user and the timer's card in one transaction, and persists a CardInfo notice that
 * carries the localised overdue text and the process execution id.
 */
package process.endorsement.timers;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.timer.TimerAction;
import com.telsaria.workflow.core.timer.TimerActionContext;

/**
 * Tells the user of an overdue assignment (timer parameter "user", an {@link EntityLoadInfo}) by a
 * notice on the card.
 */
public class EndorsementTimerAction implements TimerAction {

    @Override
    public void execute(TimerActionContext context) {
        EntityLoadInfo userInfo = EntityLoadInfo.parse(context.getParams().get("user"));
        AppBeans.get(Persistence.class).runInTransaction(em -> {
            // The class comes from the parsed reference, so the user is loaded as whatever entity
            // class was recorded in the parameter.
            User user = (User) em.find(userInfo.getMetaClass().getJavaClass(), userInfo.getId());
            Card card = em.find(Card.class, context.getCard().getId());
            // If either entity was deleted after the timer was set, no notice is written.
            if (user == null || card == null) {
                return;
            }
            CardInfo cardInfo = AppBeans.get(Metadata.class).create(CardInfo.class);
            cardInfo.setType(0);
            cardInfo.setCard(card);
            cardInfo.setUser(user);
            cardInfo.setJbpmExecutionId(context.getJbpmExecutionId());
            cardInfo.setDescription(AppBeans.get(Messages.class)
                    .formatMessage(getClass(), "assignmentOverdue", card.getDescription()));
            em.persist(cardInfo);
        });
    }
}

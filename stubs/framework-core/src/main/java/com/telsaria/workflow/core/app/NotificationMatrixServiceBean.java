/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import org.springframework.stereotype.Service;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * {@link NotificationMatrixService} of the core tier: the users of the card's roles, but the excluded ones, get what
 * the process's notification matrix ({@link NotificationMatrix}, bean {@link NotificationMatrixAPI#NAME}) gives
 * for the state, once per channel, with the messages the client's generator makes.
 */
@Service(NotificationMatrixService.NAME)
public class NotificationMatrixServiceBean implements NotificationMatrixService {

    @Inject
    protected Persistence persistence;

    @Inject
    protected NotificationMatrixAPI notificationMatrix;

    @Override
    public void notify(Card card, String state, List<User> excludedUsers,
                       NotificationMatrixMessage.MessageGenerator messageGenerator) {
        NotificationMatrix matrixBean = (NotificationMatrix) notificationMatrix;
        List<CardRole> roles;
        Card stored;
        try (Transaction tx = persistence.createTransaction()) {
            stored = persistence.getEntityManager().find(Card.class, card.getId());
            roles = stored == null || stored.getRoles() == null ? new ArrayList<>() : new ArrayList<>(stored.getRoles());
            for (CardRole role : roles) {
                role.getUser();
            }
            tx.commit();
        }
        if (stored == null) {
            return;
        }
        Map<String, String> matrix = matrixBean.getMatrix(stored.getProc());
        if (matrix.isEmpty()) {
            return;
        }
        List<User> mailList = new ArrayList<>(excludedUsers);
        List<User> trayList = new ArrayList<>(excludedUsers);
        List<User> smsList = new ArrayList<>(excludedUsers);
        for (CardRole role : roles) {
            matrixBean.notifyUser(stored, role, null, matrix, state, mailList, trayList, smsList, messageGenerator);
        }
    }
}

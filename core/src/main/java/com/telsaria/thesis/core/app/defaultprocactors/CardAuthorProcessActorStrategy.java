/*
 * Supplies the user for a default process actor that has no fixed user. It returns the current or
 * substituted session user, but only when that user holds the security role linked to the actor's
 * process role. It is registered as a component under NAME, the same value that getId returns.
 */
package com.telsaria.thesis.core.app.defaultprocactors;

import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.entity.Card;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Used to assign the current user in case where there is no user associated with the default process actor.
 */
@Component(CardAuthorProcessActorStrategy.NAME)
public class CardAuthorProcessActorStrategy implements DefaultProcessActorAssignmentStrategy {
    /**
     * Used both as the bean name and as the strategy id. The map from AppBeans.getAll is keyed by
     * bean name, so an actor's strategy id must equal this string for the strategy to be found.
     */
    public static final String NAME = "ts_CardAuthorProcessActorStrategy";
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected Messages messages;

    @Override
    public String getId() {
        return NAME;
    }

    @Override
    public User getUser(TsDefaultProcActor defaultProcessActor, Card card) {
        Preconditions.checkNotNull(defaultProcessActor);
        Preconditions.checkNotNull(defaultProcessActor.getProcRole());
        // A fixed user on the actor always wins over the session user.
        if (defaultProcessActor.getUser() != null)
            return defaultProcessActor.getUser();

        User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();

        Role role = defaultProcessActor.getProcRole().getRole();
        // If the process role has no security role, any current user qualifies. Otherwise null is
        // returned, and getDefaultActorsForCard then drops the actor because it has no user.
        if (role != null && !userSessionTools.isCurrentUserInRole(role.getName())) {
            return null;
        }

        return currentUser;
    }

    @Override
    public String getCaption() {
        // The caption is resolved from the message pack of this class by the key "AssignToAuthor".
        return messages.getMessage(CardAuthorProcessActorStrategy.class, "AssignToAuthor");
    }
}

/*
 * Contract for assigning default actors: getId must match an actor's strategy id, getUser may
 * return null when no user fits, and getCaption labels the strategy.
 */
package com.telsaria.thesis.core.app.defaultprocactors;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.entity.Card;

import javax.annotation.Nullable;

public interface DefaultProcessActorAssignmentStrategy {
    String getId();

    @Nullable
    User getUser(TsDefaultProcActor defaultProcessActor, Card card);

    String getCaption();
}

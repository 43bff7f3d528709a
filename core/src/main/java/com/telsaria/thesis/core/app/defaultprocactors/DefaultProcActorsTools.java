/*
 * Loads a process's default actors, fills in missing users by asking the strategy bean named by
 * each actor's strategy id, and filters the result down to actors that may be added to a card.
 * loadDefaultActors runs inside a transaction and sets computed users on copies of the loaded
 * actors. getDefaultActorsForCard builds on it, making sure the process roles are loaded. It then
 * drops actors that have no user, are blocked by the document kind, already sit on the card
 * read-only, or target a single-user role that is already filled. It also builds the strategy
 * caption list, ordered by caption.
 */
package com.telsaria.thesis.core.app.defaultprocactors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.telsaria.bali.datastruct.Pair;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.TypedQuery;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.thesis.utils.NewTx;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.DefaultProcActor;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@Component(DefaultProcActorsTools.NAME)
public class DefaultProcActorsTools {

    public static final String NAME = "ts_defaultProcessActorsTools";

    @Inject
    protected Persistence persistence;

    public Map<String, String> getDefaultActorStrategiesCaptionsMap() {
        // Keyed by bean name; each strategy shown registers under the same NAME that its getId
        // returns.
        final Map<String, DefaultProcessActorAssignmentStrategy> strategies = AppBeans.getAll(DefaultProcessActorAssignmentStrategy.class);

        // A LinkedHashMap keeps the sorted insertion order, so callers iterate strategies by
        // caption text.
        Map<String, String> result = Maps.newLinkedHashMap();
        List<Pair<String, String>> entries = Lists.newArrayList();

        for (Map.Entry<String, DefaultProcessActorAssignmentStrategy> entry : strategies.entrySet()) {
            entries.add(new Pair<String, String>(entry.getKey(), entry.getValue().getCaption()));
        }
        // Sorts ascending by caption; when the first caption is null, the comparator places that
        // entry first.
        entries = Ordering.from((Comparator<Pair<String, String>>) (o1, o2) -> o1.getSecond() == null ? -1 : o1.getSecond().compareTo(o2.getSecond())).sortedCopy(entries);

        for (Pair<String, String> entry : entries) {
            result.put(entry.getFirst(), entry.getSecond());
        }

        return result;
    }

    public List<TsDefaultProcActor> loadDefaultActors(Card card, Proc proc) {
        Preconditions.checkNotNull(proc);
        return persistence.getTransaction().execute(em -> {
            // The left join keeps actors with no user so a strategy can fill one in. Actors whose
            // user is deleted or inactive are excluded.
            TypedQuery<TsDefaultProcActor> query = em.createQuery(
                    "select a from wf$DefaultProcActor a " +
                            "left outer join a.user u " +
                            "   where a.procRole.proc.id = :processId " +
                            "   and ((u.deleteTs is null " +
                            "           and u.active = true) " +
                            "       or u is null)",
                    TsDefaultProcActor.class);
            query.setViewName("edit");
            query.setParameter("processId", proc.getId());

            List<TsDefaultProcActor> actors = query.getResultList();
            List<TsDefaultProcActor> actorsCopy = Lists.newArrayList();
            for (TsDefaultProcActor actor : actors) {
                actorsCopy.add(processDefaultProcActor(actor, card));
            }

            return actorsCopy;
        });
    }

    protected TsDefaultProcActor processDefaultProcActor(TsDefaultProcActor actor, Card card) {
        // The computed user is set on the result of InstanceUtils.copy rather than on the actor
        // loaded in this transaction.
        TsDefaultProcActor actorCopy = (TsDefaultProcActor) InstanceUtils.copy(actor);
        if (actorCopy.getUser() == null) {
            // Receives the original actor, whose user is null just as the copy's is.
            actorCopy.setUser(calculateDefaultProcessActorUser(actor, card));
        }
        return actorCopy;
    }

    protected User calculateDefaultProcessActorUser(TsDefaultProcActor defaultProcessActor, Card card) {
        final Map<String, DefaultProcessActorAssignmentStrategy> strategies = AppBeans.getAll(DefaultProcessActorAssignmentStrategy.class);

        // An unknown or null strategy id yields no strategy, and the actor's own user is returned
        // instead; that user is null when called from processDefaultProcActor.
        DefaultProcessActorAssignmentStrategy strategy = strategies.get(defaultProcessActor.getStrategyId());
        if (strategy != null) {
            return strategy.getUser(defaultProcessActor, card);
        }

        // If the default process actor has a user, but no appropriate strategy is found - return its own user
        if (defaultProcessActor.getUser() != null)
            return defaultProcessActor.getUser();
        else
            return null;
    }

    public List<TsDefaultProcActor> getDefaultActorsForCard(Card card, Proc proc) {
        // Copied into a new list because Iterables.removeIf below mutates it.
        List<TsDefaultProcActor> defaultProcActors = Lists.newArrayList(loadDefaultActors(card, proc));
        if (CollectionUtils.isEmpty(defaultProcActors)) {
            return Lists.newArrayList();
        }
        // getProcessRoleByCode iterates proc.getRoles(), so a process loaded without roles is
        // re-read with the "edit" view in a new transaction.
        if (!PersistenceHelper.isLoaded(proc, "roles")) {
            proc = NewTx.find(proc.getClass(), proc.getId(), "edit");
        }
        // The lambda needs an effectively final reference, and proc may have been reassigned
        // above.
        final Proc finalProc = proc;
        Iterables.removeIf(defaultProcActors, actor -> !isDefaultProcActorAvailableToAddition(card, finalProc, actor));
        return defaultProcActors;
    }

    protected boolean isDefaultProcActorAvailableToAddition(Card card, Proc proc, DefaultProcActor dpa) {
        User user = dpa.getUser();
        if (user == null) {
            return false;
        }
        // When the document kind disables adding actors, only actors for the Initiator process
        // role survive.
        if (card instanceof Doc && BooleanUtils.isTrue(((Doc) card).getDocKind().getDisableAddProcessActors())
                && !"Initiator".equals(dpa.getProcRole().getCode())) {
            return false;
        }

        // An actor is kept only if its user has no read-only card role for this process role and
        // the role is not already filled for single-user roles.
        return !isExistReadOnlyCardRole(dpa.getProcRole().getCode(), user, proc, card.getRoles()) &&
                isProcessRoleEmpty(dpa.getProcRole().getCode(), user, proc, card.getRoles());
    }

    /**
     * Return true if the process role with procRoleCode is not found, or the card has no card role of that
     * process role with a filled user, except for roles that support multiple users.
     */
    protected boolean isProcessRoleEmpty(String procRoleCode, User user, Proc proc, Collection<CardRole> existingCardRoles) {
        ProcRole procRole = getProcessRoleByCode(procRoleCode, proc);
        if (procRole == null) {
            return true;
        }
        if (existingCardRoles != null) {
            for (CardRole cr : existingCardRoles) {
                // Card roles of multi-user process roles never block, so several users can share
                // such a role.
                if (isMultipleUsersNotSupportedByRole(cr, proc) && procRole.equals(cr.getProcRole()) && cr.getUser() != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Return true if checked {@code cardRole} doesn't support multiple cardRoles of its type on card.
     */
    protected boolean isMultipleUsersNotSupportedByRole(CardRole cardRole, Proc proc) {
        // For example, a TaskManagement card role with code 20-Executor counts as single-user even
        // when its process role allows multiple users.
        return BooleanUtils.isNotTrue(cardRole.getProcRole().getMultiUser()) ||   // If multiple users are not allowed for this procRole
                ("TaskManagement".equals(proc.getCode()) && "20-Executor".equals(cardRole.getCode()));     // or special case for the TaskManagement executor role
    }

    /**
     * Return true if card role with procRoleCode and specified user exists and is marked as readonly.
     */
    protected boolean isExistReadOnlyCardRole(String procRoleCode, User user, Proc proc, Collection<CardRole> existingCardRoles) {
        ProcRole procRole = getProcessRoleByCode(procRoleCode, proc);
        if (procRole == null) {
            return false;
        }
        if (existingCardRoles != null) {
            for (CardRole cr : existingCardRoles) {
                if (procRole.equals(cr.getProcRole()) && user.equals(cr.getUser())) {
                    // Returns the read-only flag of the first card role matching both process role
                    // and user; the cast requires the card role to be a TsCardRole.
                    return ((TsCardRole) cr).getReadonly();
                }
            }
        }
        return false;
    }

    protected ProcRole getProcessRoleByCode(String processRoleCode, Proc proc) {
        ProcRole procRole = null;
        // The loop does not break, so if several roles share the code, the last match is returned.
        for (ProcRole pr : proc.getRoles()) {
            if (processRoleCode.equals(pr.getCode())) {
                procRole = pr;
            }
        }
        return procRole;
    }
}

/*
 * Builds unsaved CardRole entities for a card from the default process actors that
 * DefaultProcActorsTools returns for a given process. getDefaultCardRoles first reloads the card
 * through the view from getCardDefaultActorsInitView, so its roles and procs are loaded. It then
 * asks defaultProcessActorsAlreadyAdded whether to skip, and otherwise maps each default actor to
 * one role. The new roles point at the reloaded card, but nothing here persists them or adds them
 * to the card's role collection.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.roles;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.thesis.core.app.defaultprocactors.DefaultProcActorsTools;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.defaultactor.TsDefaultProcActor;
import com.telsaria.workflow.core.app.cardroles.CardRolesFrameWorker;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.ManagedBean;
import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Component for managing card roles
 */

@ManagedBean(CardRolesManager.NAME)
public class CardRolesManager {
    public static final String NAME = "thesis_CardRolesManager";

    @Inject
    protected Persistence persistence;

    @Inject
    protected Metadata metadata;

    @Inject
    protected DefaultProcActorsTools defaultProcActorsTools;

    @Inject
    protected ViewRepository viewRepository;

    @Inject
    protected CardRolesFrameWorker cardRolesFrameWorker;

    /**
     * Creates roles for the default process actors of the card, unless they were already added
     *
     * @param card - The card
     * @param proc - The proc
     * @return The list of new roles
     */
    public List<CardRole> getDefaultCardRoles(Card card, @Nonnull Proc proc) {
        // The view must include roles and procs, because the skip check reads getProcs and the
        // sort-order fallback reads getRoles on the reloaded card.
        final View view = getCardDefaultActorsInitView(card);
        // The card passed in may lack these attributes, so it is reloaded by class and id in its
        // own transaction; every later step uses the result, not the argument.
        final Card reloadedCard = persistence.getTransaction().execute(new Transaction.Callable<Card>() {
            @Override
            public Card call(EntityManager em) {
                return em.find(card.getClass(), card.getId(), view);
            }
        });
        // Returns an empty mutable list, not null, when the card is a Task or already has this
        // process.
        if (defaultProcessActorsAlreadyAdded(reloadedCard, proc)) {
            return Lists.newArrayList();
        }

        List<TsDefaultProcActor> defaultActors = defaultProcActorsTools.getDefaultActorsForCard(reloadedCard, proc);
        ArrayList<CardRole> cardRoles = Lists.newArrayList();
        for (TsDefaultProcActor defaultActor : defaultActors) {
            CardRole cardRole = metadata.create(CardRole.class);
            cardRole.setCard(reloadedCard);
            cardRole.setProcRole(defaultActor.getProcRole());
            // The role code is copied from the actor's process role, so each default actor needs a
            // non-null process role.
            cardRole.setCode(defaultActor.getProcRole().getCode());

            cardRole.setUser(defaultActor.getUser());
            cardRole.setNotifyByEmail(defaultActor.getNotifyByEmail());

            // An explicit sort order from the actor is used as is; otherwise the worker derives
            // one from the roles already on the reloaded card, which do not include roles built
            // earlier in this loop.
            if (defaultActor.getSortOrder() != null) {
                cardRole.setSortOrder(defaultActor.getSortOrder());
            } else {
                cardRolesFrameWorker.assignNextSortOrder(cardRole, reloadedCard.getRoles());
            }

            cardRoles.add(cardRole);
        }
        return cardRoles;
    }

    /*
    * Returns true for tasks, or if the proc collection of given card contains a process
    * with the id of passed proc, otherwise - false
    */
    protected boolean defaultProcessActorsAlreadyAdded(Card reloadedCard, final Proc proc) {
        // Tasks count as already having their actors, so getDefaultCardRoles never creates default
        // roles for a Task.
        if (reloadedCard instanceof Task) {
            return true;
        }

        // A null or empty proc list gives false. Matching is by proc id, and CardProc entries
        // without a proc are skipped; for example, procs with ids A and B checked against a proc
        // with id B give true.
        List<CardProc> cardProcs = reloadedCard.getProcs();
        if (CollectionUtils.isNotEmpty(cardProcs)) {
            Optional<CardProc> procWithEqualCodeOptional =
                    Iterables.tryFind(cardProcs, new Predicate<CardProc>() {
                        @Override
                        public boolean apply(CardProc input) {
                            return input.getProc() != null && proc.getId().equals(input.getProc().getId());
                        }
                    });
            return procWithEqualCodeOptional.isPresent();
        }
        return false;

    }

    /**
     * Starts from the entity's "_local" view and adds roles, procs and, only for Doc instances,
     * docKind, each with its own named view.
     */
    protected View getCardDefaultActorsInitView(Card card) {
        View view = viewRepository.getView(card.getClass(), "_local");
        view.addProperty("roles", viewRepository.getView(CardRole.class, "card-edit"));
        view.addProperty("procs", viewRepository.getView(CardProc.class, "w-card-proc"));
        if (card instanceof Doc) {
            view.addProperty("docKind", viewRepository.getView(DocKind.class, "browse"));
        }
        return view;
    }
}

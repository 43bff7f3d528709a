/*
 * Decides which workflow processes a mobile client may offer for a card. Processes are first
 * loaded per entity type and filtered by the mobile flag, the process's card type list and the
 * current user's roles. getProcessIdsAvailableToStart then narrows that list per card, using the
 * card's state, its process actions manager and the document kind's process list. The type-level
 * list is passed in, so it can be loaded once and reused for many cards of one type.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.process;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.app.TaskWorker;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.core.global.ExtendedEntitiesUtils;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManagerFactory;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.springframework.stereotype.Component;

@SuppressWarnings("unused")
@Component(MobileClientCardProcessesManager.NAME)
public class MobileClientCardProcessesManager {

    public static final String NAME = "thesis_mobileClientCardProcessesManager";

    @Inject
    protected Persistence persistence;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected TaskWorker taskWorker;

    @Inject
    protected CardProcessActionsManagerFactory wfActionsManagerFactory;

    public List<TsProc> loadProcessesAvailableForCardMetaClass(MetaClass metaClass) {
        if (metaClass == null) {
            return Lists.newArrayList();
        }
        MetaClass originalMetaClass = ExtendedEntitiesUtils.getCurrentOrOriginal(metaClass);
        // Tasks skip the query: only the default task process is offered, and only if it is
        // flagged for the mobile client, without the card type or role filters.
        if (originalMetaClass.getName().equals("tm$Task")) {
            List<TsProc> procs = Lists.newArrayList();
            TsProc taskProc = (TsProc) taskWorker.getDefaultProc();
            if (BooleanUtils.isTrue(taskProc.getAvailableForMobileClient()))
                procs.add(taskProc);
            return procs;
        } else {
            // cardTypes holds comma-delimited entity names, so a name matches as %,name,%, and
            // ,df$Doc,tm$Task, matches df$Doc. Both the given class name and its original are
            // tried. A process passes when it has no role or when the current or substituted user
            // holds that role through a non-deleted user role.
            return persistence.getTransaction().execute((Transaction.Callable<List<TsProc>>) em -> em.createQuery("select p from ts$Proc p left join p.availableRole availableRole " +
                    "   where p.availableForMobileClient = true " +
                    "   and (p.cardTypes is null " +
                    "       or p.cardTypes = '' " +
                    "       or p.cardTypes like :cardType " +
                    "       or p.cardTypes like :originalCardType) " +
                    "   and (availableRole is null " +
                    "       or exists (select u from sec$UserRole u " +
                    "           where u.user.id = :userId " +
                    "           and u.role.id = availableRole.id " +
                    "           and u.deleteTs is null)) order by p.name", TsProc.class)
                    .setParameter("cardType", "%," + metaClass.getName() + ",%")
                    .setParameter("originalCardType", "%," + originalMetaClass.getName() + ",%")
                    .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                    .getResultList());
        }
    }

    /**
     * By default, no process is offered for a card that already has a jBPM process id.
     */
    public List<UUID> getProcessIdsAvailableToStart(Card card, List<TsProc> processesForCardType) {
        return getProcessIdsAvailableToStart(card, processesForCardType, false);
    }

    public List<UUID> getProcessIdsAvailableToStart(Card card, List<TsProc> processesForCardType, boolean ignoreStartedProcess) {
        // Returns null, not an empty list, for a new card, no candidates, a subtask or a card
        // already bound to a process (unless ignored).
        if (PersistenceHelper.isNew(card) || CollectionUtils.isEmpty(processesForCardType)
                || disableStartProcess(card) || (card.getJbpmProcessId() != null && !ignoreStartedProcess))
            return null;
        CardProcessActionsManager<Card> processActionsManager = wfActionsManagerFactory.getCardProcessActionsManager(card);
        boolean startProcessEnabled = processActionsManager.isStartProcessEnabled(card);
        if (!startProcessEnabled)
            return null;

        List<UUID> ids = Lists.newArrayList();

        List<String> availableForCardKindProcCodes = getAvailableForCardKindProcCodes(card);

        // A candidate is kept only if the kind allows its code (a null list allows all), the code
        // isn't excluded and a restart isn't forbidden; the result may be empty.
        for (TsProc proc : processesForCardType) {
            if ((availableForCardKindProcCodes == null || availableForCardKindProcCodes.contains(proc.getCode()))
                    && !processActionsManager.isProcCodeExcluded(card, proc.getCode())
                    && !processActionsManager.isRestartForbidden(card, proc))
                ids.add(proc.getId());
        }
        return ids;
    }

    protected boolean disableStartProcess(Card card) {
        // A task that has a primary task is a subtask, and no process is started from it.
        if (card instanceof Task) {
            return ((Task) card).getPrimaryTask() != null;
        }
        return false;
    }

    // get proc codes from DocKind
    protected List<String> getAvailableForCardKindProcCodes(Card card) {
        if (card instanceof Doc) {
            DocKind docKind = ((Doc) card).getDocKind();
            // isFalse treats a null useAllProcs like true, so only an explicit false restricts; a
            // kind with no processes then returns an empty list, which allows none.
            if (docKind != null && BooleanUtils.isFalse(docKind.getUseAllProcs())) {
                List<String> availableForDocKindProcCodes = Lists.newArrayList();
                List<Proc> procs = docKind.getProcs();
                if (CollectionUtils.isNotEmpty(procs)) {
                    for (Proc proc : procs) {
                        availableForDocKindProcCodes.add(proc.getCode());
                    }
                }
                return availableForDocKindProcCodes;
            }
        }
        return null;
    }
}

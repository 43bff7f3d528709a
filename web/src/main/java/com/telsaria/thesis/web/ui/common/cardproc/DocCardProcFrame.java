/*
 * Adapts CardProcFrame to Doc cards: the process list is filtered by the document kind, and the
 * "Registration" process is not offered for documents that are already registered. Removing a
 * process is disabled while a role of that process is readonly, except on template documents. That
 * check is re-run whenever a role's readonly flag changes.
 */
package com.telsaria.thesis.web.ui.common.cardproc;

import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.TsCardRole;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;

public class DocCardProcFrame extends CardProcFrame {

    @Override
    protected Map<String, Object> getProcDsRefreshParams() {
        Map<String, Object> params = super.getProcDsRefreshParams();
        DocKind docKind = ((Doc) card).getDocKind();
        // Requires a doc kind on the card, since its id is read with no null check.
        params.put("docKindId", docKind.getId());
        return params;
    }

    @Override
    protected boolean needAddProcToCreateProcLookup(Proc proc) {
        boolean needAddProcToCreateProcLookup = super.needAddProcToCreateProcLookup(proc);
        if (!needAddProcToCreateProcLookup) {
            return false;
        }
        Doc doc = (Doc) card;
        // For a registered document, only a process with code "Registration" is excluded; an
        // unregistered document accepts every process the base class allows.
        return !doc.getRegistered() || !"Registration".equals(proc.getCode());
    }

    @Override
    protected boolean isRemoveProcessEnabled(@Nullable CardProc cardProc) {
        // Even when a role of the process is readonly, removal stays allowed on a template
        // document.
        return super.isRemoveProcessEnabled(cardProc) && (!isCardProcRolesHasBlockedUsers(cardProc) || ((Doc)card).getTemplate());
    }

    protected boolean isCardProcRolesHasBlockedUsers(CardProc cardProc) {
        // With no process or no card roles, there is nothing to block removal.
        if (cardProc == null || cardProc.getProc() == null) {
            return false;
        }
        List<CardRole> cardRoles = card.getRoles();
        if (CollectionUtils.isEmpty(cardRoles)) {
            return false;
        }
        // find returns the first matching role or null, so any single readonly role belonging to
        // this process makes this true.
        return CollectionUtils.find(cardRoles, object ->
                cardProc.getProc().equals(((TsCardRole) object).getProcRole().getProc())
                        && ((TsCardRole) object).getReadonly()
        ) != null;
    }

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Re-evaluates the remove button when a role's readonly property changes, but only while a
        // card process is selected.
        cardRolesDs.addItemPropertyChangeListener(e -> {
            if ("readonly".equals(e.getProperty()) && cardProcDs.getItem() != null) {
                removeProc.setEnabled(isRemoveProcessEnabled(cardProcDs.getItem()));
            }
        });
    }
}

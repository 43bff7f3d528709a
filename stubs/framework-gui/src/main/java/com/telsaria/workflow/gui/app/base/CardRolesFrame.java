/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardProc;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The frame of a card's process roles: who fills which role of the current process. Its roles
 * datasource holds the card roles of one process; required roles must be filled to validate.
 */
public class CardRolesFrame extends AbstractFrame {

    public static final String ALL_ROLES_ID = "ALL_ROLES";

    protected Card card;
    protected CardProc cardProc;
    protected Proc proc;
    protected boolean editable = true;
    protected List<String> requiredRolesCodes = new ArrayList<>();
    protected final Map<CardRole, Component> actorFieldsMap = new HashMap<>();

    /** The card roles of one process, taken from the card's roles. */
    public static class CardProcRolesDatasource extends CollectionPropertyDatasourceImpl<CardRole, UUID> {

        protected Proc proc;

        /** Shows the card's roles of that process (all of them when proc is null). */
        public void fillForProc(Proc proc) {
            this.proc = proc;
            detachListener(data.values());
            data.clear();
            java.util.Collection<CardRole> roles = getCollection();
            if (roles != null) {
                for (CardRole cr : roles) {
                    if (proc == null || (cr.getProcRole() != null && proc.equals(cr.getProcRole().getProc()))) {
                        data.put(cr.getId(), cr);
                        attachListener(cr);
                    }
                }
            }
            fireCollectionChanged(Operation.REFRESH, java.util.Collections.emptyList());
        }

        public Proc getProc() {
            return proc;
        }

        @Override
        protected void loadData(Map<String, Object> params) {
            java.util.Collection<CardRole> roles = getCollection();
            if (roles != null) {
                for (CardRole cr : roles) {
                    if (proc == null || (cr.getProcRole() != null && proc.equals(cr.getProcRole().getProc()))) {
                        data.put(cr.getId(), cr);
                        attachListener(cr);
                    }
                }
            }
        }
    }

    /** The roles datasource of the frame ("cardRolesDs" in its descriptor). */
    public CardProcRolesDatasource getRolesDs() {
        return getDsContext() == null ? null : getDsContext().get("cardRolesDs");
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public void setCardProc(CardProc cardProc) {
        this.cardProc = cardProc;
        if (cardProc != null) {
            procChanged(cardProc.getProc());
        }
    }

    /** Shows the roles of another process. */
    public void procChanged(Proc proc) {
        procChanged(proc, card);
    }

    public void procChanged(Proc proc, Card card) {
        this.proc = proc;
        this.card = card;
        fillForProc(proc);
    }

    public void fillForProc(Proc proc) {
        CardProcRolesDatasource ds = getRolesDs();
        if (ds != null) {
            ds.fillForProc(proc);
        }
    }

    /** Fills the process's roles with their default actors; nothing to fill without defaults. */
    public void initDefaultActors(Proc proc) {
        procChanged(proc);
    }

    /** Adds a card role of the process for the user. */
    public CardRole addProcActor(Proc proc, String roleCode, User user, boolean notifyByEmail, boolean notifyByCardInfo) {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        ProcRole procRole = null;
        if (proc != null && proc.getRoles() != null) {
            for (ProcRole pr : proc.getRoles()) {
                if (roleCode.equals(pr.getCode())) {
                    procRole = pr;
                }
            }
        }
        if (procRole == null) {
            return null;
        }
        CardRole cardRole = metadata.create(CardRole.class);
        cardRole.setCard(card);
        cardRole.setProcRole(procRole);
        cardRole.setCode(roleCode);
        cardRole.setUser(user);
        cardRole.setNotifyByEmail(notifyByEmail);
        cardRole.setNotifyByCardInfo(notifyByCardInfo);
        CardProcRolesDatasource ds = getRolesDs();
        if (ds != null) {
            ds.addItem(cardRole);
        }
        return cardRole;
    }

    /** Removes the card roles of the process's role held by the user. */
    public void removeProcActor(String roleCode, User user) {
        CardProcRolesDatasource ds = getRolesDs();
        if (ds == null) {
            return;
        }
        for (CardRole cr : new ArrayList<>(ds.getItems())) {
            if (roleCode.equals(cr.getCode()) && (user == null || user.equals(cr.getUser()))) {
                ds.removeItem(cr);
            }
        }
    }

    /** Adds an empty card role for each required role nobody fills yet. */
    public void fillMissingRoles() {
        CardProcRolesDatasource ds = getRolesDs();
        if (ds == null || proc == null || proc.getRoles() == null) {
            return;
        }
        for (ProcRole pr : proc.getRoles()) {
            boolean present = ds.getItems().stream().anyMatch(cr -> pr.equals(cr.getProcRole()));
            if (!present && requiredRolesCodes.contains(pr.getCode())) {
                addProcActor(proc, pr.getCode(), null, true, true);
            }
        }
    }

    /** Codes of the roles that must be filled, separated by commas. */
    public void setRequiredRolesCodesStr(String requiredRolesCodesStr) {
        requiredRolesCodes = requiredRolesCodesStr == null ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(requiredRolesCodesStr.split("\\s*,\\s*")));
    }

    public Map<CardRole, Component> getActorFieldsMap() {
        return actorFieldsMap;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    /** Every required role must have a user. */
    @Override
    public void validate() throws ValidationException {
        CardProcRolesDatasource ds = getRolesDs();
        if (ds == null) {
            return;
        }
        for (String code : requiredRolesCodes) {
            boolean filled = ds.getItems().stream().anyMatch(cr -> code.equals(cr.getCode()) && cr.getUser() != null);
            if (!filled) {
                throw new ValidationException(formatMessage("roleIsNotFilled", code));
            }
        }
    }
}

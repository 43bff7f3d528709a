/*
 * Builds the originator line and list texts that the mobile client shows for a workflow card.
 * getCardOriginatorInfo tries three sources in order. First comes the user holding the initiator
 * role of the card's own process, then the card's substituted creator. Last comes a plain-text
 * sender name, taken for documents from the office data or a database query and left as an empty
 * string for any other card. The list item and header texts return null here and are left to
 * subclasses.
 */
package com.telsaria.thesis.core.app.mobile.rest.app.card.info;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.CardOriginatorInfo;
import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.PersonCardOriginatorInfo;
import com.telsaria.thesis.core.app.mobile.rest.dto.cardinfo.StringCardOriginatorInfo;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.List;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(value = DefaultMobileClientCardInfoProvider.NAME)
public class DefaultMobileClientCardInfoProvider<T extends Card> implements MobileClientCardInfoProvider<T> {

    public static final String NAME = "thesis_defaultMobileClientCardInfoProvider";

    @Inject
    protected Persistence persistence;

    @Override
    public CardOriginatorInfo getCardOriginatorInfo(T card) {
        CardOriginatorInfo info = null;
        if (card.getProc() != null) {
            // The role must belong to the process the card runs, compared by process code, so an
            // initiator role from another process is ignored.
            CardRole cardRole = findRoleByCode(card, card.getProc().getCode(), getInitiatorRoleCode(card));
            if (cardRole != null) {
                info = createUserOriginatorInfo((TsUser) cardRole.getUser());
            }
        }
        if (info == null) {
            info = createUserOriginatorInfo((TsUser) card.getSubstitutedCreator());
        }
        return (info != null) ? info : createDocSenderOriginatorInfo(card);
    }

    protected String getInitiatorRoleCode(T card) {
        // Tasks use a different initiator role code from other cards; subclasses may override this
        // to supply their own code.
        if (card instanceof Task) {
            return "10-Initiator";
        }
        return "Initiator";
    }

    protected CardOriginatorInfo createUserOriginatorInfo(TsUser user) {
        if (user == null) {
            return null;
        }

        PersonCardOriginatorInfo cardOriginatorInfo = new PersonCardOriginatorInfo();

        // Only the first employee linked to the user supplies the avatar; a user with no
        // employees, or an employee without a mobile avatar, gets a null avatar id.
        Employee employee = (user.getEmployees() == null) ? null : Iterables.getFirst(user.getEmployees(), null);
        String avatarId = (employee == null) ? null :
                ((employee.getMobileAvatar() == null) ? null : employee.getMobileAvatar().getId().toString());
        cardOriginatorInfo.setUserId(user.getId());
        cardOriginatorInfo.setAvatarId(avatarId);
        cardOriginatorInfo.setPosition(user.getPosition());
        cardOriginatorInfo.setValue(user.getName());

        return cardOriginatorInfo;
    }

    @Override
    public List<String> getListItemInfo(T card) {
        return null;
    }

    @Override
    public List<String> getAdditionalHeaderInfo(T card) {
        return null;
    }

    /**
     * Returns the first role whose process role points at a process with the given code and whose
     * own code equals roleCode. It returns null when the card has no roles or none match; roles
     * with a missing process role or process are skipped.
     */
    protected CardRole findRoleByCode(Card card, final String processCode, final String roleCode) {
        if (CollectionUtils.isEmpty(card.getRoles())) {
            return null;
        }
        return Iterables.tryFind(card.getRoles(), new Predicate<CardRole>() {
            @Override
            public boolean apply(CardRole input) {
                return input.getProcRole() != null && input.getProcRole().getProc() != null
                        && processCode.equals(input.getProcRole().getProc().getCode()) &&
                        roleCode.equals(input.getCode());
            }
        }).orNull();
    }

    protected StringCardOriginatorInfo createDocSenderOriginatorInfo(final T card) {
        String value = null;
        if (card instanceof Doc) {
            value = getSenderName((Doc) card);
        }
        // A null or blank sender name becomes an empty string, so the client always gets a value.
        return new StringCardOriginatorInfo(StringUtils.defaultIfBlank(value, ""));
    }

    protected String getSenderName(final Doc doc) {
        // The loaded office data is used when it already holds a non-blank sender name, which
        // avoids a query.
        if (doc.getDocOfficeData() != null &&
                doc.getDocOfficeData().getSender() != null &&
                StringUtils.isNotBlank(doc.getDocOfficeData().getSender().getName())) {
            return doc.getDocOfficeData().getSender().getName();
        }

        // office data not loaded with the card, read the sender name from the database
        return persistence.createTransaction().execute(new Transaction.Callable<String>() {
            @Override
            public String call(EntityManager em) {
                return em.createQuery("select d.sender.name from df$DocOfficeData d where d.doc.id = :docId",
                        String.class)
                        .setParameter("docId", doc.getId())
                        .getFirstResult();
            }
        });
    }
}

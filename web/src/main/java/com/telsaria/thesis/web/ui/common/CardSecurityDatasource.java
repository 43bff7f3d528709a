/*
 * Holds the security items of one card: its roles and ACL entries. They are loaded through the
 * card security service when the "custom$card" parameter is present. While the card is still new,
 * added roles and ACLs are queued in two pending lists. getToCommit and getToCommitAcl set these
 * to the card in cardDs, and committed clears them once saved. For a saved card, removing an item
 * deletes its role or ACL permits straight away instead of queueing.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.CardSecurityService;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CardSecurityDatasource
        extends CollectionDatasourceImpl<SecurityItem, UUID>
{
    protected Card card;

    protected CardSecurityService cardSecurityService;

    /**
     * These lists only fill while the card is new. Each entry stays until committed reports it
     * saved or removeItem takes it out.
     */
    protected List<CardRole> toCommit = new ArrayList<>();
    protected List<CardAcl> toCommitAcl = new ArrayList<>();

    public CardSecurityDatasource() {
        // The service is looked up by bean name when the datasource is constructed.
        cardSecurityService = AppBeans.get("docflow_CardSecurityService");

    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override
    protected void loadData(Map<String, Object> params) {
        // Without a "custom$card" parameter, a refresh leaves the loaded items and the current
        // card unchanged.
        if(params.get("custom$card") != null){
            // Listeners are detached before the map is cleared, so the old items no longer notify
            // this datasource.
            for (SecurityItem entity : data.values()) {
                detachListener(entity);
            }
            data.clear();
            card = (Card) params.get("custom$card");
            List<SecurityItem> items = loadSecurityItems(card);
            for (SecurityItem securityItem : items) {
                data.put(securityItem.getId(), securityItem);
                attachListener(securityItem);
            }
        }
    }

    protected List<SecurityItem> loadSecurityItems(Card card){
        return cardSecurityService.getSecurityItems(card);
    }

    @Override
    public void addItem(SecurityItem item) throws UnsupportedOperationException {
        // Queueing depends on the card being new when the item is added. Items added after the
        // card is saved are not queued here.
        if(PersistenceHelper.isNew(card)) {
            if(item.getCardRole() != null)
              toCommit.add(item.getCardRole());
            if(item.getCardAcl() != null)
              toCommitAcl.add(item.getCardAcl());
        }
        super.addItem(item);
    }

    @Override
    public void removeItem(SecurityItem item) throws UnsupportedOperationException {
        if(item.getCardRole() != null) {
            // For a saved card, the role is deleted at once by a commit with no saved instances
            // and the role as the only removed instance.
            if (!PersistenceHelper.isNew(card))
                getDataSupplier().commit(new CommitContext(Collections.emptyList(), Collections.singleton(item.getCardRole())));
            else
                toCommit.remove(item.getCardRole());
        }
        CardAcl cardAcl = item.getCardAcl();
        if(cardAcl != null) {
            if(!PersistenceHelper.isNew(card))
                deletePermitsForUser(cardAcl);
            else
                toCommitAcl.remove(item.getCardAcl());
        }
        super.removeItem(item);
    }


    protected void deletePermitsForUser(CardAcl cardAcl) {
        cardSecurityService.deletePermitsForUser(cardAcl.getBaseAcl(), cardAcl.getCard(), cardAcl.getUser(), cardAcl.getCode());
    }

    public List<CardRole> getToCommit() {
        // The card is read from cardDs on every call, so the queued roles point to the card as it
        // stands at commit time.
        Card card = (Card) getDsContext().get("cardDs").getItem();
        for (CardRole cr : toCommit) {
            cr.setCard(card);
        }

        return toCommit;
    }

    public List<CardAcl> getToCommitAcl(){
        Card card = (Card) getDsContext().get("cardDs").getItem();
        for (CardAcl cr : toCommitAcl) {
            cr.setCard(card);
        }
        return toCommitAcl;
    }

    @Override
    public void committed(Set<Entity> entities) {
        // Saved entities are dropped from both queues so that a later commit does not send them
        // again.
        toCommit.removeAll(entities);
        toCommitAcl.removeAll(entities);
        super.committed(entities);
    }

    public boolean containsDynamicSecurity(User user, Integer code)
    {
        for (SecurityItem securityItem : data.values())
        {
            // Only items with both a user and an ACL can match. A null code matches only ACLs with
            // a null code, and code 5 matches an ACL with code 5 for the same user.
            if (securityItem.getUser() != null && securityItem.getCardAcl() != null)
                if (((code == null
                        && securityItem.getCardAcl().getCode() == null)
                        || (code != null
                        && code.equals(securityItem.getCardAcl().getCode())))
                        && securityItem.getUser().equals(user))
                {
                    return true;
                }
        }
        return false;
    }

}

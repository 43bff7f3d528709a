/*
 * A card security datasource for template cards. It loads the template's security items from the
 * service and deletes a user's permits against the ACL's template. Before the pending ACL entries
 * are handed out for commit, it binds each one to the template being edited.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.CardAcl;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

public class TemplateCardSecurityDatasource extends CardSecurityDatasource {
    @Override
    protected List<SecurityItem> loadSecurityItems(Card card) {
        return cardSecurityService.getTemplateSecurityItems(card);
    }

    @Override
    protected void deletePermitsForUser(CardAcl cardAcl) {
        // The ACL's template, not a card, is passed, followed by the flags false and true.
        cardSecurityService.deletePermitsForUser(cardAcl.getBaseAcl(), cardAcl.getTemplate(), cardAcl.getUser(), cardAcl.getCode(), false, true);
    }

    @Override
    public List<CardAcl> getToCommitAcl() {
        // The template is the current item of the "cardDs" datasource, so that datasource must
        // exist in the screen's context when commit data is requested.
        Entity card = getDsContext().get("cardDs").getItem();
        // Every pending entry is stamped on each call, so entries added after an earlier call are
        // covered too.
        for (CardAcl cr : toCommitAcl) {
            cr.setTemplate((Card) card);
        }
        return toCommitAcl;
    }
}

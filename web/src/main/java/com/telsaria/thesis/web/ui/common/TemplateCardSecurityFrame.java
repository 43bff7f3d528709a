/*
 * A card security frame for templates that swaps the add button's action. The new action grants
 * security access through the service with a third argument of true, while the rest of the frame's
 * behaviour comes from the base class.
 */
package com.telsaria.thesis.web.ui.common;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.SecurityItem;
import com.telsaria.thesis.web.actions.AddToSecurityAction;
import com.telsaria.workflow.core.entity.Card;

import java.util.List;

import javax.inject.Inject;

public class TemplateCardSecurityFrame extends CardSecurityFrame {
    @Inject
    protected DataService dataService;

    @Override
    protected void initActions() {
        super.initActions();

        // This runs after super.initActions(), so the action set here replaces whatever the base
        // class assigned to the button.
        addBtn.setAction(new AddToSecurityAction(this) {
            @Override
            protected List<SecurityItem> permitSecurityAccessForUser(Card card, User user) {
                return cardSecurityService.permitSecurityAccess(card, user, true);
            }
        });
    }
}

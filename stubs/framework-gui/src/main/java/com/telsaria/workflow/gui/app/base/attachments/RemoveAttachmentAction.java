/* Stand-in for the framework's GUI tier (workflow add-on), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.gui.app.base.attachments;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.ListComponent;
import com.telsaria.cuba.gui.components.actions.RemoveAction;
import com.telsaria.workflow.core.entity.Card;

import java.util.Set;

/**
 * Removes the selected attachments from the list. With a card getter the removal is committed at
 * once only when the card is saved (a new card's attachments go with the card).
 */
public class RemoveAttachmentAction extends RemoveAction {

    protected AttachmentCreator.CardGetter cardGetter;

    public RemoveAttachmentAction(ListComponent owner) {
        super(owner);
    }

    public RemoveAttachmentAction(ListComponent owner, boolean autocommit) {
        super(owner, autocommit);
    }

    public RemoveAttachmentAction(ListComponent owner, boolean autocommit, String id) {
        super(owner, autocommit, id);
    }

    public RemoveAttachmentAction(ListComponent owner, AttachmentCreator.CardGetter cardGetter, String id) {
        super(owner, true, id);
        this.cardGetter = cardGetter;
    }

    @Override
    protected void doRemove(Set selected, boolean autocommit) {
        if (cardGetter != null) {
            Card card = cardGetter.getCard();
            autocommit = autocommit && card != null && !PersistenceHelper.isNew(card);
        }
        super.doRemove(selected, autocommit);
    }
}

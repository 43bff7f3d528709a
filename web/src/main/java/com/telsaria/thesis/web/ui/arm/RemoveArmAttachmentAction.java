/*
 * Removes an attachment through the inherited remove action, setting autocommit just before
 * confirmation so the removal is committed at once only when the owning card is already persisted.
 */
package com.telsaria.thesis.web.ui.arm;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

public class RemoveArmAttachmentAction extends AbstractRemoveAttachmentAction {
    private static final long serialVersionUID = -5912958394607863731L;
    protected AttachmentCreator.CardGetter cardGetter;
    public RemoveArmAttachmentAction(Component owner, AttachmentCreator.CardGetter cardGetter, String id, CollectionDatasource collectionDatasource, ArmAttachmentFrame.AttachmentsHandler handler) {
        super(owner, false, id, collectionDatasource, handler);
        this.cardGetter = cardGetter;
    }

    @Override
    protected void confirmAndRemove(Entity entity) {
        // Without a cardGetter, autocommit keeps whatever value it already had; a card that is
        // still new gets false.
        if (cardGetter != null)
            autocommit = ! PersistenceHelper.isNew(cardGetter.getCard());
        super.confirmAndRemove(entity);
    }

    @Override
    protected void afterRemove(Entity entity) {
        super.afterRemove(entity);
    }
}

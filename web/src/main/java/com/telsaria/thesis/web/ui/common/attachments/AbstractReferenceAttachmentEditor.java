/*
 * Edits an attachment that belongs to a reference entity, adapting the inherited card attachment
 * editor. The attachment datasource takes its meta class from the edited item. Entity-level UPDATE
 * permission is also enough to allow changes. A new attachment committed into a parent datasource
 * has its file descriptor saved on its own first. Attachment type editing is left as a no-op.
 */
package com.telsaria.thesis.web.ui.common.attachments;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.Set;

import javax.inject.Inject;

public class AbstractReferenceAttachmentEditor extends ThesisCardAttachmentEditor {

    @Inject
    protected Security security;

    @Override
    protected void setAttachTypeEditable() {
    }

    @Override
    public void setItem(Entity item) {
        ((DatasourceImpl) attachmentDs).setMetaClass(item.getMetaClass());
        super.setItem(item);
    }

    @Override
    protected boolean isCurrentUserCanUpdateAttachment(Attachment attachment) {
        // Either the inherited check or UPDATE permission on the datasource's entity class is
        // enough.
        return super.isCurrentUserCanUpdateAttachment(attachment)
                || security.isEntityOpPermitted(attachmentDs.getMetaClass(), EntityOp.UPDATE);
    }

    @Override
    protected void internalCommitAndClose(Attachment attachment) {
        // Only a new attachment in PARENT commit mode takes this path; anything else uses the
        // inherited commit.
        if (PersistenceHelper.isNew(attachment) && attachmentDs.getCommitMode().equals(Datasource.CommitMode.PARENT)) {
            // commit the file descriptor first
            if (needSave) {
                // The descriptor is committed straight through the data supplier, and the returned
                // instance replaces the one on the attachment. The first element is taken because
                // the context is built from that single descriptor.
                Set<Entity> committedEntities = getDsContext().getDataSupplier()
                        .commit(new CommitContext(fileDs.getItem()));
                getItem().setFile((FileDescriptor) committedEntities.iterator().next());
            }

            // In PARENT mode this passes the attachment to the parent datasource, not to storage,
            // before the window closes with the commit action id.
            attachmentDs.commit();
            super.close(COMMIT_ACTION_ID, true);
        } else {
            super.internalCommitAndClose(attachment);
        }
    }
}

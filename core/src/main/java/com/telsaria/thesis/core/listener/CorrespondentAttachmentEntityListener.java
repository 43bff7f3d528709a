/*
 * Keeps a correspondent's hasAttachments flag in line with its attachments. The flag is set when
 * an attachment is inserted and recomputed from the remaining collection when one is deleted.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.listener.BeforeDeleteEntityListener;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.CorrespondentAttachment;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component("thesis_CorrespondentAttachmentEntityListener")
public class CorrespondentAttachmentEntityListener implements
        BeforeInsertEntityListener<CorrespondentAttachment>,
        BeforeDeleteEntityListener<CorrespondentAttachment> {

    @Inject
    protected Persistence persistence;

    @Override
    public void onBeforeInsert(CorrespondentAttachment entity, EntityManager em) {
        // The correspondent is reloaded by id from the current entity manager. If it is not found,
        // the flag is left alone; an attachment with no correspondent fails here on the id lookup.
        Correspondent c = persistence.getEntityManager().find(Correspondent.class, entity.getCorrespondent().getId());
        if (c != null) {
            c.setHasAttachments(true);
        }
    }

    /**
     * Если данное вложение удаляется - необходимо удалить его из коллекции существующих вложений данного контрагента.
     * Помимо этого, если у данного контрагента больше не осталось вложений - необходимо проставить в соответствующем
     * поле соответствующее значение.
     */
    @Override
    public void onBeforeDelete(CorrespondentAttachment entity, EntityManager em) {
        Correspondent correspondent = entity.getCorrespondent();

        correspondent.getCorrespondentAttachments().remove(entity);
        // For example, with two attachments, deleting one leaves one behind and the flag stays
        // true. Deleting the last one empties the collection and sets the flag to false.
        correspondent.setHasAttachments(!correspondent.getCorrespondentAttachments().isEmpty());
    }

}

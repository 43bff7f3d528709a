/*
 * Specialises the workflow attachment so that it can belong to one correspondent, stored in
 * CORRESPONDENT_ID and read lazily.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.workflow.core.entity.Attachment;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

@Entity(name = "df$CorrespondentAttachment")
@DiscriminatorValue("G")
@Listeners("thesis_CorrespondentAttachmentEntityListener")
public class CorrespondentAttachment extends Attachment {

    private static final long serialVersionUID = 2626293482217878971L;

    /**
     * Owning side of Correspondent.correspondentAttachments; setting this field is what links the
     * row.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "CORRESPONDENT_ID")
    protected Correspondent correspondent;

    public Correspondent getCorrespondent() {
        return correspondent;
    }

    public void setCorrespondent(Correspondent correspondent) {
        this.correspondent = correspondent;
    }
}

/*
 * Replaces the workflow CardAttachment entity through @Extends and adds three columns: a portal
 * publish state, a main-attachment flag and a sign flag. copyFrom fills this attachment from
 * another one field by field. It can optionally keep the source creator and timestamp and share
 * the source signatures.
 */
package com.telsaria.thesis.core.entity;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.thesis.core.enums.PortalPublishState;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Set;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity(name = "ts$CardAttachment")
@DiscriminatorValue("Z")
@Extends(CardAttachment.class)
public class ThesisCardAttachment extends CardAttachment {

    private static final long serialVersionUID = -2774623636126987106L;

    /**
     * Stores the id of a PortalPublishState, and the accessors convert it; null maps to null when
     * setting.
     */
    @Column(name = "PORTAL_PUBLISH_STATE")
    protected String portalPublishState;

    /**
     * New attachments start as not main and, below, as to be signed.
     */
    @Column(name = "MAIN")
    protected Boolean main = false;

    @Column(name = "SIGN")
    protected Boolean sign = true;
    
    public PortalPublishState getPortalPublishState() {
        return PortalPublishState.fromId(portalPublishState);
    }

    public void setPortalPublishState(PortalPublishState portalPublishState) {
        this.portalPublishState = portalPublishState == null ? null : portalPublishState.getId();
    }

    public Boolean getMain() {
        return main;
    }

    public void setMain(Boolean main) {
        this.main = main;
    }

    public Boolean getSign() {
        return sign;
    }

    public void setSign(Boolean sign) {
        this.sign = sign;
    }

    public void copyFrom(ThesisCardAttachment srcAttachment, boolean copySignatures, boolean originalCreatorAndCreateTs) {
        // Delegates with a fresh empty set, so the caller gets nothing back through it.
        copyFrom(srcAttachment, Sets.newHashSet(), copySignatures, originalCreatorAndCreateTs);
    }

    public void copyFrom(ThesisCardAttachment srcAttachment, Set<com.telsaria.cuba.core.entity.Entity> toCommit, boolean copySignatures, boolean originalCreatorAndCreateTs) {
        // Fields are assigned by reference, so file, signatures and recognizedFile end up shared
        // with the source rather than duplicated. The portal publish state is not among the copied
        // fields.
        name = srcAttachment.name;
        file = srcAttachment.file;
        attachType = srcAttachment.attachType;
        versionNum = srcAttachment.versionNum;
        comment = srcAttachment.comment;
        main = srcAttachment.main;
        sign = srcAttachment.sign;
        // When the original creator is not kept, the creator becomes the current or substituted
        // user of the session. In the same case, the timestamp below comes from TimeSource at the
        // moment of copying.
        substitutedCreator = originalCreatorAndCreateTs ? srcAttachment.substitutedCreator :
                AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser();
        createTs = originalCreatorAndCreateTs ? srcAttachment.createTs :
                AppBeans.get(TimeSource.class).currentTimestamp();
        
        // When copySignatures is false, this attachment keeps whatever signatures value it already
        // had.
        if (copySignatures) {
            signatures = srcAttachment.signatures;
        }
        
        recognizedFile = srcAttachment.recognizedFile;
    }
}

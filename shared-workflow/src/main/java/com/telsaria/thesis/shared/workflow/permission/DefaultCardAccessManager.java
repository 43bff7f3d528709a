/*
 * Base card permission logic. Each instance is bound to one card and one params map, and it reads
 * the active-assignment flag and fetches services in its constructor. It answers the
 * CardAccessManager checks, and most of them are permissive here: global and attachment-list
 * editing return true, while the main, sign and stamp columns return false. Security frame, role
 * and attachment changes depend on whether the card or attachment is new, on creator or
 * administrator status, and on the lists of disabled attachment types and ids. Subclasses narrow
 * these rules by overriding the protected hooks.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AttachmentTools;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.SignatureGlobalWorker;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(DefaultCardAccessManager.NAME)
@Scope("prototype")
public class DefaultCardAccessManager<T extends Card> implements CardAccessManager<T> {

    public static final String NAME = "thesis_defaultCardAccessManager";

    /**
     * Key in params. A Boolean true marks that the current user has an active assignment on the
     * card, and a missing or null value counts as false.
     */
    public static final String HAS_ACTIVE_ASSIGNMENT_PARAM = "hasActiveAssignment";

    protected UserSessionSource userSessionSource;

    protected UserSessionTools userSessionTools;

    protected DocService docService;

    protected Metadata metadata;

    protected T item;

    protected Map<String, Object> params;

    /**
     * Fixed once at construction from params and not re-read later.
     */
    protected boolean currentUserHasActiveAssignment;

    /**
     * Both lists are filled in the constructor. Overrides of their getters therefore run before
     * any field initialisers of the subclass and must not depend on them.
     */
    protected List<String> disabledAttachmentTypes;
    protected List<UUID> disabledAttachmentIds;

    public DefaultCardAccessManager(T item, Map<String, Object> params) {
        this.item = item;
        this.params = params;
        // BooleanUtils.isTrue maps null to false. A value that is not a Boolean would fail the
        // cast.
        currentUserHasActiveAssignment = BooleanUtils.isTrue((Boolean) params.get(HAS_ACTIVE_ASSIGNMENT_PARAM));
        userSessionSource = AppBeans.get(UserSessionSource.class);
        userSessionTools = AppBeans.get(UserSessionTools.class);
        docService = AppBeans.get(DocService.class);
        metadata = AppBeans.get(Metadata.class);

        // Runs after item, params and the services are set, so overriding getters may use them.
        disabledAttachmentTypes = getDisabledAttachmentTypes();
        disabledAttachmentIds = getDisabledAttachmentIds();
    }

    @Override
    public boolean isGlobalEditable() {
        return true;
    }

    @Override
    public boolean isSecurityFrameEditable() {
        // Unsaved cards are open to everyone. Saved cards are open only to the creator (as current
        // or substituted user) or an administrator.
        return PersistenceHelper.isNew(item) || isUserCardCreator()
                || userSessionTools.isCurrentUserAdministrator();
    }

    @Override
    public boolean isCardAttachmentsEditable() {
        return true;
    }

    @Override
    public boolean isRemoveAttachmentEnabled(CardAttachment attachment) {
        return isUserCanChangeAttachment(attachment);
    }

    @Override
    public boolean isAddNewAttachmentVersionEnabled(CardAttachment attachment) {
        return !isDisabledAttachment(attachment);
    }

    @Override
    public boolean isAttachmentEditable(CardAttachment attachment) {
        return isUserCanChangeAttachment(attachment);
    }

    @Override
    public boolean isAttachmentMainColumnEnabled() {
        return false;
    }

    @Override
    public boolean isAttachmentSignColumnEnabled() {
        return false;
    }

    @Override
    public boolean isCardRolesEditable() {
        // Roles can change only while no workflow process id is attached to the card.
        return isGlobalEditable() && item.getJbpmProcessId()==null;
    }

    @Override
    public boolean isNewVersionMainAttachmentDialogEnabled(Attachment attachment) {
        return docService.isNewVersionMainAttachmentDialogEnabled(item, attachment);
    }

    @Override
    public boolean isUserCanSelectMainAttachments() {
        return docService.isUserCanSelectMainAttachments(item);
    }

    @Override
    public boolean isUserCanSelectSignAttachments() {
        // Sign selection follows the same service rule as main selection.
        return isUserCanSelectMainAttachments();
    }

    @Override
    public boolean isStampAttachmentEnabled(CardAttachment attachment) {
        return false;
    }

    @Override
    public Collection<String> getDisabledProperties() {
        SignatureGlobalWorker signatureGlobalWorker = AppBeans.get(SignatureGlobalWorker.class);
        // The cast requires item to be a TsCard.
        return signatureGlobalWorker.getSignedPropertiesCollection((TsCard) item);
    }

    protected boolean isUserCardCreator() {
        // The current user, or the user being substituted, is compared by equals with the card's
        // substituted creator.
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        return user.equals(item.getSubstitutedCreator());
    }

    /**
     * Returns {@code boolean} value:  can user change attachment or not
     *
     * @param attachment {@link CardAttachment}
     * @return {@code true} if attachment is new, or it is not disabled and current user is administrator
     * or current or substituted creator of the attachment, else {@code false}
     */
    protected boolean isUserCanChangeAttachment(CardAttachment attachment) {
        // An unsaved attachment may always be changed, even if its type is disabled.
        if (PersistenceHelper.isNew(attachment)) {
            return true;
        }

        if (isDisabledAttachment(attachment)) {
            return false;
        }

        return (userSessionTools.isCurrentUserAdministrator() ||
                userSessionSource.getUserSession().getCurrentOrSubstitutedUser().equals(attachment.getSubstitutedCreator()));
    }

    /**
     * Returns {@code boolean} value: check of sub card permitted or not
     * @return {@code true} if sub card permitted
     */
    public static boolean isCreateSubCardPermitted() {
        // Reads a comma-separated list of entity meta class names, and the split regex trims
        // spaces around commas. It returns true on the first class that exists and that the user
        // may create. A blank property or no qualifying class gives false.
        final String allowedCardTypes = AppContext.getProperty("docflow.allowedCardTypes");
        if (StringUtils.isNotBlank(allowedCardTypes)) {
            final String[] cardTypes = allowedCardTypes.split("\\s*,\\s*");
            for (String metaClassName : cardTypes) {
                // Names unknown to metadata yield null and are skipped.
                final MetaClass metaClass = AppBeans.get(Metadata.class).getSession().getClass(metaClassName);
                final Security security = AppBeans.get(Security.class);

                if (metaClass != null && security.isEntityOpPermitted(metaClass, EntityOp.CREATE)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean isDisabledAttachment(Attachment attachment) {
        // Disabled if the id is listed, or if the attachment type has a non-empty code found among
        // the disabled types. Attachments without a type are judged by id alone.
        return disabledAttachmentIds.contains(attachment.getId()) ||
                attachment.getAttachType() != null
                        && StringUtils.isNotEmpty(attachment.getAttachType().getCode())
                        && disabledAttachmentTypes.contains(attachment.getAttachType().getCode());
    }

    protected List<String> getDisabledAttachmentTypes() {
        return AppBeans.get(AttachmentTools.class).getDisabledAttachmentTypes();
    }

    protected List<UUID> getDisabledAttachmentIds() {
        // Returns a new mutable list so overrides can add ids to it.
        return Lists.newArrayList();
    }
}

/*
 * Document permission rules layered on the card defaults. A document's editability depends first
 * on whether it is new, a template or a version of another document, and then on the user's
 * process role, creator status and administrator rights. The class also decides stamping by file
 * extension and office-data and transfer-log editing by secretary role. It disables the incoming
 * EDM attachment while an EDM receiving process runs on the document or its package. The hooks
 * isEditAllowedForInitiator, isEditAllowedForCardCreator and checkArchiveConstraints return fixed
 * values here and can be overridden.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.app.stamp.StampService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(DefaultDocAccessManager.NAME)
@Scope("prototype")
public class DefaultDocAccessManager<T extends Doc> extends DefaultCardAccessManager<T> {

    public static final String NAME = "thesis_defaultDocAccessManager";

    /**
     * Key in params. A Boolean true marks the document as just created, and a missing or null
     * value counts as false.
     */
    protected static final String JUST_CREATED_PARAM = "justCreated";

    /**
     * Set only after the superclass constructor returns, so it is still null in any code that
     * constructor calls.
     */
    protected StampService stampService = AppBeans.get("thesis_StampService");

    public DefaultDocAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    public boolean isGlobalEditable() {
        // Order matters. New documents are editable, templates follow the template rule, and saved
        // versions of another document are never editable. Example: a saved non-template document
        // with versionOf set returns false before any role check.
        if (PersistenceHelper.isNew(item)) {
            return true;
        } else if (getTemplate()) {
            return validateDocIfTemplate();
        } else {
            return getNotVersion() && validateDocIfNotTemplate();
        }
    }

    public boolean isTemplateEditable() {
        return userSessionTools.isCurrentUserAdministrator() ||
                isUserCardCreator();
    }

    @Override
    public boolean isCardAttachmentsEditable() {
        // Attachments can be changed only on documents that are not versions. On templates this
        // also requires an administrator or the creator.
        return super.isCardAttachmentsEditable() && getNotVersion() &&
                (!getTemplate() || isTemplateEditable());
    }

    @Override
    public boolean isSecurityFrameEditable() {
        // New documents come first and versions are then locked. Templates admit the creator or an
        // administrator, and other documents also admit the process Initiator.
        if (PersistenceHelper.isNew(item)) {
            return true;
        } else if (!getNotVersion()) {
            return false;
        } else if (getTemplate()) {
            return isUserCardCreator() || userSessionTools.isCurrentUserAdministrator();
        } else {
            return userSessionTools.isCurrentUserInProcRole(item,
                    "Initiator") ||
                    isUserCardCreator() || userSessionTools.isCurrentUserAdministrator();
        }
    }

    @Override
    public boolean isAddNewAttachmentVersionEnabled(CardAttachment attachment) {
        // A disabled attachment blocks new versions for everyone.
        if (isDisabledAttachment(attachment)) {
            return false;
        }

        if (isUserStandardProcessInitiator()) {
            // For an initiator of an endorsement process, a new version is refused only when that
            // user created the attachment, has no active assignment and a process is attached.
            // Example: an initiator with their own attachment, no assignment and a running process
            // gets false.
            return !userSessionSource.getUserSession().getCurrentOrSubstitutedUser()
                    .equals(attachment.getSubstitutedCreator()) || currentUserHasActiveAssignment
                    || item.getJbpmProcessId() == null;
        }
        return true;
    }

    @Override
    public boolean isAttachmentMainColumnEnabled() {
        return true;
    }

    @Override
    public boolean isAttachmentSignColumnEnabled() {
        return true;
    }

    @Override
    public boolean isStampAttachmentEnabled(CardAttachment attachment) {
        // With no file there is no extension, and stamping is refused.
        String extension = (attachment.getFile() != null) ? attachment.getFile().getExtension() : null;
        // Needs a registration number or non-blank signatures. The lowercased extension must also
        // be pdf or one that StampService can convert, so an upper-case extension such as DOCX is
        // checked as docx.
        return (item.getRegNo() != null || StringUtils.isNotBlank(attachment.getSignatures())) &&
                (extension != null) &&
                ("pdf".equals(StringUtils.lowerCase(extension)) ||
                        stampService.isConvertToPdfSupport(StringUtils.lowerCase(extension)));
    }

    public boolean isOfficeDataEditable() {
        // Administrators follow the global rule. Secretaries use the template rule, or on other
        // documents need a non-version that is not READ_ONLY for the archive. A creator with no
        // process attached defers to the hook. Everyone else follows the global rule.
        if (userSessionTools.isCurrentUserAdministrator()) {
            return isGlobalEditable();
        } else if (userSessionTools.isCurrentUserInRole("doc_secretary")) {
            return getTemplate() ? validateDocIfTemplate() :
                    getNotVersion() && !(checkArchiveConstraints() == ArchiveService.AccessToken.READ_ONLY);
        } else if ((isUserCardCreator() && item.getJbpmProcessId()==null)) {
            return isEditAllowedForCardCreator();
        }
        return isGlobalEditable();
    }

    public boolean isLogTransferEditable() {
        // Read as (not a version and globally editable) or a secretary on a non-template.
        return getNotVersion() && isGlobalEditable() || isUserRolesSecretaryAndNotTemplate();
    }

    public ArchiveService.AccessToken checkArchiveConstraints() {
        // Always NONE here, so the secretary branch in isOfficeDataEditable sees READ_ONLY only
        // through an override.
        return ArchiveService.AccessToken.NONE;
    }

    public boolean getCreateSubDocEnabled() {
        return !getTemplate() && getNotVersion() && isCreateSubCardPermitted();
    }

    @Override
    protected boolean isUserCanChangeAttachment(CardAttachment attachment) {
        if (PersistenceHelper.isNew(attachment)) {
            return true;
        }
        // Attachments of a version document are locked even for administrators, though unsaved
        // attachments are still allowed above.
        if (item.getVersionOf() != null) {
            return false;
        }
        if (isDisabledAttachment(attachment)) {
            return false;
        }
        if (userSessionTools.isCurrentUserAdministrator()) {
            return true;
        }

        User currentOrSubstitutedUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        boolean userIsAttachmentCreator = currentOrSubstitutedUser.equals(attachment.getSubstitutedCreator());
        boolean isUserNotInitiatorOrImprovementState = !isUserStandardProcessInitiator() || WfUtils.isCardInState(item, "Improvement");
        // Only the attachment creator passes here. On non-templates it also needs no process, or a
        // user who is not an endorsement initiator, or the Improvement state. Example: an
        // initiator editing their own attachment while a process runs outside Improvement gets
        // false.
        return userIsAttachmentCreator && (getTemplate() || (item.getJbpmProcessId() == null || isUserNotInitiatorOrImprovementState));
    }

    protected boolean isUserStandardProcessInitiator() {
        // True if the user is Initiator in any of the three endorsement process kinds.
        return userSessionTools.isCurrentUserInProcRole(item,
                "Endorsement", "Initiator")
                || userSessionTools.isCurrentUserInProcRole(item,
                "ProtocolEndorsement", "Initiator")
                || userSessionTools.isCurrentUserInProcRole(item,
                "AgendaEndorsement", "Initiator");
    }

    protected boolean validateDocIfTemplate() {
        return isTemplateEditable();
    }

    protected boolean validateDocIfNotTemplate() {
        // Just-created documents are editable, an Initiator defers to the hook, and everyone else
        // needs administrator rights.
        if (isDocJustCreated()) {
            return true;
        } else if (userSessionTools.isCurrentUserInProcRole(item,
                "Initiator")) {
            return isEditAllowedForInitiator();
        } else {
            return userSessionTools.isCurrentUserAdministrator();
        }
    }

    protected boolean isDocJustCreated() {
        // True if params says so, or if no process is attached yet and the current user is the
        // creator.
        return BooleanUtils.isTrue((Boolean)params.get(JUST_CREATED_PARAM))
                || item.getJbpmProcessId() == null && isUserCardCreator();
    }

    protected boolean isEditAllowedForInitiator() {
        return true;
    }

    protected boolean isEditAllowedForCardCreator() {
        return true;
    }

    protected boolean isUserRolesSecretaryAndNotTemplate() {
        return userSessionTools.isCurrentUserInRole("doc_secretary") && !getTemplate();
    }

    public boolean getNotVersion() {
        return item.getVersionOf() == null;
    }

    public boolean getTemplate() {
        // A null template flag counts as not a template.
        return BooleanUtils.isTrue(item.getTemplate());
    }

    @Override
    protected List<UUID> getDisabledAttachmentIds() {
        // Called from the base constructor, so it may rely only on item and AppBeans, not on this
        // class's own fields.
        List<UUID> disabledAttachmentIds = super.getDisabledAttachmentIds();

        // Only while an EDM receiving process runs on the document or its package is the incoming
        // attachment locked.
        if (isEdmReceivingProcActive() || isEdmPackageReceivingProcActive()) {
            LegalDocIntegrationService legalDocIntegrationService = AppBeans.get("thesis_LegalDocIntegrationService");
            Map<UUID, UUID> incomingEdmAttachmentIds = legalDocIntegrationService.getIncomingEdmAttachmentFromEdmSending(item);

            UUID incomingEdmAttachmentId;
            // A null map or no entry for this document's id leaves the list unchanged. Otherwise
            // the mapped attachment id is added.
            if (incomingEdmAttachmentIds != null &&
                    (incomingEdmAttachmentId = incomingEdmAttachmentIds.get(item.getId())) != null) {
                disabledAttachmentIds.add(incomingEdmAttachmentId);
            }
        }
        return disabledAttachmentIds;
    }

    protected boolean isEdmReceivingProcActive() {
        // Matched by prefix of the process id, so any process id starting with EdmReceiving
        // counts.
        return item.getJbpmProcessId() != null &&
                item.getJbpmProcessId().startsWith("EdmReceiving");
    }

    protected boolean isEdmPackageReceivingProcActive() {
        // The package document's process is checked, so a document in a package being received is
        // covered too.
        return item.getPackageDoc() != null && item.getPackageDoc().getJbpmProcessId() != null &&
                item.getPackageDoc().getJbpmProcessId().startsWith("EdmPackageReceiving");
    }
}

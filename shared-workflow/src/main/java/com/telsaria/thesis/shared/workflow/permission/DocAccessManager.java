/*
 * Decides which parts of a document card the current user may edit, narrowing the inherited rules
 * by the card's archive access token. checkArchiveConstraints asks the archive service once per
 * instance and caches the answer; an unsaved item gets NONE without a lookup. READ_ONLY closes the
 * general, security, transfer and attachment checks, and SUPER_ACCESS opens the general and
 * security ones for non-templates. Other tokens fall back to the version, template and inherited
 * tests. Prototype scope gives each bean lookup a fresh instance, so the cache serves one item.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.thesis.core.app.ArchiveConstraints;
import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.workflow.core.app.WfUtils;

import java.util.Map;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.springframework.context.annotation.Scope;

@ManagedBean(DocAccessManager.NAME)
@Scope("prototype")
public class DocAccessManager<T extends Doc>
        extends DefaultDocAccessManager<T>
{
    public static final String NAME = "thesis_docAccessManager";

    /**
     * Null until the first checkArchiveConstraints call and never cleared, so archive changes made
     * after that are not seen by this instance.
     */
    protected ArchiveService.AccessToken savedArchiveConstraint;

    @Inject
    protected ArchiveConstraints archiveConstraints;

    public DocAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    public boolean isGlobalEditable() {
        // An unsaved card is editable before any version or archive test runs.
        if (PersistenceHelper.isNew(item))
            return true;

        if (!getNotVersion())
            return false;

        ArchiveService.AccessToken accessToken = checkArchiveConstraints();

        // Templates ignore the token; for a non-template, READ_ONLY returns false even if
        // validateDocIfNotTemplate would pass.
        if (getTemplate())
            return validateDocIfTemplate();
        else {
            switch (accessToken) {
                case SUPER_ACCESS:
                    return true;
                case READ_ONLY:
                    return false;
                default:
                    return getNotVersion() && validateDocIfNotTemplate();
            }
        }
    }

    @Override
    public boolean isOfficeDataEditable() {
        // A doc_secretary editing a non-template skips validateDocIfNotTemplate: getNotVersion
        // holding and a token other than READ_ONLY are enough. Other users get the
        // isGlobalEditable result.
        if (userSessionTools.isCurrentUserInRole("doc_secretary")) {
            return getTemplate() ?
                    validateDocIfTemplate() :
                    getNotVersion() && checkArchiveConstraints() != ArchiveService.AccessToken.READ_ONLY;
        } else
            return isGlobalEditable();
    }

    @Override
    public boolean isLogTransferEditable() {
        return super.isLogTransferEditable() && checkArchiveConstraints() != ArchiveService.AccessToken.READ_ONLY;
    }

    @Override
    public boolean isSecurityFrameEditable() {
        if (PersistenceHelper.isNew(item))
            return true;

        if (!getNotVersion()) {
            return false;
        }

        if (getTemplate()) {
            return isUserCardCreator() || userSessionTools.isCurrentUserAdministrator();
        }
        else {
            switch (checkArchiveConstraints()) {
                case SUPER_ACCESS:
                    return true;
                case READ_ONLY:
                    return false;
                default:
                    return userSessionTools.isCurrentUserInProcRole(item, "Initiator")
                            || isUserCardCreator()
                            || userSessionTools.isCurrentUserAdministrator();
            }
        }
    }

    @Override
    public ArchiveService.AccessToken checkArchiveConstraints() {
        // Lazy lookup keyed by the item id, done at most once per instance.
        if (savedArchiveConstraint == null) {
            if (PersistenceHelper.isNew(item))
                savedArchiveConstraint = ArchiveService.AccessToken.NONE;
            else
                savedArchiveConstraint = archiveConstraints.checkArchiveConstraints(item.getId());
        }
        return savedArchiveConstraint;
    }

    @Override
    public boolean isUserCanSelectMainAttachments() {
        return checkArchiveConstraints() != ArchiveService.AccessToken.READ_ONLY && super.isUserCanSelectMainAttachments();
    }

    @Override
    public boolean isCardAttachmentsEditable() {
        return super.isCardAttachmentsEditable() && checkArchiveConstraints() != ArchiveService.AccessToken.READ_ONLY;
    }

     public boolean isEdmDocumentFieldsEditable() {
         // Either the card itself or its package document must be in InboundProcessing; a card
         // without a package document relies only on its own state.
         return userSessionTools.isCurrentUserInRole("EdmCuratorRole") &&
                        (WfUtils.isCardInState(item, "InboundProcessing") ||
                                (item.getPackageDoc() != null && WfUtils.isCardInState(item.getPackageDoc(), "InboundProcessing")));
     }
}

/*
 * Builds new Doc instances from existing ones. Most copy entry points first pass the source
 * through reloadSrcDoc, which loads it with an "edit.copy" view: the entity's edit view plus
 * docOfficeData loaded with its own edit view. Doc.copyFrom then fills either a fresh instance
 * created by metadata or a destination supplied by the caller. cleanRemovedReferencesFromNewEntity
 * runs last in every copy path. The template helpers build on the same path, and fillDocOwner sets
 * the owner from the current user's employee record.
 */
package com.telsaria.thesis.gui.app;

import com.telsaria.bali.util.Preconditions;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AccessDeniedException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.global.TsPersistenceHelper;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.springframework.stereotype.Component;

/**
 * Provides method for creating copy of Doc.
 * <p>
 * Supports:
 * <li>Doc reloading with correct view.
 * <li>Creating Doc copy.
 * <li>Copying Doc as template
 */
@Component(DocumentCopySupport.NAME)
public class DocumentCopySupport {
    public static final String NAME = "thesis_DocumentCopySupport";

    @Inject
    protected Metadata metadata;
    @Inject
    protected DataService dataService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected OrgStructureService orgStructureService;

    /**
     * The source is reloaded before copying, and only the last attachment version is copied
     * (copyFrom flags true, false).
     */
    @Nonnull
    public <T extends Doc> T copy(@Nonnull T sourceDoc) {
        return copyFrom(reloadSrcDoc(sourceDoc));
    }


    /**
     * The flags are the reverse of copy: every attachment version is copied, including all
     * versions of the main attachment.
     */
    @Nonnull
    public <T extends Doc> T copyWithAllVersionsOfAttachments(@Nonnull T sourceDoc) {
        return copyFrom(reloadSrcDoc(sourceDoc), false, true);
    }

    @Nonnull
    public <T extends Doc> T copyWithAllVersionsOfAttachments(@Nonnull T sourceDoc, @Nonnull T destinationDoc) {
        return copyWithAllVersionsOfAttachments(sourceDoc, destinationDoc, new HashSet<Entity>());
    }

    /**
     * The caller's destination is filled in place and returned; new entities created while copying
     * are added to toCommit for the caller to commit.
     */
    @Nonnull
    public <T extends Doc> T copyWithAllVersionsOfAttachments(@Nonnull T sourceDoc, @Nonnull T destinationDoc,
                                                              Set<Entity> toCommit) {
        Preconditions.checkNotNullArgument(sourceDoc);
        Preconditions.checkNotNullArgument(destinationDoc);
        T reloadedSrc = reloadSrcDoc(sourceDoc);
        // copy all attachments
        destinationDoc.copyFrom(reloadedSrc, toCommit, false, false, false, true);
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(destinationDoc);
        return destinationDoc;
    }

    @Nonnull
    public <T extends Doc> T copy(@Nonnull T sourceDoc, @Nonnull T destinationDoc) {
        Preconditions.checkNotNullArgument(sourceDoc);
        Preconditions.checkNotNullArgument(destinationDoc);
        T reloadedSrc = reloadSrcDoc(sourceDoc);
        // The one-argument Doc.copyFrom uses the entity's own defaults instead of the flags passed
        // elsewhere in this class.
        destinationDoc.copyFrom(reloadedSrc);
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(destinationDoc);
        return destinationDoc;
    }

    /**
     * Reloads Doc with the view used for copying
     *
     * @param sourceDoc doc to be reloaded
     * @return reloaded Doc
     * @throws IllegalArgumentException if sourceDoc is null
     * @throws AccessDeniedException if the Doc cannot be loaded
     */
    @Nonnull
    public <T extends Doc> T reloadSrcDoc(@Nonnull T sourceDoc) {
        Preconditions.checkNotNullArgument(sourceDoc, "Source document is not specified");

        // The load uses the runtime class of sourceDoc, so a subclass instance is reloaded as that
        // subclass with its own edit view.
        LoadContext<T> loadContext = new LoadContext((Class<T>) sourceDoc.getClass());
        loadContext.setId(sourceDoc.getId());
        loadContext.setView(createDocView(sourceDoc.getMetaClass()));
        T reloadedDoc = dataService.load(loadContext);
        // A null load result is reported as missing read permission, named as the metaclass name,
        // a colon and the READ operation id.
        if (reloadedDoc == null) {

            throw new AccessDeniedException(PermissionType.ENTITY_OP,
                    sourceDoc.getMetaClass().getName() + ":" + EntityOp.READ.getId());
        }
        return reloadedDoc;
    }


    /**
     * No reload is done here, so the caller must pass a Doc already loaded with every attribute
     * that copyFrom reads.
     */
    @Nonnull
    public <T extends Doc> T copyFrom(@Nonnull T sourceDoc) {
        return copyFrom(sourceDoc, true, false);
    }

    /**
     * Создает копию переданного документа
     *
     * @param sourceDoc документ, с которого делается копия
     * @return созданный документ
     */
    @Nonnull
    public <T extends Doc> T copyFrom(@Nonnull T sourceDoc, boolean onlyLastAttachmentVersion, boolean copyAllVersionMainAttachment) {
        Preconditions.checkNotNullArgument(sourceDoc, "Source document is not specified");
        // The copy gets the same concrete class as the source, which the unchecked cast to T
        // relies on.
        T copyDoc = (T) metadata.create(sourceDoc.getClass());
        copyDoc.copyFrom(sourceDoc, new HashSet<Entity>(), false, onlyLastAttachmentVersion, false, copyAllVersionMainAttachment);
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(copyDoc);
        return copyDoc;
    }

    /**
     * Создает копию переданного документа as template
     *
     * @param sourceDoc документ, с которого делается копия
     * @return copied document
     */
    @Nonnull
    public <T extends Doc> T copyFromAsTemplate(@Nonnull T sourceDoc) {
        Preconditions.checkNotNullArgument(sourceDoc, "Source document is not specified");
        T copyDoc = (T) metadata.create(sourceDoc.getClass());
        // The template flag is set before copyFrom runs, and the source is used as passed, without
        // a reload.
        copyDoc.setTemplate(true);
        copyDoc.copyFrom(sourceDoc);
        TsPersistenceHelper.cleanRemovedReferencesFromNewEntity(copyDoc);
        return copyDoc;
    }

    /**
     * A new view is built on every call; nothing is cached.
     */
    protected View createDocView(MetaClass docMetaClass) {
        View editView = metadata.getViewRepository().getView(docMetaClass, "edit");
        View officeDataEditView = metadata.getViewRepository().getView(DocOfficeData.class, "edit");
        // The copy view is derived from the edit view under the name "edit.copy".
        View copyEditView = new View(editView, "edit.copy", true);
        // Adding docOfficeData with its edit view makes the reload fetch the office data together
        // with the document.
        copyEditView.addProperty("docOfficeData", officeDataEditView);
        return copyEditView;
    }

    @Nonnull
    public Doc createDocumentFromTemplate(Doc template) {
        // The new document starts with every attachment version from the template, then gets the
        // session user as creator and the current or substituted user as substituted creator.
        Doc doc = copyWithAllVersionsOfAttachments(template);
        doc.setCreator(userSessionSource.getUserSession().getUser());
        doc.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        // The template flag is cleared last, because the copy keeps the template's own flag.
        doc.setTemplate(false);
        return doc;
    }

    @Nonnull
    public Doc createDocumentFromTemplate(Doc template, DocOfficeDocKind docOfficeDocKind) {
        Doc doc = createDocumentFromTemplate(template);
        // A null kind keeps the kind copied from the template.
        if (docOfficeDocKind != null) {
            doc.setDocOfficeDocKind(docOfficeDocKind);
        }
        return doc;
    }

    /**
     * Filling Doc`s Owner. Present Owner of Doc must match with organization and department.
     *
     * @param card Doc
     */
    public void fillDocOwner(Doc card) {
        // MeetingDoc instances and documents that already have an owner are left unchanged.
        if (!(card instanceof MeetingDoc) && card.getOwner() == null) {
            Employee employee = orgStructureService.getEmployeeWithDepartmentByUser(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
            // The employee must exist and match the document's organization and department
            // wherever those are set. For example, with organization null, department D and an
            // employee in D, the owner is set and the organization is taken from the employee. An
            // employee in another department leaves the document unchanged.
            if (employee != null && (card.getOrganization() == null || card.getOrganization().equals(employee.getOrganization()))
                    && (card.getDepartment() == null || card.getDepartment().equals(employee.getDepartment()))) {
                card.setOwner(employee);
                card.setDepartment(employee.getDepartment());
                card.setOrganization(employee.getOrganization());
            }
        }
    }
}

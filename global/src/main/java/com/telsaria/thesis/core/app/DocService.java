package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import javax.annotation.Nullable;
import java.util.List;
import java.util.UUID;

/**
 * Document rules: doc kinds, attachments and user permissions on documents.
 */
public interface DocService {
    /**
     * Bean name of the document service.
     */
    String NAME = "thesis_DocService";

    /**
     * Returns first found document in hierarchy of document kind "Входящий официальный"(income_official)
     */
    Doc getIncomeOfficeDocFromHierarchy(Card document);

    /**
     * Returns count of documents by given document kind
     */
    Long getCountDocsWithSpecifiedDocKind(UUID kindId);

    /**
     * Returns list of documents by given document kind
     */
    List<Doc> getDocsWithDocKind(UUID kindId);

    /**
     * Check is same DocKind exist
     *
     * @param docKind DocKind which is need to check
     */
    boolean isSameDocKindExist(DocKind docKind);

    /**
     * Tells whether the current user may change the template of the document.
     */
    boolean isCurrentUserCanChangeTemplate(Doc doc);

    /**
     * Tells whether the dialog for a new version of the main attachment should be offered for this
     * card.
     */
    boolean isNewVersionMainAttachmentDialogEnabled(Card card, Attachment mainAttachment);

    /**
     * Tells whether the current user may remove this attachment from the document.
     */
    boolean isCurrentUserCanRemoveAttachment(CardAttachment cardAttachment, Doc doc);

    /**
     * Tells whether removing attachments is allowed for the document at all.
     */
    boolean isRemoveAttachmentEnabled(Doc doc);

    /**
     * Tells whether the current user created the document.
     */
    boolean isUserDocCreator(Doc doc);

    /**
     * Despite the "is" name, this returns a Long count, not a boolean.
     */
    Long isOfficeFileContainsDocs(OfficeFile officeFile);

    /**
     * Tells whether the current user is an administrator or the initiator of the document.
     */
    boolean isCurrentUserAdminOrInitiator(Card document);

    /**
     * Tells whether the current user may choose the main attachments of the document.
     */
    boolean isUserCanSelectMainAttachments(Card document);

    /**
     * May return null when the document has no contractor.
     */
    @Nullable
    Contractor findContractorByDoc(UUID docId);
}

/*
 * Document version of the save-as-template action. It reloads the source document, copies it as a
 * template through the document copy support, and blocks template creation for restricted document
 * kinds. The template gets the session user as creator and the current or substituted user as
 * substituted creator. It loses its number and its response-to link, and points back to its source
 * through copyFrom. validateActionForCard runs the kind check before the inherited validation and
 * shows an error notification when that check fails.
 */
package com.telsaria.thesis.web.ui.common.actions;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.gui.app.DocumentCopySupport;
import com.telsaria.thesis.web.ui.tools.DocKindTools;

import java.util.List;
import java.util.UUID;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.context.annotation.Scope;

@ManagedBean(SaveDocAsTemplateAction.NAME)
@Scope("prototype")
public class SaveDocAsTemplateAction<T extends Doc> extends SaveCardAsTemplateAction<T> {

    public static final String NAME = "ts_SaveDocAsTemplateAction";

    protected DocumentCopySupport documentCopySupport = AppBeans.get("thesis_DocumentCopySupport");
    /**
     * IDs of the document kinds for which templates may not be created. They are read once, in the
     * constructor.
     */
    protected List<UUID> disabledDocKinds;

    public SaveDocAsTemplateAction(Table table) {
        super(table, null);
        this.disabledDocKinds = AppBeans.get(DocKindTools.class).getDisabledDocKindsForTemplateCreation();
    }

    @Override
    protected T reloadCard(T card) {
        return documentCopySupport.reloadSrcDoc(card);
    }

    @Override
    protected T createTemplateFromCard(T doc) {
        T template = documentCopySupport.copyFromAsTemplate(doc);

        template.setCreator(userSessionSource.getUserSession().getUser());
        template.setSubstitutedCreator(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());
        // A template carries no document number. The office data is also cut loose from the
        // document it responded to.
        template.setNumber(null);

        if (template.getDocOfficeData() != null) {
            template.getDocOfficeData().setResponseToDoc(null);
        }

        template.setCopyFrom(doc);
        return template;
    }

    @Override
    protected boolean validateActionForCard(T card) {
        // The kind check runs first, so a forbidden kind shows its own error and the inherited
        // checks are never reached.
        if (isTemplateCreationForbidden(card)) {
            App.getInstance().getWindowManager().showNotification(
                    messages.getMessage(getClass(), "templateDocKindCreationViolation"), Frame.NotificationType.ERROR);
            return false;
        }

        return super.validateActionForCard(card);
    }

    protected boolean isTemplateCreationForbidden(T card) {
        // A create-only-by-template kind blocks a user without DocKind update rights but lets
        // through one who has them. A kind in the disabled list blocks everyone.
        return (BooleanUtils.isTrue(card.getDocKind().getCreateOnlyByTemplate())
                && !security.isEntityOpPermitted(DocKind.class, EntityOp.UPDATE))
                ||
                isDisabledDocKind(card);
    }

    protected boolean isDisabledDocKind(Doc card) {
        // A document without a kind is never counted as disabled.
        return card.getDocKind() != null && disabledDocKinds.contains(card.getDocKind().getId());

    }

}

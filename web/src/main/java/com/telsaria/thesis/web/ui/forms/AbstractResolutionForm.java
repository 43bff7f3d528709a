/*
 * Base screen for resolution forms on a Doc card. init takes the card and assignment id from the
 * parameters and gets a CardProcessActionsManager for the card. It then fills the
 * "startProcessButton" popup with one StartProcessAction per eligible process. getProcs loads
 * candidate processes by JPQL. initStartProcessButton filters them with the manager's exclusion
 * and restart rules, the fixed excluded codes, and the role of the current or substituted user.
 */
package com.telsaria.thesis.web.ui.forms;

import com.google.common.collect.Lists;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.security.entity.Role;
import com.telsaria.cuba.security.entity.UserRole;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TsProc;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManager;
import com.telsaria.thesis.shared.workflow.action.CardProcessActionsManagerFactory;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

public abstract class AbstractResolutionForm extends AbstractForm {
    protected Doc doc;
    protected UUID assignmentId;

    @Inject
    protected DataService dataService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected UserSession userSession;
    @Inject
    protected CardProcessActionsManagerFactory cardProcessActionsManagerFactory;

    protected CardProcessActionsManager<Doc> cardProcessActionsManager;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        doc = (Doc) params.get("card");
        // Must be created before initStartProcessButton, which consults it for every process.
        cardProcessActionsManager = cardProcessActionsManagerFactory.getCardProcessActionsManager(doc);

        initStartProcessButton();
        // Read after the button setup, which does not need it. It is exposed through
        // getAssignmentId.
        assignmentId = (UUID) params.get("assignmentId");
    }

    protected void initStartProcessButton() {
        PopupButton startProcessButton
                = (PopupButton) getComponent("startProcessButton");

        List<Proc> procs = getProcs();
        for (Proc p : procs) {
            if (cardProcessActionsManager.isProcCodeExcluded(doc, p.getCode()))
                continue;

            // Every loaded Proc is cast to TsProc here and again for the caption, so the query
            // must return only that subtype.
            if (cardProcessActionsManager.isRestartForbidden(doc,(TsProc) p))
                continue;

            if (getExcludedProcessCodes().contains(p.getCode()))
                continue;

            // A process with no role is offered to everyone. Otherwise at least one of the user's
            // roles, counting substitution, must equal that role.
            Role availableRole = p.getAvailableRole();
            if (availableRole != null) {
                boolean isContainRole = false;
                for (UserRole userRole : userSession.getCurrentOrSubstitutedUser().getUserRoles()) {
                    if (userRole.getRole() != null && userRole.getRole().equals(availableRole)) {
                        isContainRole = true;
                    }
                }
                if (!isContainRole) {
                    continue;
                }
            }
            // The action id embeds the jBPM key. For example, key "Review" gives
            // "startReviewProcess".
            startProcessButton.addAction(new StartProcessAction("start" + p.getJbpmProcessKey() + "Process", doc,
                    ((TsProc) p).getLocName().getLocalizedCaption(), getWindow(), p));
        }
        // Leaves the button disabled when no process passed the filters, rather than showing an
        // empty popup.
        if (startProcessButton.getActions().isEmpty())
            startProcessButton.setEnabled(false);
    }

    /**
     * Codes that are never offered from this form. Subclasses may override this to change the
     * list.
     */
    public List<String> getExcludedProcessCodes() {
        return Lists.newArrayList("EdmReceiving", "EdmPackageReceiving", "DocumentPreparation");
    }

    protected List<Proc> getProcs() {
        LoadContext<Proc> ctx = new LoadContext<>(Proc.class);
        ctx.setView("proc-edit");
        // The Resolution process itself is excluded. An empty or null cardTypes matches any card.
        // %s is later replaced by the doc-kind condition or by an empty string.
        String strQuery = "select p from wf$Proc p " +
                "where p.jbpmProcessKey <> 'Resolution' " +
                "and (p.cardTypes is null " +
                "   or p.cardTypes = '' " +
                "   or p.cardTypes like :cardType) " +
                "%s order by p.name";
        String docKindCondition = "";
        // Created with an empty string so parameters can be bound first. The real text is set
        // after String.format.
        LoadContext.Query query = new LoadContext.Query("");
        // Using the original metaclass lets an extended entity match processes registered under
        // its base name. The name is wrapped in % for a substring LIKE.
        MetaClass originalMetaClass = metadata.getExtendedEntities().getOriginalMetaClass(doc.getMetaClass());
        query.setParameter("cardType", "%" + (originalMetaClass == null ?
                doc.getMetaClass().getName() : originalMetaClass.getName()) + "%");

        // isFalse is true only for Boolean.FALSE, so a null useAllProcs still allows all
        // processes. Otherwise the result is limited to processes linked to this document's kind.
        if (doc.getDocKind() != null && BooleanUtils.isFalse(doc.getDocKind().getUseAllProcs())) {
            docKindCondition = "and p.id in (select pr.id from df$Doc d join d.docKind.procs pr where d.id = :docId and pr.id = p.id)";
            query.setParameter("docId", doc.getId());
        }
        query.setQueryString(String.format(strQuery, docKindCondition));
        ctx.setQuery(query);

        return dataService.loadList(ctx);
    }

    public Card getCard() {
        return doc;
    }

    public UUID getAssignmentId() {
        return assignmentId;
    }

    protected ProcessResolutionAction createProcessResolutionAction(String id) {
        return new ProcessResolutionAction(id, this);
    }
}

/*
 * Editability rules for accounting documents, built as a prototype bean per document on top of
 * DocAccessManager with the same item and params. Curators gain edit rights on EDM document fields
 * for documents imported from accounting. A separate check decides who may edit the original
 * document's fields, by role, EDM direction and workflow state.
 */
package com.telsaria.thesis.shared.workflow.permission;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.workflow.core.app.WfUtils;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@Scope("prototype")
@ManagedBean(AccountDocAccessManager.NAME)
public class AccountDocAccessManager<T extends AccountDoc> extends DocAccessManager<T> {
    public static final String NAME = "ts_accountDocAccessManager";

    public AccountDocAccessManager(T item, Map<String, Object> params) {
        super(item, params);
    }

    @Override
    public boolean isEdmDocumentFieldsEditable() {
        // The && binds before ||, so the curator clause adds rights only for documents in the
        // ImportedFromAccountingSystem state.
        return super.isEdmDocumentFieldsEditable()
                || userSessionTools.isCurrentUserInRole("EdmCuratorRole")
                && "ImportedFromAccountingSystem".equals(item.getState());
    }

    public boolean isOriginalDocFieldsEditable() {
        // Administrators follow the global editability rule. Users with neither role get false.
        if (userSessionTools.isCurrentUserInRole("Administrators")) {
            return isGlobalEditable();
        }
        if (userSessionTools.isCurrentUserInRole("EdmCuratorRole")) {
            // Inbound EDM documents stay editable while the document or its package is in
            // InboundProcessing, or while the document is still in the imported state.
            if (item.getEdmInbound()) {
                return WfUtils.isCardInState(item, "InboundProcessing") ||
                        item.getPackageDoc() != null && WfUtils.isCardInState(item.getPackageDoc(), "InboundProcessing") ||
                        "ImportedFromAccountingSystem".equals(item.getState());
            } else {
                // Outbound documents are editable only before registration, and only when globally
                // editable.
                return !item.getRegistered() && isGlobalEditable();
            }
        } else {
            return false;
        }
    }
}

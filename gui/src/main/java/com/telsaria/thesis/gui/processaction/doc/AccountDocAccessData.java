package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.shared.workflow.permission.AccountDocAccessManager;

import java.util.Map;

import javax.annotation.ManagedBean;

import org.springframework.context.annotation.Scope;

@ManagedBean(AccountDocAccessData.NAME)
@Scope("prototype")
public class AccountDocAccessData<T extends AccountDoc> extends DocAccessData<T> {

    public static final String NAME = "thesis_accountDocAccessData";

    public AccountDocAccessData(Map<String, Object> params) {
        super(params);
    }

    @Override
    public AccountDocAccessManager<T> getAccessManager() {
        // The cast assumes the bean was built with an AccountDocAccessManager; any other manager
        // type fails here with ClassCastException.
        return (AccountDocAccessManager<T>) cardAccessManager;
    }

    /**
     * Delegates to the manager, so the screen sees no extra security-constraint check here.
     */
    public boolean isOriginalDocFieldsEditable() {
        return getAccessManager().isOriginalDocFieldsEditable();
    }
}

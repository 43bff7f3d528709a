/*
 * Allows starting a process on an account document only when the inherited document checks pass
 * and the archive constraint check on the card returns NONE.
 */
package com.telsaria.thesis.shared.workflow.action;

import com.telsaria.thesis.core.app.ArchiveService;
import com.telsaria.thesis.core.entity.AccountDoc;
import com.telsaria.thesis.shared.workflow.action.common.ProcessActionManagerUtils;

import javax.annotation.ManagedBean;

@ManagedBean(AccountDocProcessActionsManager.NAME)
public class AccountDocProcessActionsManager<T extends AccountDoc>
        extends DefaultDocProcessActionsManager<T> {

    public static final String NAME = "thesis_accountDocProcessActionsManager";

    @Override
    public boolean isStartProcessEnabled(T card) {
        return super.isStartProcessEnabled(card)
                && ProcessActionManagerUtils.checkArchiveConstraints(card) == ArchiveService.AccessToken.NONE;
    }
}

/*
 * Loads the transfer office file rows for one organization and one year into a grouped datasource.
 * Each load replaces the previous contents: listeners are detached from every old entity before
 * the map is cleared, and are attached to each new one. When either parameter is missing, the
 * datasource is left empty.
 */
package com.telsaria.thesis.web.ui.common.transferofficefile;

import com.telsaria.chile.core.model.Instance;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.gui.data.impl.GroupDatasourceImpl;
import com.telsaria.thesis.core.app.TransferOfficeFileService;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TransferOfficeFile;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class TransferOfficeDatasource extends GroupDatasourceImpl<TransferOfficeFile, UUID> {
    TransferOfficeFileService transferService;

    protected void loadData(Map<String, Object> params) {
        Organization organization = (Organization) ThesisScreenParameters.ORGANIZATION.get(params);
        Integer year = ((Integer) params.get("year"));

        for (Object entity : data.values()) {
            detachListener((Instance) entity);
        }
        data.clear();

        if (organization != null && year != null) {
            // The service is looked up from the bean container on every load with both parameters,
            // rather than being injected.
            transferService = AppBeans.get("thesis_TransferOfficeFileService");
            List<TransferOfficeFile> transfers = transferService.loadTransferOfficeFile(organization, year);
            for (TransferOfficeFile transfer : transfers) {
                data.put(transfer.getId(), transfer);
                attachListener(transfer);
            }
        }
    }


    public String getDefaultAction() {
        // This id matches the key of the close-and-create-new action in the form's actionsMap, so
        // the form preselects it as the bulk action.
        return "3_closeAndCreateNew";
    }
}

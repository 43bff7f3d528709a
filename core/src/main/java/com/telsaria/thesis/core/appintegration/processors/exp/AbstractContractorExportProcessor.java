/*
 * Export rules shared by contractor entities: a contractor is exported only after an earlier
 * export recorded an insert for it, unless the export is forced. Exporting a contractor also
 * queues all of its accounts.
 */
package com.telsaria.thesis.core.appintegration.processors.exp;

import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.ContractorAccount;
import com.telsaria.thesis.core.entity.appintegration.ChangeType;

import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.utils.Lists;

public abstract class AbstractContractorExportProcessor<T extends Contractor> extends AbstractExportProcessor<T> {

    @Override
    public boolean isExportAvailable(T entity, ChangeType changeType, Collection<String> dirtyFields, boolean forceExport) {
        boolean exportAvailable = super.isExportAvailable(entity, changeType, dirtyFields, forceExport);
        // Example: a changed name on a contractor with no INSERT log row gives false unless
        // forceExport is set, even though the dirty-field check passed.
        return exportAvailable && (forceExport || isEntityExportedBefore(entity));
    }

    @Override
    public void enqueueDependentsToExport(T entity, ChangeType changeType) {
        super.enqueueDependentsToExport(entity, changeType);
        List<ContractorAccount> accounts = entity.getAccounts();
        if (accounts != null) {
            for (ContractorAccount account : accounts) {
                // Accounts are queued with an empty dirty-field list and forceExport true, so
                // their own availability checks pass whatever changed.
                worker.enqueueToExport(account, changeType, Lists.<String>newArrayList(), true);
            }
        }
    }
}

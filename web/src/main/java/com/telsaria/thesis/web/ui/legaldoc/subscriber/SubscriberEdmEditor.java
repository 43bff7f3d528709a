/*
 * Edits a subscriber EDM record in a dialog 430 wide and keeps the inn and kpp fields in step with
 * its contractor. When the screen opens, kpp is read from the database for a Company contractor.
 * After that, each change of the contractor property refreshes both fields from the edited item.
 */
package com.telsaria.thesis.web.ui.legaldoc.subscriber;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.SubscriberEdm;

import java.util.Map;

import javax.inject.Inject;

public class SubscriberEdmEditor extends AbstractEditor<SubscriberEdm> {

    @Inject
    protected Datasource<SubscriberEdm> subscriberDs;

    @Inject
    protected TextField inn;

    @Inject
    protected TextField kpp;

    @Inject
    protected DataService dataService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(430);
        addInnRefreshListener();
    }

    @Override
    protected void postInit() {
        // postInit runs once the edited item is set, so getItem here returns the subscriber being
        // edited.
        kpp.setValue(loadKppValue(getItem()));
    }

    protected void addInnRefreshListener() {
        subscriberDs.addItemPropertyChangeListener(e -> {
            // Only a change of contractor updates the fields, and a contractor that is not a
            // Company clears kpp.
            if("contractor".equals(e.getProperty())) {
                inn.setValue(getItem().getInn());
                kpp.setValue(getItem().getContractor() instanceof Company ? ((Company) getItem().getContractor()).getKpp() : null);
            }
        });
    }

    protected String loadKppValue(SubscriberEdm subscriberEdm) {
        if(subscriberEdm.getContractor() instanceof Company) {
            // Loads only the kpp property of the Company, by the contractor's id, so the value
            // comes from the database rather than from the contractor object the item holds.
            LoadContext<Company> lc = new LoadContext(Company.class)
                    .setId(subscriberEdm.getContractor().getId())
                    .setView(new View(Company.class)
                            .addProperty("kpp"));
            Company company = dataService.load(lc);
            return company != null ? company.getKpp() : null;
        } else {
            return null;
        }
    }

}

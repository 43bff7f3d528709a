/*
 * Editor for one user substitution. A listener on the item clears the substitute lookup whenever
 * the user property changes. Validation rejects a start date later than the end date. A successful
 * commit publishes UserSubstitutionsChangedEvent for the session user.
 */
package com.telsaria.thesis.web.ui.usersubstitution;

import com.telsaria.cuba.core.global.Events;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.events.UserSubstitutionsChangedEvent;
import com.telsaria.cuba.security.entity.UserSubstitution;
import com.telsaria.cuba.security.global.UserSession;

import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

public class UserSubstitutionEditor extends AbstractEditor {

    @Inject
    CollectionDatasource substitutedUserDs;
    @Inject
    Datasource userSubstitutionDs;
    @Inject
    LookupField userSubstitution;
    @Inject
    DateField startDate;
    @Inject
    DateField endDate;
    @Inject
    protected Events events;
    @Inject
    protected UserSession userSession;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // The listener fires for every item property, and cleanUserSubstitutionField filters for
        // the one that matters.
        userSubstitutionDs.addItemPropertyChangeListener(e ->
            cleanUserSubstitutionField(e.getProperty())
        );
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        UserSubstitution substitution = (UserSubstitution) getItem();

        Date startDate = substitution.getStartDate();
        Date endDate = substitution.getEndDate();

        // If either date is missing, the range is open and no order check is made. Equal dates
        // pass because the test is strict.
        if (startDate != null && endDate != null) {
            if (startDate.getTime() > endDate.getTime()) {
                // The error is attached to the start date field, not to the local variable of the
                // same name. For example, a start of 2000 ms and an end of 1000 ms gives 2000 >
                // 1000 and this error.
                errors.add(this.startDate, getMessage("dateOrderError"));
            }
        }
    }

    @Override
    protected boolean postCommit(boolean committed, boolean close) {
        if (committed) {
            // The event carries the session user, not the user on the edited substitution.
            events.publish(new UserSubstitutionsChangedEvent(userSession.getUser()));
        }
        return super.postCommit(committed, close);
    }

    protected void cleanUserSubstitutionField(String property) {
        // When the user changes, the substitute chosen for the previous user is cleared.
        if (property.equals("user")) {
            userSubstitution.setValue(null);
        }
    }
}

/*
 * Edit screen for one transfer log entry of an office file. init sets whether the "returned"
 * checkbox can be edited from the UPDATE permission, ties the return date field to that checkbox,
 * and replaces the receiver picker's actions with a lookup that writes the chosen correspondent
 * into the item. postInit ticks the checkbox when the item already has a return date. validateAll
 * adds a day-level check that the transfer date is not after the due date.
 */
package com.telsaria.thesis.web.ui.officefile.transfer;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.security.entity.EntityOp;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.OfficeFileTransferLog;

import java.util.Calendar;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.time.DateUtils;

public class OfficeFileTransferLogEditor<T extends OfficeFileTransferLog> extends AbstractEditor<T> {

    @Inject
    protected TextField officeFileTF;
    @Inject
    protected LookupPickerField receiverTF;
    @Inject
    protected DateField returnDateDF;
    @Inject
    protected CheckBox returnedCB;
    @Inject
    protected Datasource transferLogDs;

    /**
     * Computed once in init from UPDATE permission on the datasource's meta class, and used only
     * to decide whether the returned checkbox is editable.
     */
    protected boolean hasPermissions;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        hasPermissions = AppBeans.get(Security.class).isEntityOpPermitted(transferLogDs.getMetaClass(), EntityOp.UPDATE);
        returnedCB.setEditable(hasPermissions);

        // Checked makes the date editable. Unchecked briefly unlocks the date so setValue(null)
        // can clear it, then locks it again. A null value matches neither isTrue nor isFalse, so
        // the date is locked but keeps its value.
        returnedCB.addValueChangeListener(e -> {
            returnDateDF.setEditable(BooleanUtils.isTrue(e.getValue()));
            if (BooleanUtils.isFalse(e.getValue())) {
                returnDateDF.setEditable(true);
                returnDateDF.setValue(null);
                returnDateDF.setEditable(false);
            }
        });

        // The default lookup and open actions are swapped for a lookup whose afterSelect refreshes
        // the options list and stores the first selected correspondent as receiver. An empty
        // selection leaves the receiver unchanged.
        receiverTF.removeAction("lookup");
        receiverTF.removeAction("open");
        receiverTF.addAction(new PickerField.LookupAction(receiverTF){
            @Override
            public void afterSelect(Collection items) {
                if (!items.isEmpty()){
                    receiverTF.getOptionsDatasource().refresh();
                    getItem().setReceiver((Correspondent) items.iterator().next());
                }

            }
        });
    }

    @Override
    protected void postInit() {
        // Runs once the item is bound. Setting true fires the checkbox listener, so an existing
        // return date stays editable; with no return date the checkbox is left as the screen sets
        // it.
        if (getItem().getReturnDate() != null) {
            returnedCB.setValue(true);
        }
    }

    @Override
    public boolean validateAll() {
        if (!super.validateAll()) {
            return false;
        }

        OfficeFileTransferLog log = getItem();
        // Truncation drops the time of day. A transfer at 18:00 and a due date at 09:00 on the
        // same day pass. A transfer one day after the due date shows a tray notification and
        // blocks the commit.
        if (log.getTransferDate() != null && log.getDueDate() != null) {
            // compare by day only
            if (DateUtils.truncate(log.getTransferDate(), Calendar.DATE).after(DateUtils.truncate(log.getDueDate(), Calendar.DATE))) {
                showNotification(getMessage("dueDateBeforeTransferDate"), Frame.NotificationType.TRAY);
                return false;
            }
        }

        return true;
    }
}

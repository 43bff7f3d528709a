/*
 * Edits an operator EDM record. The last-inbound date is locked for saved records, and the
 * connection to the integration service is tested during validation. The password field shows a
 * decrypted value while the entity keeps the encrypted one.
 */
package com.telsaria.thesis.web.ui.legaldoc.operator;

import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.PasswordField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.thesis.core.app.legaldoc.OperatorEdmTools;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.legaldocintegration.ConnectionToLdiServiceResult;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class OperatorEdmEditor<T extends OperatorEdm> extends AbstractEditor<T> {

    @Inject
    protected DateField lastInboundDate;
    @Inject
    protected PasswordField password;
    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;
    @Inject
    protected OperatorEdmTools operatorEdmTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        getDialogOptions().setWidth(460);
    }

    @Override
    protected void postInit() {
        super.postInit();
        // Only a new record may set the last-inbound date; for saved records it becomes read-only
        // and optional.
        if (!PersistenceHelper.isNew(getItem())) {
            lastInboundDate.setEditable(false);
            lastInboundDate.setRequired(false);
        }
    }

    @Override
    protected void postValidate(ValidationErrors errors) {
        super.postValidate(errors);

        // The connection test is skipped when field validation has already failed.
        if (!errors.isEmpty())
            return;

        OperatorEdm operatorEdm = getItem();

        ConnectionToLdiServiceResult result = legalDocIntegrationService.tryConnectionToLdiService(operatorEdm);

        // The result's key is looked up as a message of this editor class.
        if (result != ConnectionToLdiServiceResult.OK) {
            errors.add(messages.getMessage(getClass(), result.getKey()));
        }
    }

    @Override
    public void ready() {
        initPasswordField();
    }

    protected void initPasswordField() {
        String password = getItem().getPassword();
        this.password.setValue(StringUtils.isNotBlank(password) ?
                operatorEdmTools.decryptPassword(password) : null);

        // The listener is added after the initial value is set, so showing the decrypted password
        // does not write it back. Clearing the field stores null.
        this.password.addValueChangeListener(e ->
                getItem().setPassword(StringUtils.isNotBlank(e.getValue()) ?
                        operatorEdmTools.encryptPassword(e.getValue()) : null));
    }
}

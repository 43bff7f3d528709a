/*
 * Sets up a contractor picker field to choose values from the correspondent lookup screen.
 * initField refreshes the field's options and attaches a lookup action, whose screen and
 * parameters come from two overridable protected methods. It then adds an open action. Each time
 * the lookup runs, the field's current value is handed to the screen first.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.thesis.web.actions.LookupActionEx;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.ManagedBean;

import org.apache.commons.collections4.MapUtils;

@ManagedBean(ContractorLookupTools.NAME)
public class ContractorLookupTools {

    public static final String NAME = "thesis_ContractorLookupTools";

    public void initField(LookupPickerField contractorField) {
        initField(contractorField, null);
    }

    public void initField(LookupPickerField contractorField, Map<String, Object> additionalLookupScreenParams) {
        // The field must have an options datasource; reloading it makes the field offer current
        // entries.
        contractorField.getOptionsDatasource().refresh();
        LookupActionEx contractorLookupAction = new LookupActionEx(contractorField) {
            @Override
            public void actionPerform(Component component) {
                // Runs before every opening, so the lookup screen gets the value selected at that
                // moment rather than the one present at setup.
                ThesisScreenParameters.CORRESPONDENT.set(lookupScreenParams, pickerField.getValue());
                super.actionPerform(component);
            }
        };

        contractorLookupAction.setLookupScreen(getLookupScreen());
        contractorLookupAction.setLookupScreenParams(getLookupScreenParams(additionalLookupScreenParams));

        contractorField.addAction(contractorLookupAction);
        contractorField.addOpenAction();
    }

    protected String getLookupScreen() {
        return "df$Correspondent.lookup";
    }

    /**
     * The defaults show the companies and individuals tabs with companies active, set the caption
     * key and hide CSV import. Additional parameters are copied in afterwards, so any entry with
     * the same key overrides its default.
     */
    protected Map<String, Object> getLookupScreenParams(Map<String, Object> additionalLookupScreenParams) {
        Map<String, Object> contractorFieldLookupParams = new HashMap<>();
        ThesisScreenParameters.VISIBLE_TABS.set(contractorFieldLookupParams, "companiesTab, individualsTab");
        ThesisScreenParameters.ACTIVE_TAB.set(contractorFieldLookupParams, "companiesTab");
        ThesisScreenParameters.CAPTION.set(contractorFieldLookupParams, "contractorSelect");
        ThesisScreenParameters.CSV_IMPORT_BUTTON_VISIBLE.set(contractorFieldLookupParams, false);
        if (MapUtils.isNotEmpty(additionalLookupScreenParams)) {
            contractorFieldLookupParams.putAll(additionalLookupScreenParams);
        }

        return contractorFieldLookupParams;
    }
}

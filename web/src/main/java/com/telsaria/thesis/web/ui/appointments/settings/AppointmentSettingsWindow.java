/*
 * Edits the appointment settings held in AppointmentConfig. Initialisation copies the config into
 * three check boxes and into two datasources that hold the chosen card types and processes.
 * Toggling the enabled box switches the whole settings box on or off. commit writes every value
 * back, joining the chosen card types and process codes into pipe-separated strings, and then
 * closes the window with the "commit" action id. close writes nothing to the config.
 */
package com.telsaria.thesis.web.ui.appointments.settings;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.TokenList;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.thesis.core.config.AppointmentConfig;
import com.telsaria.thesis.core.entity.appointment.meta.MetaClassEntity;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;

public class AppointmentSettingsWindow extends AbstractWindow {

    @Inject
    private AppointmentConfig appointmentConfig;

    @Inject
    private CheckBox appointmentEnabledField;

    @Inject
    private CheckBox useFirstAppointmentOnly;

    @Inject
    private CheckBox useDynamicAttributes;

    @Inject
    private TokenList allowedProcessCodesField;

    /**
     * Card types chosen for appointments; filled at init from cardTypesDs and read back by commit.
     */
    @Inject
    private CollectionDatasource<MetaClassEntity, String> appointmentSupportedClassesDs;

    /**
     * All available card types, keyed by metaclass name so configured names can be looked up
     * directly.
     */
    @Inject
    private CollectionDatasource<MetaClassEntity, String> cardTypesDs;

    /**
     * Processes chosen for appointments; filled at init from processesDs and read back by commit.
     */
    @Inject
    private CollectionDatasource<Proc, UUID> appointmentSupportedProcessesDs;

    @Inject
    private CollectionDatasource<Proc, UUID> processesDs;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        initAppointmentTab();
    }

    private void initAppointmentTab() {
        // The value is set before the listener is registered, so the listener never sees it; hence
        // the explicit call that applies the initial box state.
        appointmentEnabledField.setValue(appointmentConfig.getEnabled());
        appointmentEnabledField.addValueChangeListener(booleanValueChangeEvent ->
            setAppointmentSettingsBoxEnabled(booleanValueChangeEvent.getValue())
        );

        setAppointmentSettingsBoxEnabled(appointmentConfig.getEnabled());

        initAppointmentSupportedCardTypes();
        initAppointmentSupportedProcesses();

        useFirstAppointmentOnly.setValue(!appointmentConfig.getUseAllAppointments());
        useDynamicAttributes.setValue(appointmentConfig.getUseDynamicAttributes());
    }

    /**
     * Null is treated as false, so the settings box is disabled when the check box has no value.
     */
    protected void setAppointmentSettingsBoxEnabled(@Nullable Boolean enable) {
        Component appointmentSettingsBox = getComponentNN("appointmentSettingsBox");

        appointmentSettingsBox.setEnabled(BooleanUtils.isTrue(enable));
    }

    private void initAppointmentSupportedCardTypes() {
        // Refreshed first so that getItem can resolve the configured names.
        cardTypesDs.refresh();

        List<String> supportedCardTypes = appointmentConfig.getAllowedCardTypes();
        // A null or empty configured list leaves the selection empty.
        if (CollectionUtils.isNotEmpty(supportedCardTypes)) {
            for (String metaClass : supportedCardTypes) {
                MetaClassEntity mc = cardTypesDs.getItem(metaClass);
                // Configured names with no matching card type are skipped.
                if (mc != null) {
                    appointmentSupportedClassesDs.includeItem(mc);
                }
            }
        }
    }

    private void initAppointmentSupportedProcesses() {
        processesDs.refresh();

        // LinkedHashMap keeps the datasource order in the token list; two processes with the same
        // caption leave only the later one as an option.
        Map<String, Object> options = new LinkedHashMap<>();
        for (Proc proc : processesDs.getItems()) {
            // E.g. a process named "Review" with code "R1" gets the caption "Review (R1)"; without
            // a code it stays "Review".
            String procCaption = proc.getInstanceName();
            if (proc.getCode() != null) {
                procCaption += " (" + proc.getCode() + ")";
            }
            options.put(procCaption, proc);
        }

        List<String> supportedProcesses = appointmentConfig.getAllowedProcessCodes();
        if (CollectionUtils.isNotEmpty(supportedProcesses)) {
            for (String code : supportedProcesses) {
                // Takes the first process whose code equals the configured one, or null, so
                // configured codes with no process are skipped.
                Proc targetProc = Iterables.find(processesDs.getItems(), new Predicate<Proc>() {
                    @Override
                    public boolean apply(@Nullable Proc proc) {
                        return code.equals(proc.getCode());
                    }
                }, null);
                if (targetProc != null) {
                    appointmentSupportedProcessesDs.includeItem(targetProc);
                }
            }
        }

        allowedProcessCodesField.setOptionsMap(options);
    }

    private void commitAppointmentSupportedCardTypes() {
        Collection<MetaClassEntity> cardTypes = appointmentSupportedClassesDs.getItems();
        // Joins the string form of each selected entity, e.g. two types give "a|b"; an empty
        // selection stores an empty string.
        appointmentConfig.setAllowedCardTypes(Joiner.on("|").join(cardTypes));
    }

    private void commitAppointmentSupportedProcessCodes() {
        Collection<Proc> processes = appointmentSupportedProcessesDs.getItems();
        // Null codes become empty segments: codes "A", null, "B" are stored as "A||B".
        appointmentConfig.setAllowedProcessCodes(Joiner.on("|").useForNull("").join(
                Collections2.transform(processes, new Function<Proc, String>() {
                    @Nullable
                    @Override
                    public String apply(@Nullable Proc item) {
                        return item.getCode();
                    }
                })
        ));
    }

    public void commit() {
        appointmentConfig.setEnabled(appointmentEnabledField.getValue());
        commitAppointmentSupportedCardTypes();
        commitAppointmentSupportedProcessCodes();
        // The check box means the opposite of the setting: checked gives false, unchecked gives
        // true, and a null value also gives false.
        appointmentConfig.setUseAllAppointments(Boolean.FALSE.equals(useFirstAppointmentOnly.getValue()));
        appointmentConfig.setUseDynamicAttributes(useDynamicAttributes.getValue());

        close("commit");
    }

    public void close() {
        close("close", true);
    }
}

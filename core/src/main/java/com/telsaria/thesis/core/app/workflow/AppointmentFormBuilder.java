/*
 * Compiles a form entry that invokes the appointment action class before the transition proceeds.
 * It does so only when the license enables the appointment matrix; otherwise design compilation
 * fails with a localized error.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.core.app.LicensingAPI;
import com.telsaria.workflow.core.app.design.FormBuilder;
import com.telsaria.workflow.core.exception.DesignCompilationException;

import org.dom4j.Element;
import org.json.JSONObject;

public class AppointmentFormBuilder extends FormBuilder {
    @Override
    public Element writeFormEl(Element parentEl, JSONObject jsProperties) throws DesignCompilationException {
        // The license is checked on every call, so a design compiled while the license is off
        // cannot produce this form.
        if (!AppBeans.get(LicensingAPI.class).getAppointmentMatrixEnabled())
            throw new DesignCompilationException(AppBeans.get(Messages.class).getMessage(AppointmentFormBuilder.class, "exception.noAppointmentMatrixLicense"));

        Element el = parentEl.addElement("invoke");
        el.addAttribute("class", "com.telsaria.thesis.core.app.appointment.wf.AppointmentAction");
        el.addAttribute("before", "true");
        return el;
    }
}

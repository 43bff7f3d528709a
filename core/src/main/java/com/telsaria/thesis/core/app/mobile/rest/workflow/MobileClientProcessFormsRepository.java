/*
 * Keeps one instance of each configured form class, keyed by screen id. The class map is supplied
 * through setFormClasses, and init, run after injection, creates each form through its no-argument
 * constructor. getForm then returns that shared instance.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow;

import com.google.common.collect.Maps;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.thesis.core.app.mobile.rest.workflow.form.MobileClientProcessForm;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MobileClientProcessFormsRepository {

    @Inject
    protected Resources resources;

    @Inject
    protected Persistence persistence;

    protected Log log = LogFactory.getLog(MobileClientProcessFormsRepository.class);

    protected Map<String, Class<MobileClientProcessForm>> formClasses = Maps.newHashMap();
    protected Map<String, MobileClientProcessForm> forms = Maps.newHashMap();

    /**
     * Only classes present when this runs are instantiated; a map set afterwards is never turned
     * into instances.
     */
    @PostConstruct
    public void init() throws IllegalAccessException, InstantiationException {
        for (Map.Entry<String, Class<MobileClientProcessForm>> entry: formClasses.entrySet()) {
            forms.put(entry.getKey(), entry.getValue().newInstance());
        }
    }

    public void setFormClasses(Map<String, Class<MobileClientProcessForm>> formClasses) {
        this.formClasses = formClasses;
    }

    /**
     * A null screen id and an unknown screen id both yield null.
     */
    public MobileClientProcessForm getForm(String screenId) {
        if (null == screenId) {
            return null;
        }
        return forms.get(screenId);
    }
}

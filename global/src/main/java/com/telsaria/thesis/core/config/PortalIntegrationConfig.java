/*
 * Binds the thesis.portal keys to getter and setter pairs, read from the DATABASE source named on
 * the interface unless a method names another. The registration template is typed as a SimpleDoc
 * entity, and the two mail template paths default to Groovy script paths.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.thesis.core.entity.SimpleDoc;

/**
 * {@code thesis.portal.*} config properties.
 *
 */
@Source(type = SourceType.DATABASE)
public interface PortalIntegrationConfig extends Config {

    @Source(type = SourceType.APP)
    @DefaultBoolean(false)
    @Property("thesis.portal.integrationEnabled")
    boolean getIntegrationEnabled();
    void setIntegrationEnabled(boolean integrationEnabled);

    @Property("thesis.portal.registrationTemplate")
    SimpleDoc getRegistrationTemplate();
    void setRegistrationTemplate(SimpleDoc registrationTemplate);

    @Default("process/registration/portalintegration/RegistrationSuccess.groovy")
    @Property("thesis.portal.registrationSuccessEmailTemplatePath")
    String getRegistrationSuccessEmailTemplatePath();
    void setRegistrationSuccessEmailTemplatePath(String registrationSuccessEmailTemplatePath);

    @Default("process/registration/portalintegration/RegistrationFailed.groovy")
    @Property("thesis.portal.registrationFailedEmailTemplatePath")
    String getRegistrationFailedEmailTemplatePath();
    void setRegistrationFailedEmailTemplatePath(String registrationFailedEmailTemplatePath);
}

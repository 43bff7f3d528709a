/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.defaults.DefaultString;

/** Settings of the e-mail sender. */
@Source(type = SourceType.DATABASE)
public interface EmailerConfig extends Config {

    @Property("cuba.email.fromAddress")
    @DefaultString("DoNotReply@localhost")
    String getFromAddress();

    @Property("cuba.email.adminAddress")
    @DefaultString("admin@localhost")
    String getAdminAddress();

    /** Every e-mail goes to the admin address instead of its own (for testing). */
    @Property("cuba.email.sendAllToAdmin")
    @DefaultBoolean(false)
    boolean getSendAllToAdmin();

    @Property("cuba.emailerUserLogin")
    @DefaultString("admin")
    String getEmailerUserLogin();

    @Property("cuba.email.smtpHost")
    @DefaultString("localhost")
    String getSmtpHost();

    @Property("cuba.email.smtpPort")
    @DefaultInt(25)
    int getSmtpPort();

    @Property("cuba.email.smtpUser")
    String getSmtpUser();

    @Property("cuba.email.smtpPassword")
    String getSmtpPassword();

    @Property("cuba.email.smtpStarttlsEnable")
    @DefaultBoolean(false)
    boolean getSmtpStarttlsEnable();
}

/*
 * Holds the settings for a service desk controller's mail connection, read from the DATABASE
 * source under thesis.serviceDeskController keys, plus a few constants kept alongside them. Host,
 * protocol, port, credentials and switches each come as getter and setter pairs, while the
 * encoding and processing-mode settings are read-only. The two mode constants give names to the
 * integer returned by getMessageProcessingMode.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.thesis.core.entity.TaskPattern;

@Source(type = SourceType.DATABASE)
public interface ServiceDeskControllerConfig extends Config {

    static final String CRON_SETTING_NAME = "scheduling.serviceDeskController.mailCheckCron";

    /**
     * The product 60 * 24 * 7 evaluates to 10080; fields of an interface are implicitly public,
     * static and final, so these are compile-time constants.
     */
    static final int CRON_RANGE = 60 * 24 * 7;

    /**
     * 65535 equals the largest TCP or UDP port number, while the port itself is stored as a
     * String.
     */
    static final int PORT_RANGE = 65535;

    static final int MODE_MARK_DELETE = 1;

    static final int MODE_MARK_AS_SEEN = 2;

    @Property("thesis.serviceDeskController.mailHost")
    String getMailHost();
    void setMailHost(String mailHost);

    @Property("thesis.serviceDeskController.protocol")
    String getProtocol();
    void setProtocol(String protocol);

    @Property("thesis.serviceDeskController.port")
    String getPort();
    void setPort(String port);

    @Property("thesis.serviceDeskController.emailAddress")
    String getEmailAddress();
    void setEmailAddress(String emailAddress);

    @Property("thesis.serviceDeskController.userName")
    String getUserName();
    void setUserName(String userName);

    @Property("thesis.serviceDeskController.pass")
    String getPass();
    void setPass(String pass);

    @Property("thesis.serviceDeskController.additional")
    @Default("")
    String getAdditional();
    void setAdditional(String additional);

    @Property("thesis.serviceDeskController.debugMode")
    @DefaultBoolean(false)
    boolean getDebugMode();
    void setDebugMode(boolean debugMode);

    @Property("thesis.serviceDeskController.enabled")
    @DefaultBoolean(false)
    boolean getEnabled();
    void setEnabled(boolean enabled);

    @Property("thesis.serviceDeskController.startProcessImmediately")
    @DefaultBoolean(false)
    boolean getStartProcessImmediately();
    void setStartProcessImmediately(boolean processStartEnabled);

    @Property("thesis.serviceDeskController.taskPattern")
    TaskPattern getTaskPattern();
    void setTaskPattern(TaskPattern pattern);

    @Property("thesis.serviceDeskController.maxUploadFileSizeMb")
    @DefaultInt(20)
    int getMaxUploadFileSizeMb();
    void setMaxUploadFileSizeMb(int maxFileSizeMb);

    @Property("thesis.serviceDeskController.errorNotificationEmail")
    String getErrorNotificationEmail();
    void setErrorNotificationEmail(String email);

    @Property("thesis.serviceDeskController.ignoreUnknownEncoding")
    @DefaultBoolean(true)
    boolean getIgnoreUnknownEncoding();

    /**
     * The default 1 equals MODE_MARK_DELETE, and 2 would match MODE_MARK_AS_SEEN; with no setter,
     * the mode can only be read here.
     */
    @Property("thesis.serviceDeskController.messageProcessingMode")
    @DefaultInt(1)
    int getMessageProcessingMode();
}

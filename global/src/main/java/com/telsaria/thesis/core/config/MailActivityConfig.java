/*
 * Holds the settings for reading a mailbox: connection data (host, protocol, port, address,
 * credentials, extra parameters), timeouts, polling interval, attachment handling, what happens to
 * processed messages, an upload size limit, a debug switch and the language. Getters without a
 * setter, such as the timeouts and the processing mode, can change only through stored config.
 * Port and check interval have no default, so they are null until set.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.defaults.DefaultString;

@Source(type = SourceType.DATABASE)
public interface MailActivityConfig extends Config {
    /**
     * Values for messageProcessingMode; the getter defaults to MODE_MARK_DELETE (1), and storing 2
     * selects MODE_MARK_AS_SEEN, while other integers match neither constant.
     */
    int MODE_MARK_DELETE = 1;
    int MODE_MARK_AS_SEEN = 2;

    @Property("thesis.mailActivity.enabled")
    @DefaultBoolean(false)
    Boolean getEnabled();
    void setEnabled(Boolean value);

    /**
     * 20_000 ms is 20 seconds to connect, and the read/write wait of 60_000 ms is one minute.
     */
    @Property("thesis.mailActivity.connectionTimeoutMillis")
    @DefaultInt(20_000)
    int getConnectionTimeoutMillis();

    @Property("thesis.mailActivity.readWriteTimeoutMillis")
    @DefaultInt(60_000)
    int getReadWriteTimeoutMillis();

    @Property("thesis.mailActivity.host")
    @DefaultString("")
    String getHost();
    void setHost(String value);

    @Property("thesis.mailActivity.protocol")
    @DefaultString("")
    String getProtocol();
    void setProtocol(String value);

    /**
     * Integer without a default, so it is null when unset; the check interval below behaves the
     * same way.
     */
    @Property("thesis.mailActivity.port")
    Integer getPort();
    void setPort(Integer value);


    @Property("thesis.mailActivity.emailAddress")
    @DefaultString("")
    String getEmailAddress();
    void setEmailAddress(String value);

    @Property("thesis.mailActivity.userName")
    @DefaultString("")
    String getUserName();
    void setUserName(String value);

    @Property("thesis.mailActivity.password")
    @DefaultString("")
    String getPassword();
    void setPassword(String value);

    @Property("thesis.mailActivity.additionalParams")
    @DefaultString("")
    String getAdditionalParams();
    void setAdditionalParams(String value);

    @Property("thesis.mailActivity.checkInterval")
    Integer getCheckInterval();
    void setCheckInterval(Integer value);

    @Property("thesis.mailActivity.sendAttachmentsInNotifications")
    @DefaultBoolean(false)
    Boolean getSendAttachmentsInNotifications();
    void setSendAttachmentsInNotifications(Boolean value);

    @Property("thesis.mailActivity.getAttachmentsFromMessages")
    @DefaultBoolean(false)
    Boolean getGetAttachmentsFromMessages();
    void setGetAttachmentsFromMessages(Boolean value);

    @Property("thesis.mailActivity.messageProcessingMode")
    @DefaultInt(MODE_MARK_DELETE)
    int getMessageProcessingMode();

    @Property("thesis.mailActivity.debugMode")
    @DefaultBoolean(false)
    boolean getDebugMode();
    void setDebugMode(boolean value);

    /**
     * Size limit in megabytes, default 20.
     */
    @Property("thesis.mailActivity.maxUploadSizeMb")
    @DefaultInt(20)
    int getMaxUploadSizeMb();
    void setMaxUploadSizeMb(int value);

    @Property("thesis.mailActivity.language")
    @DefaultString("ru")
    String getLanguage();
    void setLanguage(String value);

}

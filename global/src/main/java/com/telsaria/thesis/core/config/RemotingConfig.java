/*
 * Groups the thesis.remoting keys, read from the APP source: a login, a password and a base URL
 * for a remote endpoint, plus two scheduled-task timings. Login and URL fall back to defaults,
 * while the password has none.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.defaults.DefaultInteger;

@Source(type = SourceType.APP)
public interface RemotingConfig extends Config {

    /**
     * Only this flag has no setter, so it can be read but not changed through this interface.
     */
    @DefaultBoolean(false)
    @Property("thesis.remoting.useRemoteProcesses")
    boolean getUseRemoteProcesses();

    @Default("system")
    @Property("thesis.remoting.login")
    String getLogin();
    void setLogin(String login);

    @Property("thesis.remoting.password")
    String getPassword();
    void setPassword(String password);

    @Default("http://localhost:18080")
    @Property("thesis.remoting.url")
    String getUrl();
    void setUrl(String url);

    /**
     * Both timings are boxed Integer values with defaults of 30 and 5; no unit is stated on them.
     */
    @DefaultInteger(30)
    @Property("thesis.remoting.scheduledTaskInvocationInterval")
    Integer getScheduledTaskInvocationInterval();
    void setScheduledTaskInvocationInterval(Integer scheduledTaskInvocationInterval);

    @DefaultInteger(5)
    @Property("thesis.remoting.scheduledTaskStartDelay")
    Integer getScheduledTaskStartDelay();
    void setScheduledTaskStartDelay(Integer scheduledTaskStartDelay);
}

/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultBoolean;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

/** Settings of the web client tier. */
@Source(type = SourceType.APP)
public interface WebConfig extends Config {

    /** Whether the login window offers "remember me". */
    @Property("cuba.web.rememberMeEnabled")
    @DefaultBoolean(true)
    boolean getRememberMeEnabled();

    /** Whether the middleware is called in the same JVM instead of over HTTP remoting. */
    @Property("cuba.useLocalServiceInvocation")
    @DefaultBoolean(false)
    boolean getUseLocalServiceInvocation();

    /** The request parameters that make a link (open a screen, an entity). */
    @Property("cuba.web.linkHandlerActions")
    @Factory(factory = StringListTypeFactory.class)
    @Default("open|o")
    List<String> getLinkHandlerActions();

    /** Whether the server pushes UI changes to the browser. */
    @Property("cuba.web.pushEnabled")
    @DefaultBoolean(true)
    boolean getPushEnabled();

    /** How often the app folders of the main window are reloaded, in seconds. */
    @Property("cuba.web.appFoldersRefreshPeriodSec")
    @com.telsaria.cuba.core.config.defaults.DefaultInt(180)
    int getAppFoldersRefreshPeriodSec();

    /** The dialog that names a new search folder: a {@link com.telsaria.cuba.web.app.folders.FolderEditWindow}. */
    @Property("cuba.web.folderEditWindow")
    @Default("com.telsaria.cuba.web.app.folders.FolderEditWindow")
    String getFolderEditWindowClassName();
}

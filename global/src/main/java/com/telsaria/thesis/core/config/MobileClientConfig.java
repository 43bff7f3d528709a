/*
 * Holds mobile client settings in the database config: which application folders are hidden and
 * how long plain and file requests may take.
 */
package com.telsaria.thesis.core.config;

import com.telsaria.cuba.core.config.Config;
import com.telsaria.cuba.core.config.Property;
import com.telsaria.cuba.core.config.Source;
import com.telsaria.cuba.core.config.SourceType;
import com.telsaria.cuba.core.config.defaults.Default;
import com.telsaria.cuba.core.config.defaults.DefaultInt;
import com.telsaria.cuba.core.config.type.Factory;
import com.telsaria.cuba.core.config.type.StringListTypeFactory;

import java.util.List;

@Source(type = SourceType.DATABASE)
public interface MobileClientConfig extends Config {

    /**
     * Concatenation yields one pipe-separated string of seven folder names, and each joint between
     * pieces keeps exactly one "|", since dropping it would merge two names into one entry.
     */
    String DEFAULT_HIDDEN_APP_FOLDERS = "AppFolder_doc.streamRegistration|" +
            "AppFolder_doc.registration|AppFolder_doc.edmReceived|AppFolder_doc.edmSending" +
            "|AppFolder_doc.imported|AppFolder_doc.documentPreparation|AppFolder_doc.documentPreparationCompletion";

    /**
     * Uses the constant above as its default, so seven folders are hidden until the key is set.
     */
    @Property("thesis.mobile.hiddenAppFolders")
    @Factory(factory = StringListTypeFactory.class)
    @Default(DEFAULT_HIDDEN_APP_FOLDERS)
    List<String> getHiddenAppFolders();
    void setHiddenAppFolders(String value);

    /**
     * Plain requests default to 30 and file requests to 300, ten times as long; units are not
     * stated here.
     */
    @Property("thesis.mobile.requestTimeout")
    @DefaultInt(30)
    int getRequestTimeout();
    void setRequestTimeout(int value);

    @Property("thesis.mobile.fileRequestTimeout")
    @DefaultInt(300)
    int getFileRequestTimeout();
    void setFileRequestTimeout(int value);



}

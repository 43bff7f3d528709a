/*
 * Exposes two scripts-migration operations over JMX and forwards each to the injected
 * DbStoredScriptsMigrationHelper. Folder arguments arrive as plain strings and are converted to
 * paths before the helper is called.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.security.app.Authenticated;
import com.telsaria.thesis.core.utils.scriptmigration.DbStoredScriptsMigrationHelper;

import java.nio.file.Paths;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(ScriptsMigrationHelperJMXMBean.NAME)
public class ScriptsMigrationHelperJMX implements ScriptsMigrationHelperJMXMBean {

    @Inject
    protected DbStoredScriptsMigrationHelper scriptsMigrationHelper;


    /**
     * Runs in an authenticated context so that the helper can do its work when invoked from a JMX
     * console, where no user session exists.
     */
    @Override
    @Authenticated
    public void extractScriptsToFolder(String scriptsFolder) {
        scriptsMigrationHelper.extractScriptsToFolder(Paths.get(scriptsFolder));
    }

    @Override
    @Authenticated
    public void exportScriptsModifications(String scriptsFolder, String patchesFolder) {
        // The two strings become two separate Path values; neither folder is checked here.
        scriptsMigrationHelper.exportScriptsModifications(Paths.get(scriptsFolder), Paths.get(patchesFolder));
    }
}

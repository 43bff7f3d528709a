/*
 * Declares the JMX management contract for extracting groovy scripts stored in the database into a
 * folder and for writing modified scripts out as commit-ready patch files. Spring's JMX
 * annotations supply the descriptions shown in a management console.
 */
package com.telsaria.thesis.core.app;

import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(description = "Provides utility methods to extract and patch database-stored groovy scripts")
public interface ScriptsMigrationHelperJMXMBean {

    /**
     * The implementation uses this constant as its Spring bean name, so renaming it changes the
     * registered bean name.
     */
    String NAME = "ts_ScriptsMigrationHelperJMX";

    @ManagedOperation(description = "Extracts all scripts from database to folder")
    @ManagedOperationParameters({
            @ManagedOperationParameter(
                    name = "scriptsFolder", description = ""
            )
    })
    void extractScriptsToFolder(String scriptsFolder);

    /**
     * Takes the folder the scripts were extracted to and a second folder that receives the patch
     * files.
     */
    @ManagedOperation(description = "Creates commit-ready files with modified scripts")
    @ManagedOperationParameters({
            @ManagedOperationParameter(
                    name = "scriptsFolder", description = ""
            ),
            @ManagedOperationParameter(
                    name = "patchesFolder", description = ""
            )
    })
    void exportScriptsModifications(String scriptsFolder, String patchesFolder);
}

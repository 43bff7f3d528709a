/*
 * Contract for running a Groovy import script per data type with progress reporting, and for
 * rolling back an import by UUID.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;

import java.util.Map;
import java.util.UUID;

public interface ImportWorker {

    String NAME = "thesis_ImportWorker";

    ProgressInfo runGroovyScript(ImportDataType type, Map<String, Object> docMap, ProgressInfo progressInfo);

    void rollBack(UUID importId);
}

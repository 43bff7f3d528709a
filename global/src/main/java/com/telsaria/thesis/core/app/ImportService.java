/*
 * Declares running a Groovy import script for an ImportDataType with parameters and progress
 * tracking, and rolling an import back by type id.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;

import java.util.Map;
import java.util.UUID;

public interface ImportService {
    String NAME = "docflow_ImportService";

    ProgressInfo runGroovyScript(ImportDataType importDataType, Map<String, Object> params, ProgressInfo progressInfo);

    void rollBack(UUID importDataTypeId);
}

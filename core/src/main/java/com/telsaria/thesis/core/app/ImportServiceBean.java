/*
 * Exposes import as a service: rolling back an import by its id and running a Groovy import script
 * for a data type are both passed unchanged to the injected ImportWorker.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;

import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("docflow_ImportService")
public class ImportServiceBean implements ImportService {

    @Inject
    protected ImportWorker importWorker;

    public void rollBack(UUID importId) {
        importWorker.rollBack(importId);
    }

    public ProgressInfo runGroovyScript(ImportDataType type, Map<String, Object> docMap, ProgressInfo progressInfo) {
        return importWorker.runGroovyScript(type, docMap, progressInfo);
    }
}

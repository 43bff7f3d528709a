/*
 * Records the progress of one import run: an id generated per instance, the entity and line being
 * processed, and an error text that grows with each reported error. It is serializable, so it can
 * be passed between tiers.
 */
package com.telsaria.thesis.core.global;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.UuidProvider;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class ProgressInfo implements Serializable {
    protected UUID importId;
    protected Entity processingEntity;
    protected Integer linePosition;
    /**
     * Starts as an empty string, so the first setError call replaces it instead of appending.
     */
    protected String error = "";

    public ProgressInfo() {
        importId = UuidProvider.createUuid();
    }

    public UUID getImportId() {
        return importId;
    }

    public void setImportId(UUID importId) {
        this.importId = importId;
    }

    public Entity getProcessingEntity() {
        return processingEntity;
    }

    public void setProcessingEntity(Entity processingEntity) {
        this.processingEntity = processingEntity;
    }

    public Integer getLinePosition() {
        return linePosition;
    }

    public void setLinePosition(Integer linePosition) {
        this.linePosition = linePosition;
    }

    public String getError() {
        return error;
    }

    /**
     * Appends rather than overwrites once a non-blank error exists: after setError("a") and
     * setError("b"), getError returns "a\nb".
     */
    public void setError(String error) {
        if (StringUtils.isNotBlank(this.error)) {
            String collectError = this.error;
            this.error = collectError + "\n" + error;
        } else {
            this.error = error;
        }
    }
}

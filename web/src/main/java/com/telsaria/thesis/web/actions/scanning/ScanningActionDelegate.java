package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.Map;

/**
 * Delegate for interaction with line-specific Scanning logic
 */
public interface ScanningActionDelegate {

    /**
     * Bean name used to look up the delegate.
     */
    String NAME = "thesis_ScanningActionDelegate";

    /**
     * Method to get default attachment type for line
     * @return default attachment type
     */
    AttachmentType getDefaultAttachmentType();

    /**
     * Method to pass action parameters to delegate
     * @param map action parameters
     */
    void setParams(Map<String, Object> map);
}

/*
 * Pairs an entity meta class with the processor class name configured for it; ConfigLoader stores
 * a null meta class for section-wide processors such as "responseProcessor" and "mainProcessor".
 */
package com.telsaria.thesis.core.appintegration;

import com.telsaria.chile.core.model.MetaClass;

import java.io.Serializable;

public class IntegrationProcessorInfo implements Serializable {
    private MetaClass metaClass;
    /**
     * Processor class name kept as text from the XML.
     */
    private String processorClass;

    public IntegrationProcessorInfo(MetaClass metaClass, String processorClass) {
        this.processorClass = processorClass;
        this.metaClass = metaClass;
    }

    public MetaClass getMetaClass() {
        return metaClass;
    }

    public void setMetaClass(MetaClass metaClass) {
        this.metaClass = metaClass;
    }

    public String getProcessorClass() {
        return processorClass;
    }

    public void setProcessorClass(String processorClass) {
        this.processorClass = processorClass;
    }
}

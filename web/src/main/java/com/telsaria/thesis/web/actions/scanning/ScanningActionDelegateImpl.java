/*
 * Default delegate that answers the default attachment type through the AttachmentService bean and
 * keeps the parameters handed to it by the action.
 */
package com.telsaria.thesis.web.actions.scanning;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.thesis.core.app.AttachmentService;
import com.telsaria.workflow.core.entity.AttachmentType;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of delegate methods, can be overriden
 */
@Component(ScanningActionDelegate.NAME)
@Scope("prototype")
public class ScanningActionDelegateImpl implements ScanningActionDelegate {

    protected AttachmentService attachmentService;

    /**
     * Stored for overriding delegates; nothing in this class reads it.
     */
    protected Map<String, Object> params;

    /**
     * The service is looked up by bean name once, after the prototype instance is created.
     */
    @PostConstruct
    public void init() {
        attachmentService = AppBeans.get("ts_AttachmentService");
    }

    @Override
    public AttachmentType getDefaultAttachmentType() {
        return attachmentService.getDefaultAttachmentType();
    }

    @Override
    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

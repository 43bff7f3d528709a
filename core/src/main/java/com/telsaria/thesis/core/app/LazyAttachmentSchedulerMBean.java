/*
 * Management interface of LazyAttachmentScheduler, whose component name is NAME.
 */
package com.telsaria.thesis.core.app;

public interface LazyAttachmentSchedulerMBean {
    String NAME = "df_LazyAttachmentScheduler";

    void checkLazyAttachment();
}

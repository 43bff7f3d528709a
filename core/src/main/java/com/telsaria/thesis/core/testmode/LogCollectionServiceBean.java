/*
 * Returns stored log text for a date range by looking up the log collection worker bean on each
 * call and delegating to it. Exists only in test mode.
 */
package com.telsaria.thesis.core.testmode;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.ConditionalOnAppProperty;

import java.util.Date;

import org.springframework.stereotype.Service;

@Service("thesis_LogCollectionService")
@ConditionalOnAppProperty(property = "cuba.testMode", value = "true")
public class LogCollectionServiceBean implements LogCollectionService {

    @Override
    public String getLogs(Date startDate, Date endDate) {
        return AppBeans.get(LogCollectionWorker.class).getLogs(startDate, endDate);
    }
}

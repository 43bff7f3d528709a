/*
 * Passes age unchanged, but a blank or whitespace-only maxPeriod reaches the inherited cleanup as
 * null.
 */
package com.telsaria.thesis.core.jmx;

import com.telsaria.cuba.core.jmx.Scheduling;

import org.apache.commons.lang.StringUtils;

public class ThesisSchedulingMbeanImpl extends Scheduling {

    @Override
    public String removeExecutionHistory(String age, String maxPeriod) {
        return super.removeExecutionHistory(age, StringUtils.trimToNull(maxPeriod));
    }
}

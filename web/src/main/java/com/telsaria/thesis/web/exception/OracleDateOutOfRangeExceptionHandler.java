/*
 * Recognizes date-out-of-range failures reported as java.sql.SQLException whose message contains
 * "Year out of range"; the shared base class shows the warning.
 */
package com.telsaria.thesis.web.exception;

import java.sql.SQLException;

import javax.annotation.ManagedBean;

@ManagedBean("thesis_OracleDateOutOfRangeExceptionHandler")
public class OracleDateOutOfRangeExceptionHandler extends NoMssqlDateOutOfRangeExceptionHandler {

    protected static final String O_MESSAGE = "Year out of range";

    public OracleDateOutOfRangeExceptionHandler() {
        this.className = SQLException.class.getName();
    }

    @Override
    protected boolean isDateOutOfRangeMessage(String message) {
        // A null message never matches.
        return message != null && message.contains(O_MESSAGE);
    }
}

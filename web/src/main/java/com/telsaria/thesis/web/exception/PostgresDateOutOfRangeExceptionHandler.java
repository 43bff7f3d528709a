/*
 * Recognizes timestamp-out-of-range failures from the PostgreSQL driver's PSQLException and leaves
 * the warning to the base class. It matches either the English server text or its
 * Russian-localized form.
 */
package com.telsaria.thesis.web.exception;

import javax.annotation.ManagedBean;

@ManagedBean("thesis_PostgresDateOutOfRangeExceptionHandler")
public class PostgresDateOutOfRangeExceptionHandler extends NoMssqlDateOutOfRangeExceptionHandler {

    protected static final String P_MESSAGE_EN = "timestamp out of range";

    protected static final String P_MESSAGE_RU = "timestamp вне диапазона";

    public PostgresDateOutOfRangeExceptionHandler() {
        // Given as a string, so this class needs no compile-time reference to the driver.
        this.className = "org.postgresql.util.PSQLException";
    }

    @Override
    protected boolean isDateOutOfRangeMessage(String message) {
        return message != null && (message.contains(P_MESSAGE_EN) || message.contains(P_MESSAGE_RU));
    }
}

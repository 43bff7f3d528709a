/*
 * Declares the management operation that recalculates document endorsement dates and returns a
 * result message.
 */
package com.telsaria.thesis.core.app;

public interface SingleMBean {

    String NAME = "df_Single";

    String fillEndorsementProcessDates();
}

/*
 * Declares one no-argument operation, scheduledMailCheck, for implementations.
 */
package com.telsaria.thesis.core.app;

public interface ServiceDeskControllerAPI {
    void scheduledMailCheck();
}

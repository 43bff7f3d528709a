package com.telsaria.thesis.core.app;

import java.util.Date;
import java.util.List;

/**
 *
 * Service for getting archived records from the ScreenHistoryEntity table
 *
 */
public interface ScreenHistoryService {

    /**
     * Bean name under which the service is registered and looked up.
     */
    String NAME = "thesis_ScreenHistoryService";

    /**
     * Get {@link Date} of the last records from ScreenHistoryEntity save table for the current user
     * @return - list with the {@link Date} of the archived records from ScreenHistoryEntity save table
     */
    List<Date> getLastOpenScreenTimes();

}

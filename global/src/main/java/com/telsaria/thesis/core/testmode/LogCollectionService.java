/*
 * Service named NAME that returns the collected logs between two dates.
 */
package com.telsaria.thesis.core.testmode;

import java.util.Date;

public interface LogCollectionService {
    String NAME = "thesis_LogCollectionService";

    String getLogs(Date start, Date end);
}

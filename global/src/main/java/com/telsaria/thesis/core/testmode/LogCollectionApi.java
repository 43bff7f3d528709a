/*
 * Contract for passing one timestamped log message to a collector.
 */
package com.telsaria.thesis.core.testmode;

import java.util.Date;

public interface LogCollectionApi {
    void collectLog(Date time, String log);
}

/*
 * Passes the times of the most recently opened screens, as returned by the screen history service,
 * to the inherited loading under the key lastOpenScreensTimes. When the service returns no times,
 * nothing is loaded.
 */
package com.telsaria.thesis.web.ui.history;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.web.app.ui.security.history.ScreenHistoryDatasource;
import com.telsaria.thesis.core.app.ScreenHistoryService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThesisScreenHistoryDatasource extends ScreenHistoryDatasource {
    protected ScreenHistoryService screenHistoryService = AppBeans.get("thesis_ScreenHistoryService");

    @Override
    protected void loadData(Map<String, Object> params) {
        // Copies the caller's map so that adding the key leaves the original untouched.
        Map<String, Object> modifiedParams = new HashMap<>(params);

        List<Date> lastOpenScreenTimes = screenHistoryService.getLastOpenScreenTimes();
        if (lastOpenScreenTimes.isEmpty()) {
            return;
        }

        modifiedParams.put("lastOpenScreensTimes", lastOpenScreenTimes);

        super.loadData(modifiedParams);
    }
}

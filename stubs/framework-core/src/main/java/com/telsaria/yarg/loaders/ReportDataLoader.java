/* Stand-in for the framework (yarg): a loader of a band's rows, written from the project's callers. */
package com.telsaria.yarg.loaders;

import com.telsaria.yarg.structure.BandData;

import java.util.List;
import java.util.Map;

/** Runs one data set (a query, a script or the name of the parameter holding the entities) and gives its rows. */
public interface ReportDataLoader {

    List<Map<String, Object>> loadData(String query, BandData parentBand, Map<String, Object> params);
}

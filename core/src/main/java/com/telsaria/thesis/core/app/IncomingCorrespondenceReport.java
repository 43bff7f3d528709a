/*
 * Supplies report band rows as maps, built from a parameter map.
 */
package com.telsaria.thesis.core.app;

import java.util.List;
import java.util.Map;

public interface IncomingCorrespondenceReport {

	String NAME = "thesis_IncomingCorrespondenceReport";

    List<Map<String, Object>> docsBand(Map<String, Object> params);
}

/*
 * Base for report-specific parameter frames, which supply the parameters for a run and rewrite the
 * report's chart JSON before it is displayed.
 */
package com.telsaria.thesis.web.ui.diagramreports;

import com.telsaria.cuba.gui.components.AbstractFrame;

import java.util.Map;

public abstract class DiagramReportParamFrame extends AbstractFrame {
    public abstract Map<String, Object> getReportParams();

    protected abstract String modifyJson(String chartJson);
}

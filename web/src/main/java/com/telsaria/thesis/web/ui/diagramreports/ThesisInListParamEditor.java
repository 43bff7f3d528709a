package com.telsaria.thesis.web.ui.diagramreports;

/**
 * The "in list" parameter editor the diagram report frames open ("inListParamEditor"): the project's filter
 * editor of that name, which keeps one option per caption.
 */
public class ThesisInListParamEditor extends com.telsaria.thesis.gui.components.filter.ThesisInListParamEditor {
}

/* Stand-in for the framework (reports entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity.wizard;

/** The kind of template file the report wizard generates. */
public enum TemplateFileType {
    DOCX, HTML, XLSX, CHART
}

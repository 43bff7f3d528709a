/* Stand-in for the framework (reports core tier): keeping a report's structure, written from the project's callers. */
package com.telsaria.reports.listener;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.listener.BeforeInsertEntityListener;
import com.telsaria.cuba.core.listener.BeforeUpdateEntityListener;
import com.telsaria.reports.ReportingApi;
import com.telsaria.reports.entity.Report;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import javax.inject.Named;

/** A report stored with its structure (bands, templates, parameters) gets the structure's XML. */
@Component(ReportListener.NAME)
public class ReportListener implements BeforeInsertEntityListener<Report>, BeforeUpdateEntityListener<Report> {

    public static final String NAME = "report_ReportListener";

    @Inject
    @Named("report_ReportingBean")
    protected ReportingApi reportingApi;

    @Override
    public void onBeforeInsert(Report entity, EntityManager entityManager) {
        storeStructure(entity);
    }

    @Override
    public void onBeforeUpdate(Report entity, EntityManager entityManager) {
        storeStructure(entity);
    }

    protected void storeStructure(Report report) {
        if (!report.getTemplates().isEmpty() || !report.getBands().isEmpty()) {
            report.setXml(reportingApi.convertToString(report));
        }
    }
}

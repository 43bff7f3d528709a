/*
 * Links default reports to document kinds, driven by XML resources listed in the
 * thesis.defaultReports property. On first use, fillDefaultReportsCollections reads every listed
 * file into two shared maps: report codes keyed by document type MetaClass, and report codes keyed
 * by document kind id string. setDefaultReportsToDocKind then combines the codes for each kind and
 * its type, loads the matching Report rows and persists a DocKindReport link for each report not
 * yet linked. The loaded flag is never reset, so the maps stay cached for the life of the bean.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.bali.util.Dom4j;
import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.reports.entity.Report;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocKindReport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component(DefaultReportsWorker.NAME)
public class DefaultReportsWorkerBean implements DefaultReportsWorker {

    /**
     * These are the element and attribute names read from the XML files. The root holds docTypes
     * and docKinds sections. Type entries are keyed by a name attribute and kind entries by an id
     * attribute, and each entry contains report elements whose code attribute is collected.
     */
    protected static final String DOC_TYPES = "docTypes";
    protected static final String DOC_KINDS = "docKinds";
    protected static final String REPORT = "report";
    protected static final String NAME = "name";
    protected static final String CODE = "code";
    protected static final String ID = "id";

    protected Log log = LogFactory.getLog(DefaultReportsWorker.class);

    @Inject
    protected Metadata metadata;

    @Inject
    protected Resources resources;

    @Inject
    protected Persistence persistence;

    /**
     * Only fillDefaultReportsCollections fills these maps. The getters return the live maps, not
     * copies.
     */
    protected Map<MetaClass, List<String>> defaultReportsToDocTypes = new HashMap<>();
    protected Map<String, List<String>> defaultReportsToDocKinds = new HashMap<>();
    /**
     * Set after the file loop finishes, even when some files were missing or unreadable, so a
     * failed file is not retried on later calls.
     */
    protected boolean defaultReportsLoaded;


    @Override
    public synchronized Map<MetaClass, List<String>> getReportsToDocTypes() {
        // The files are read once, on the first call, even if they define no doc types.
        if (!defaultReportsLoaded) {
            fillDefaultReportsCollections();
        }
        return defaultReportsToDocTypes;
    }

    @Override
    public synchronized Map<String, List<String>> getReportsToDocKinds() {
        if (!defaultReportsLoaded) {
            fillDefaultReportsCollections();
        }
        return defaultReportsToDocKinds;
    }

    @Override
    public void setDefaultReportsToDocKind(List<DocKind> docKinds) {
        // Kind-specific codes come first, then the codes for the kind's doc type. Duplicate codes
        // are harmless, because the reports are loaded with an IN query.
        Map<MetaClass, List<String>> defaultReportsMap = getReportsToDocTypes();
        // Every kind in the list is processed. A kind with no codes in either map is left
        // untouched, and its report list is not replaced.
        for (DocKind docKind : docKinds) {

            List<String> defaultReports = new ArrayList<>();
            // Kind ids are matched as strings, so the id attribute in the XML must equal the
            // toString form of the kind's id.
            if (defaultReportsToDocKinds.get(docKind.getId().toString()) != null) {
                defaultReports.addAll(defaultReportsToDocKinds.get(docKind.getId().toString()));
            }

            // The entity name of the kind's doc type gives the same MetaClass key that loading
            // built from the name attribute. A name unknown to the metadata gives null, and no
            // entry is ever stored under null.
            MetaClass metaClass = metadata.getSession().getClass(docKind.getDocType().getName());
            if (defaultReportsMap.get(metaClass) != null) {
                defaultReports.addAll(defaultReportsMap.get(metaClass));
            }
            if (CollectionUtils.isNotEmpty(defaultReports)) {
                List<DocKindReport> reports = docKind.getReports();
                // A null list is replaced by a new one, which is set back on the kind once its
                // reports have been processed.
                if (reports == null)
                    reports = new ArrayList<>();

                // Codes with no matching report simply produce no row.
                for (Report report : loadReports(defaultReports)) {
                    if (report != null) {
                        // A link is skipped if it already exists in the database, including
                        // soft-deleted rows, or if it is already in the kind's in-memory list.
                        // This avoids duplicate DocKindReport rows.
                        if (!isDocKindReportExistsInDB(report, docKind)) {
                            if (!reportsContains(reports, report)) {
                                DocKindReport docReport = metadata.create(DocKindReport.class);
                                docReport.setReport(report);
                                docReport.setCategory(docKind);
                                // No transaction is opened here; the persist relies on one that
                                // the caller already holds.
                                persistence.getEntityManager().persist(docReport);
                                reports.add(docReport);
                            }
                        }
                    }
                }
                docKind.setReports(reports);
            }
        }
    }

    /**
     * Linear scan that compares each existing link's report with the new one using equals.
     */
    private boolean reportsContains(List<DocKindReport> reports, Report newReport) {
        for (DocKindReport report : reports) {
            if (report.getReport().equals(newReport))
                return true;
        }
        return false;
    }

    private boolean isDocKindReportExistsInDB(Report report, DocKind docKind) {
        EntityManager em = persistence.getEntityManager();
        // Soft deletion is turned off for this query only, and the previous setting is restored
        // afterwards.
        boolean softDeletion = em.isSoftDeletion();
        em.setSoftDeletion(false);
        List<DocKindReport> resultList = em.createQuery(
                "select d from " + metadata.getSession().getClassNN(DocKindReport.class).getName() + " d " +
                        "   where d.report.id = :report " +
                        "   and d.category.id = :category",
                DocKindReport.class)
                .setParameter("report", report)
                .setParameter("category", docKind)
                .setMaxResults(1)
                .getResultList();
        em.setSoftDeletion(softDeletion);
        // True when at least one row matches. At most one row is fetched, because only existence
        // matters.
        return resultList.size() > 0;
    }

    /**
     * The method is synchronized so that two lazy loads cannot interleave their writes to the
     * shared maps. The getters hold the same lock.
     */
    protected synchronized void fillDefaultReportsCollections() {
        // Files are processed in the order the property lists them. A missing resource is logged
        // and skipped, and an IOException is logged by its message only, so one bad file does not
        // stop the rest.
        List<String> allFileNames = getConfigFileNames();
        for (String fileName : allFileNames) {
            InputStreamReader fis = null;
            try {
                // Names are trimmed before the lookup, so surrounding whitespace other than the
                // separating spaces does not matter.
                InputStream stream = resources.getResourceAsStream(fileName.trim());
                if (stream == null) {
                    log.error("Default reports file not found: " + fileName);
                    continue;
                }
                fis = new InputStreamReader(stream);
                String xmlContent = IOUtils.toString(fis);
                Document document = Dom4j.readDocument(xmlContent);
                Element rootElement = document.getRootElement();
                List<Element> docTypesRoot = Dom4j.elements(rootElement, DOC_TYPES);
                List<Element> docKindsRoot = Dom4j.elements(rootElement, DOC_KINDS);
                // Only the first docTypes element is used, and any further docTypes sections in
                // the same file are ignored; docKinds is handled the same way below.
                if (!docTypesRoot.isEmpty()) {
                    Element docTypesElement = docTypesRoot.get(0);
                    List<Element> docTypes = Dom4j.elements(docTypesElement);
                    for (Element type : docTypes) {
                        List<Element> reports = Dom4j.elements(type, REPORT);
                        MetaClass metaClass = metadata.getSession().getClass(type.attributeValue(NAME));
                        // Entries from several files accumulate under the same key instead of
                        // replacing each other.
                        List<String> reportCodes = defaultReportsToDocTypes.get(metaClass);
                        if (reportCodes == null)
                            reportCodes = new ArrayList<>();
                        for (Element report : reports) {
                            // A report element without a code attribute adds null to the list.
                            String reportCode = report.attributeValue(CODE);
                            reportCodes.add(reportCode);
                        }
                        // An unknown entity name gives a null metaClass, and its codes are
                        // dropped. A kind element without an id is dropped the same way.
                        if (metaClass != null)
                            defaultReportsToDocTypes.put(metaClass, reportCodes);
                    }
                }
                if (!docKindsRoot.isEmpty()) {
                    Element docKindsElement = docKindsRoot.get(0);
                    List<Element> docKinds = Dom4j.elements(docKindsElement);
                    for (Element docKind : docKinds) {
                        List<Element> reports = Dom4j.elements(docKind, REPORT);
                        String docKindId = docKind.attributeValue(ID);
                        // Looking up the existing list first merges repeated kind entries within
                        // one file or across files. For example, two files that each give 2 codes
                        // for the same id yield a list of 4 codes.
                        List<String> reportCodes = defaultReportsToDocKinds.get(docKindId);
                        if (reportCodes == null)
                            reportCodes = new ArrayList<>();
                        for (Element report : reports) {
                            String reportCode = report.attributeValue(CODE);
                            reportCodes.add(reportCode);
                        }
                        if (docKindId != null)
                            defaultReportsToDocKinds.put(docKindId, reportCodes);
                    }
                }
            } catch (IOException e) {
                log.error(e.getMessage());
            } finally {
                IOUtils.closeQuietly(fis);
            }
        }
        defaultReportsLoaded = true;
    }

    /**
     * All codes are bound as one collection parameter of the IN clause. The shown caller only
     * passes a non-empty list, because it checks isNotEmpty first.
     */
    protected List<Report> loadReports(List<String> reportCodes) {
        return persistence.getEntityManager()
                .createQuery("select r from report$Report r " +
                        "   where r.code in :reportCodes", Report.class)
                .setParameter("reportCodes", reportCodes)
                .getResultList();
    }

    protected List<String> getConfigFileNames() {
        List<String> resultList = new ArrayList<>();

        // The property is a space-separated list of resource paths. Repeated spaces produce empty
        // tokens, and those are filtered out.
        String entitiesConfigFiles = AppContext.getProperty("thesis.defaultReports");

        // A missing or blank property yields an empty list, so loading finds no files and leaves
        // both maps empty.
        if (!StringUtils.isBlank(entitiesConfigFiles)) {
            for (String fileName : entitiesConfigFiles.split(" ")) {
                if (!StringUtils.isEmpty(fileName)) {
                    resultList.add(fileName);
                }
            }
        }
        return resultList;
    }


}

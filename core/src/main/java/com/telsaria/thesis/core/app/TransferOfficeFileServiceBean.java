/*
 * Serves the office file transfer operations. Validation, closing, extending, cloning and
 * hierarchy requests pass straight to TransferOfficeFileWorker. loadTransferOfficeFile builds the
 * transfer list itself inside one transaction: it loads an organization's office files for a year
 * and creates a TransferOfficeFile for each. Each one carries the default status, the document
 * count, the template names and a string of the file's nomenclature years.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.ViewRepository;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.OfficeFileNomenclatureRelation;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TransferOfficeFile;
import com.telsaria.thesis.core.entity.comparators.OfficeFileNomenclatureRelationComparator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_TransferOfficeFileService")
public class TransferOfficeFileServiceBean implements TransferOfficeFileService {

    @Inject
    protected TransferOfficeFileWorker worker;

    @Inject
    protected Persistence persistence;

    @Inject
    protected ViewRepository repository;

    @Inject
    protected Metadata metadata;

    public String validateOfficeFileForTransfer(OfficeFile officeFile) {
        return worker.validateOfficeFileForTransfer(officeFile);
    }

    public String validateOfficeFileForTransfer(OfficeFile officeFile, Integer year) {
        return worker.validateOfficeFileForTransfer(officeFile, year);
    }

    public String closeAndCreateNew(OfficeFile officeFile, String decision) {
        return worker.closeAndCreateNew(officeFile, decision);
    }

    public String createNew(OfficeFile officeFile, String decision) {
        return worker.createNew(officeFile, decision);
    }

    public String extend(OfficeFile officeFile) {
        return worker.extend(officeFile);
    }

    public String close(OfficeFile officeFile) {
        return worker.close(officeFile);
    }

    public Map<OfficeFileNomenclature, List<Entity>> getTransferHierarchy(OfficeFile officeFile, Integer year) {
        return worker.getTransferHierarchy(officeFile, year);
    }

    public OfficeFileNomenclature cloneNomenclature(OfficeFileNomenclature nomenclature, Integer year)
            throws IllegalAccessException, InstantiationException {
        return worker.cloneNomenclature(nomenclature, year);
    }

    public OfficeFileNomenclature searchNomenclatureNextPeriodByIndex(OfficeFileNomenclature nomenclature, Integer nextYear) {
        return worker.searchNomenclatureNextPeriodByIndex(nomenclature, nextYear);
    }

    public List<TransferOfficeFile> loadTransferOfficeFile(Organization organization, Integer year) {
        // tx.end() runs in the finally block even on failure, and commit is reached only when
        // every row was built.
        Transaction tx = persistence.getTransaction();
        try {
            List<TransferOfficeFile> result = new ArrayList<>();
            List<OfficeFile> officeFiles = loadOfficeFiles(organization, year);
            for (OfficeFile officeFile : officeFiles) {
                // Files without a nomenclature are skipped, so the result can be shorter than the
                // query result.
                if (officeFile != null && officeFile.getNomenclature() != null) {
                    TransferOfficeFile transferOfficeFile = metadata.create(TransferOfficeFile.class);
                    transferOfficeFile.setOfficeFile(officeFile);
                    transferOfficeFile.setStatus(getDefaultStatusId());
                    transferOfficeFile.setDocCount(countDoc(officeFile));
                    transferOfficeFile.setDocTemplatesNames(getDocTemplatesNames(officeFile));

                    // The years are joined in the comparator's order with ", " after each one, and
                    // the last separator is trimmed. Two relations give "Y1, Y2, ", which becomes
                    // "Y1, Y2". With no relations the builder stays empty, so the check leaves an
                    // empty string.
                    StringBuilder years = new StringBuilder();
                    List<OfficeFileNomenclatureRelation> nomenclatures = this.compareNomenclatures(officeFile);
                    for (OfficeFileNomenclatureRelation ofOfficeFileNomenclature : nomenclatures) {
                        OfficeFileNomenclature nomenclature = ofOfficeFileNomenclature.getNomenclature();
                            years.append(nomenclature.getYear().toString()).append(", ");
                    }
                    if(years.length() > 2){
                        years.delete(years.length() - 2, years.length());
                    }
                    transferOfficeFile.setYears(years.toString());

                    result.add(transferOfficeFile);
                }
            }
            tx.commit();
            return result;
        } finally {
            tx.end();
        }
    }

    protected List<OfficeFileNomenclatureRelation> compareNomenclatures(OfficeFile officeFile){
        // Sorts the office file's own list in place, so the entity keeps the new order after this
        // call. The comparator is looked up through AppBeans on every call.
        List<OfficeFileNomenclatureRelation> nomenclatures = officeFile.getNomenclatures();
        nomenclatures.sort(AppBeans.get(OfficeFileNomenclatureRelationComparator.class));

        return nomenclatures;
    }

    protected List<OfficeFile> loadOfficeFiles(Organization organization, Integer year) {
        // Selects files whose state is below 20 and whose main nomenclature has the given year and
        // belongs to the organization, loaded with the "browse" view.
        return persistence.getEntityManager()
                .createQuery("select ofile from df$OfficeFile ofile " +
                        "where ofile.state < 20 " +
                        "and ofile.nomenclature.year = :year " +
                        "and ofile.nomenclature.organization.id = :organization", OfficeFile.class)
                .setParameter("year", year)
                .setParameter("organization", organization)
                .setViewName("browse")
                .getResultList();
    }

    protected Integer countDoc(OfficeFile officeFile) {
        // Counts only non-template documents that are not versions of another document and are
        // linked to the file through docOfficeData. The Long count is narrowed to int.
        return persistence.getEntityManager()
                .createQuery("select count(1) from df$Doc d join d.docOfficeData dod " +
                        "   where d.template = false " +
                        "   and d.versionOf is null " +
                        "   and dod.officeFile.id = :officeFile", Long.class)
                .setParameter("officeFile", officeFile)
                .getSingleResult().intValue();
    }

    protected List<Doc> getDocTemplates(OfficeFile officeFile) {
        // Unlike countDoc, this query does not exclude versions, so template versions are returned
        // too.
        return persistence.getEntityManager()
                .createQuery("select d from df$Doc d join d.docOfficeData dod " +
                        "   where d.template = true " +
                        "   and dod.officeFile.id = :officeFile", Doc.class)
                .setParameter("officeFile", officeFile)
                .getResultList();
    }

    protected List<String> getDocTemplatesNames(OfficeFile officeFile) {
        List<String> result = new ArrayList<>();
        List<Doc> templates = getDocTemplates(officeFile);

        // Names keep the query order, and duplicate names are kept.
        for (Doc template : templates) {
            result.add(template.getTemplateName());
        }

        return result;
    }

    /**
     * Public, and used as the initial status of every row that loadTransferOfficeFile builds.
     */
    public String getDefaultStatusId() {
        return "1_empty";
    }
}

/*
 * Declares CSV import of companies, individuals, users and office file nomenclatures, each
 * returning an ImportCsvResult. Input comes either as bytes or as a FileDescriptor with an
 * ImportEntitiesTypes value. That enum ties each kind to a file type string and maps strings back
 * to kinds.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.global.ImportCsvResult;

import java.util.Map;

/**
 * Service for importing data to correspondents and users from synchronization files
 */
public interface ImporterService {
    String NAME = "thesis_ImporterService";
    /**
     * Deprecated, yet these are still the ids of ImportEntitiesTypes and the case labels of
     * fromId, so renaming them changes that mapping.
     */
    @Deprecated
    String INDIVIDUAL_FILE_TYPE = "Individuals";
    @Deprecated
    String COMPANIES_FILE_TYPE = "Companies";
    @Deprecated
    String USER_FILE_TYPE = "Users";
    @Deprecated
    String OFFICE_FILE_NOMENCLATURE_FILE_TYPE = "OfficeFileNomenclatures";

    /**
     * These error keys are compile-time String constants, so classes that use them hold their own
     * copies and must be recompiled if the values change.
     */
    String DUPLICATE_ERROR = "duplicateError";
    String IMPORT_ERROR = "importError";
    char DEFAULT_COLUMN_DELIMITER = ';';

    /**
     * Method for synchronizing company data.
     *
     * @param bytes data to import
     * @return Result of file processing
     */
    ImportCsvResult importCompanies(byte[] bytes);

    ImportCsvResult importUsers(byte[] bytes, Map<String, Object> params);

    ImportCsvResult importIndividuals(byte[] bytes);

    ImportCsvResult importEntity(FileDescriptor file, ImportEntitiesTypes type, Map<String, Object> params);

    ImportCsvResult importOfficeFileNomenclatures(byte[] bytes, Map<String, Object> params);

    String getTemplateContent(ImportEntitiesTypes importEntitiesTypes);

    Integer getCountRecord(FileDescriptor file);

    boolean checkFileValid(FileDescriptor fileDescr, ImportEntitiesTypes type);

    enum ImportEntitiesTypes {
        INDIVIDUALS(ImporterService.INDIVIDUAL_FILE_TYPE),
        COMPANIES(ImporterService.COMPANIES_FILE_TYPE),
        USERS(ImporterService.USER_FILE_TYPE),
        OFFICE_FILE_NOMENCLATURES(ImporterService.OFFICE_FILE_NOMENCLATURE_FILE_TYPE),
        /**
         * Fallback kind that fromId returns for any id matching none of the four labels.
         */
        UNDEFINED("");

        private final String id;

        ImportEntitiesTypes(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Matching is exact and case-sensitive: Users gives USERS, while users gives UNDEFINED. A
         * null id throws NullPointerException, as any switch on a null String does.
         */
        public static ImportEntitiesTypes fromId(String id) {
            switch (id) {
                case ImporterService.INDIVIDUAL_FILE_TYPE:
                    return INDIVIDUALS;
                case ImporterService.COMPANIES_FILE_TYPE:
                    return COMPANIES;
                case ImporterService.USER_FILE_TYPE:
                    return USERS;
                case ImporterService.OFFICE_FILE_NOMENCLATURE_FILE_TYPE:
                    return OFFICE_FILE_NOMENCLATURES;
                default:
                    return UNDEFINED;
            }
        }
    }

    /** Whether any value of a CSV line is not blank. */
    boolean isLineNotEmpty(java.util.List<String> lineValues);

    /** The default organization of imported entities. */
    com.telsaria.thesis.core.entity.Organization getOrganization();
}

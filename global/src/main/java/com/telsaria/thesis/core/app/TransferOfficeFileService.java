/*
 * Service contract for carrying office files and their nomenclature entries over into a following
 * year. Callers can look up or clone a nomenclature for nextYear, validate an office file, and
 * then close, extend or recreate it under a new index. The validation, close, extend and create
 * operations all return a String.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.core.entity.TransferOfficeFile;

import java.util.List;
import java.util.Map;

public interface TransferOfficeFileService {
    String NAME = "thesis_TransferOfficeFileService";

    OfficeFileNomenclature searchNomenclatureNextPeriodByIndex(OfficeFileNomenclature nomenclature, Integer nextYear);
    /**
     * Declares the reflection exceptions IllegalAccessException and InstantiationException, so
     * callers must catch or rethrow both.
     */
    OfficeFileNomenclature cloneNomenclature(OfficeFileNomenclature oldNomenclature, Integer nextYear) throws IllegalAccessException, InstantiationException;

    List<TransferOfficeFile> loadTransferOfficeFile (Organization organization, Integer currentYear);

    String closeAndCreateNew(OfficeFile officeFile, String newIndex);

    //TODO возможно нет смысла проверять данные в разных методах. Должно быть единообразие
    String validateOfficeFileForTransfer(OfficeFile officeFile);
    String validateOfficeFileForTransfer(OfficeFile officeFile, Integer targetYear);


    String createNew(OfficeFile officeFile, String newIndex);
    String extend(OfficeFile officeFile);
    String close(OfficeFile officeFile);

    Map<OfficeFileNomenclature, List<Entity>> getTransferHierarchy(OfficeFile officeFile, Integer nextYear);
}

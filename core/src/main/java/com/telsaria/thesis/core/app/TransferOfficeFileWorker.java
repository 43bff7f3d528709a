/*
 * Declares the office file transfer operations that TransferOfficeFileServiceBean delegates to one
 * by one, with NAME as the bean name it is registered under. Most operations return a String
 * result.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;

import java.util.List;
import java.util.Map;

public interface TransferOfficeFileWorker {

    String NAME = "ts_TransferOfficeFileWorker";

    OfficeFileNomenclature searchNomenclatureNextPeriodByIndex(OfficeFileNomenclature nomenclature, Integer nextYear);

    /**
     * The reflective exceptions propagate through the service's cloneNomenclature to its callers.
     */
    OfficeFileNomenclature cloneNomenclature(OfficeFileNomenclature nomenclature, Integer year) throws IllegalAccessException, InstantiationException;

    String validateOfficeFileForTransfer(OfficeFile officeFile);

    String validateOfficeFileForTransfer(OfficeFile officeFile, Integer year);

    String closeAndCreateNew(OfficeFile officeFile, String decision);

    String createNew(OfficeFile officeFile, String decision);

    String extend(OfficeFile officeFile);

    String close(OfficeFile officeFile);

    Map<OfficeFileNomenclature,List<Entity>> getTransferHierarchy(OfficeFile officeFile, Integer year);

}

/*
 * Contract for rebuilding an office file's displayed name from a nomenclature.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.OfficeFileNomenclature;

public interface OfficeFileWorker {

    String NAME = "docflow_OfficeFileWorker";

    void updateDisplayedName(OfficeFile officeFile, OfficeFileNomenclature nomenclature);
}

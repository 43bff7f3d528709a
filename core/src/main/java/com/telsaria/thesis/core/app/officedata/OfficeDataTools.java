/*
 * Contract for the checks made before a document is registered: a repeat from the same sender, a
 * clash of the registration number with registered documents, and a clash with reserved numbers.
 */
package com.telsaria.thesis.core.app.officedata;

import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.Date;

public interface OfficeDataTools {

    /**
     * Same value as the component name on the implementation.
     */
    String NAME = "thesis_officeDataTools";

    boolean checkDoubleRegistered(Doc outgoingDoc, Correspondent sender);

    OfficeDataService.DocRegistrationNumberState isDocumentNumberExists(Doc doc, String docNum, DocOfficeDocKind docKind, OfficeFile officeFile, Date regDate);

    boolean isReservationNumberExists(String docNum, OfficeFile officeFile, Date regDate);
}

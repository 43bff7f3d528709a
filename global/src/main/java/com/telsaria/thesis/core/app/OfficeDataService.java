/*
 * Declares checks made when registering office documents: whether a document is registered twice
 * for a sender, and whether a registration number or reserved number is already taken in an office
 * file as of a date.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.Date;

public interface OfficeDataService {
    String NAME = "thesis_officeDataService";

    /**
     * Outcome of isDocumentNumberExists: the number is new, already used, or reserved.
     */
    enum DocRegistrationNumberState {
        NEW, DUPLICATED, RESERVED
    }

    boolean checkDoubleRegistered(Doc doc, Correspondent sender);

    DocRegistrationNumberState isDocumentNumberExists(Doc doc, String docNumber, DocOfficeDocKind docKind, OfficeFile officeFile, Date currentDate);

    boolean isReservationNumberExists(String docNumber, OfficeFile officeFile, Date currentDate);
}

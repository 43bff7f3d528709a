/*
 * Exposes the office-data registration checks as a service. Each method passes its arguments
 * unchanged to OfficeDataTools and returns that result, so duplicate detection, number-collision
 * and reservation rules all live in the tools bean.
 */
package com.telsaria.thesis.core.app.officedata;

import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.Date;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_officeDataService")
public class OfficeDataServiceImpl implements OfficeDataService {

    @Inject
    protected OfficeDataTools officeDataTools;

    @Override
    public boolean checkDoubleRegistered(Doc outgoingDoc, Correspondent sender) {
        // Reports whether an incoming document repeats one that is already registered from the
        // same sender.
        return officeDataTools.checkDoubleRegistered(outgoingDoc, sender);
    }

    @Override
    public DocRegistrationNumberState isDocumentNumberExists(Doc toRegister, String docNum, DocOfficeDocKind docKind, OfficeFile officeFile, Date regDate) {
        return officeDataTools.isDocumentNumberExists(toRegister, docNum, docKind, officeFile, regDate);
    }

    @Override
    public boolean isReservationNumberExists(String docNum, OfficeFile officeFile, Date regDate) {
        return officeDataTools.isReservationNumberExists(docNum, officeFile, regDate);
    }
}

/*
 * Checks the duplicate check for outgoing registration numbers in the office data tools. The same
 * number is committed twice as a registered outgoing document: first in a throwaway office file,
 * then in the file under test. An unsaved document dated the same day is then checked against that
 * number and file. The expected DUPLICATED answer requires that a match in another file does not
 * end the search before the match in the same file is seen.
 */
package com.telsaria.thesis.core.app.officedata;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OfficeDataToolsImplTest {

    @BeforeAll
    static void start() {
        CoreTestContext.start();
    }

    /** An outgoing number registered in another office file first and then in the new doc's file is a duplicate. */
    @Test
    void aNumberInTheSameOfficeFileIsFoundAfterOneInAnotherFile() {
        // A UUID-based number keeps rows from earlier runs from matching.
        String number = "T-" + UUID.randomUUID();
        Date date = new Date();
        // The other file's document is committed first, so it is the earlier of the two matches.
        registered(new OfficeFile(), number, date);
        OfficeFile officeFile = new OfficeFile();
        registered(officeFile, number, date);

        Doc doc = new Doc();
        doc.setOutcomeDate(date);
        // The checked doc is never saved and has no number of its own; the number, kind, office
        // file and date are all passed as arguments.
        assertEquals(OfficeDataService.DocRegistrationNumberState.DUPLICATED, AppBeans.<OfficeDataTools>get("thesis_officeDataTools")
                .isDocumentNumberExists(doc, number, DocOfficeDocKind.OUTCOME, officeFile, date));
    }

    /**
     * Commits a registered outgoing Doc together with the DocOfficeData that ties it to the given
     * office file; the file, the doc and the data go in one CommitContext, so a new office file is
     * saved together with them.
     */
    private void registered(OfficeFile officeFile, String number, Date date) {
        Doc doc = new Doc();
        doc.setOutcomeNo(number);
        doc.setOutcomeDate(date);
        doc.setDocOfficeDocKind(DocOfficeDocKind.OUTCOME);
        doc.setRegistered(true);
        DocOfficeData data = new DocOfficeData();
        data.setDoc(doc);
        data.setOfficeFile(officeFile);
        // Both sides of the doc–data link are set, so the object graph is consistent when it is
        // committed.
        doc.setDocOfficeData(data);
        AppBeans.<DataManager>get(DataManager.NAME).commit(new CommitContext(officeFile, doc, data));
    }
}

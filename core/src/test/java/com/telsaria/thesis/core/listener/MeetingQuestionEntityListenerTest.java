/*
 * Logs in as admin on the started core and persists a MeetingDoc with questions numbered 1, 2 and
 * 10 in one transaction. It then reads the document's COMMENT_ column straight from DF_DOC with
 * native SQL. The expected text puts each question on its own line as "number. text" in numeric
 * order. The security context is cleared after each test.
 */
package com.telsaria.thesis.core.listener;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingQuestion;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MeetingQuestionEntityListenerTest {

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    /** The meeting's comment lists its questions by number, the tenth after the second. */
    @Test
    void theTenthQuestionIsListedAfterTheSecond() throws Exception {
        CoreTestContext.start();
        AppContext.setSecurityContext(new SecurityContext(AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        Persistence persistence = AppBeans.get(Persistence.NAME);
        MeetingDoc doc = new MeetingDoc();
        persistence.runInTransaction(em -> {
            em.persist(doc);
            // 1, 2 and 10 make numeric order differ from string order, in which "10" would come
            // before "2".
            for (int number : new int[]{1, 2, 10}) {
                MeetingQuestion question = new MeetingQuestion();
                question.setMeetingDoc(doc);
                question.setNumber(number);
                question.setQuestion("Q" + number);
                em.persist(question);
            }
        });

        // Native SQL reads what was committed to the row, not the in-memory entity; the lines are
        // joined by "\n" with no trailing newline.
        assertEquals("1. Q1\n2. Q2\n10. Q10", persistence.callInTransaction(em -> em.createNativeQuery(
                "select COMMENT_ from DF_DOC where CARD_ID = ?").setParameter(1, doc.getId()).getSingleResult()));
    }
}

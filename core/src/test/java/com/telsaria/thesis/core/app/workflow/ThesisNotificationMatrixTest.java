/*
 * Builds a notification matrix workbook in memory and attaches it to a stored design whose process
 * runs a card. The notification matrix bean is then asked to notify an Initiator card role for the
 * states Started and Finished. The tray notices stored for the card are read back: one for
 * Started, whose text comes from the matrix's action expression, and none for Finished.
 */
package com.telsaria.thesis.core.app.workflow;

import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.CoreTestContext;
import com.telsaria.thesis.core.entity.TsProcRole;
import com.telsaria.workflow.core.app.NotificationMatrixAPI;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A card role is notified in its tray as the design's notification matrix says for the card's state. */
class ThesisNotificationMatrixTest {

    @AfterEach
    void logout() {
        AppContext.setSecurityContext(null);
    }

    @Test
    void theRoleGetsTheTrayNotificationOfItsStateOnly() throws Exception {
        CoreTestContext.start();
        UserSession session = AppBeans.<AuthenticationService>get(AuthenticationService.NAME)
                .login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession();
        AppContext.setSecurityContext(new SecurityContext(session));
        Persistence persistence = AppBeans.get(Persistence.NAME);

        Design design = new Design();
        // The random suffix makes the design name, and the process name and code, different on
        // each run.
        design.setName("Matrix " + UUID.randomUUID());
        design.setNotificationMatrix(matrix());
        // The uploaded flag is set together with the matrix bytes.
        design.setNotificationMatrixUploaded(true);
        Proc proc = new Proc();
        proc.setName(design.getName());
        proc.setCode(design.getName());
        proc.setDesign(design);
        Card card = new Card();
        card.setProc(proc);
        card.setDescription("Contract 7");
        persistence.runInTransaction(em -> {
            em.persist(design);
            em.persist(proc);
            em.persist(card);
        });
        // The proc role and the card role are only built in memory, not persisted. No assignment
        // exists for the card, and the proc role is flagged to be notified without one.
        TsProcRole procRole = new TsProcRole();
        procRole.setCode("Initiator");
        procRole.setNotifyWithoutAssignment(true);
        CardRole cardRole = new CardRole();
        cardRole.setCard(card);
        cardRole.setProcRole(procRole);
        cardRole.setCode("Initiator");
        cardRole.setUser(session.getUser());

        NotificationMatrixAPI notificationMatrix = AppBeans.get(NotificationMatrixAPI.NAME);
        // Both calls run in one transaction, so their notices commit together before the query.
        persistence.runInTransaction(em -> {
            notificationMatrix.notifyCardRole(card, cardRole, "Started", null);
            notificationMatrix.notifyCardRole(card, cardRole, "Finished", null);
        });

        List<CardInfo> infos = persistence.callInTransaction(em -> em.createQuery(
                "select ci from wf$CardInfo ci where ci.card.id = :card", CardInfo.class)
                .setParameter("card", card.getId()).getResultList());
        // Worked through the matrix: Started has SIMPLE in the Tray column, and its subject
        // expression gives "Contract 7", a space and "started" in lower case. Finished has SIMPLE
        // only in the Mail column, so it adds no CardInfo.
        assertEquals(1, infos.size());
        assertEquals("Contract 7 started", infos.get(0).getDescription());
        assertEquals(session.getUser().getId(), infos.get(0).getUser().getId());
    }

    /** Initiator: tray notice when Started, mail only when Finished (the admin has no address). */
    private static byte[] matrix() throws Exception {
        // Both resources close when the method returns; the bytes are taken from the stream before
        // that.
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet("Matrix");
            // Row 0 names the roles by column and row 1 names the channels by column. Each later
            // row names a state in column 0 and puts an action code under the channel it notifies.
            Row roles = sheet.createRow(0);
            roles.createCell(1).setCellValue("Initiator");
            Row channels = sheet.createRow(1);
            channels.createCell(1).setCellValue("Mail");
            channels.createCell(2).setCellValue("Tray");
            Row started = sheet.createRow(2);
            started.createCell(0).setCellValue("Started");
            started.createCell(2).setCellValue("SIMPLE");
            Row finished = sheet.createRow(3);
            finished.createCell(0).setCellValue("Finished");
            finished.createCell(1).setCellValue("SIMPLE");
            // The Actions sheet defines the code SIMPLE: column 1 names the field Subject, and
            // column 2 holds the expression that computes it from the card and the state.
            Row subject = workbook.createSheet("Actions").createRow(0);
            subject.createCell(0).setCellValue("SIMPLE");
            subject.createCell(1).setCellValue("Subject");
            subject.createCell(2).setCellValue("card.description + ' ' + state.toLowerCase()");
            workbook.write(out);
            return out.toByteArray();
        }
    }
}

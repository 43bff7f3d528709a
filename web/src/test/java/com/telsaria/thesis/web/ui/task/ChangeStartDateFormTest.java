/*
 * Checks ChangeStartDateForm.getComment against the date-time format that Datatypes gives for
 * English. The form's DataService proxy answers every load with the test's Assignment, so the old
 * due date comes from that assignment and the new one from the dueDate field; any other
 * DataService call fails. The user session has the English locale and no user.
 */
package com.telsaria.thesis.web.ui.task;

import com.telsaria.chile.core.datatypes.Datatypes;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebDateField;
import com.telsaria.workflow.core.entity.Assignment;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The comment of a task's new start date, "old due date -> new due date": an empty date on either side leaves its side
 * empty.
 */
class ChangeStartDateFormTest {

    private final Assignment assignment = new Assignment();

    private final ChangeStartDateForm form = new ChangeStartDateForm();

    /**
     * Built for English, the session's locale, so the expected strings use the same pattern as the
     * form.
     */
    private final SimpleDateFormat format = new SimpleDateFormat(
            Datatypes.getFormatStrings(Locale.ENGLISH).getDateTimeFormat());

    ChangeStartDateFormTest() {
        form.dataService = (DataService) Proxy.newProxyInstance(DataService.class.getClassLoader(),
                new Class<?>[]{DataService.class}, (proxy, method, args) -> {
                    if ("load".equals(method.getName())) {
                        return assignment;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        form.userSession = new UserSession(UUID.randomUUID(), null, Collections.emptyList(), Locale.ENGLISH, false);
        form.dueDate = new WebDateField<>();
        form.assignmentId = UUID.randomUUID();
    }

    @Test
    void anEmptyDueDateOnEitherSideGivesAComment() {
        Date date = new Date(1893456000000L);

        // The assignment has no due date yet, so only the right-hand side is filled.
        form.dueDate.setValue(date);
        assertEquals(" -> " + format.format(date), form.getComment());

        assignment.setDueDate(date);
        // Now the old date is set and the new one is cleared, so only the left-hand side is
        // filled; the arrow stays in both cases.
        form.dueDate.setValue(null);
        assertEquals(format.format(date) + " -> ", form.getComment());
    }
}

/*
 * Runs Office > Reserved numbers end to end on a fresh numerator whose random prefix keeps this
 * run's numbers apart from others. The test turns stream registration on, reserves two numbers
 * through the browser's reserve dialog and loads them back ordered by number. It then opens the
 * same dialog window in transfer mode, passing the operation and the selected numbers as window
 * params, and checks the moved registration date and comment of the first number. windowConfig is
 * a shortcut to the WindowConfig bean of the shared context.
 */
package com.telsaria.thesis.web.server;

import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.web.ThesisWebWindowManagerImpl;
import com.telsaria.thesis.web.ui.reservationnumber.EditReservationNumberWindow;
import com.telsaria.thesis.web.ui.reservationnumber.ReservationNumberBrowser;
import org.junit.jupiter.api.Test;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Office > Reserved numbers (df$ReservationNumber.browse): its Reserve opens the dialog editReservationNumber, which
 * reserves the numerator's next numbers; its Transfer's dialog moves the selected numbers' registration date.
 */
class ReservationNumberScreensTest extends WebScreensTestSupport {

    @Test
    @SuppressWarnings("unchecked")
    void reserveOpensTheDialogThatReservesTheNumeratorsNumbersAndTransferMovesTheirDate() throws Exception {
        // Office > Reserved numbers is there where stream registration is on (Administration > System settings)
        loginAdmin(context);
        // The setting is changed after a first login, and the test then logs in again and drives
        // the manager from that second login.
        context.getBean(Configuration.class).getConfig(StreamRegistrationConfig.class).setStreamRegistrationEnabled(true);
        ThesisWebWindowManagerImpl wm = loginAdmin(context);
        DataManager dataManager = context.getBean(DataManager.NAME, DataManager.class);
        Numerator numerator = context.getBean(Metadata.NAME, Metadata.class).create(Numerator.class);
        // For example "R" followed by the first eight characters of a UUID; it serves as code,
        // name and format prefix.
        String prefix = "R" + UUID.randomUUID().toString().substring(0, 8);
        numerator.setCode(prefix);
        numerator.setLocName(MultiLanguageString.createForDefaultLocale(prefix));
        // The expected numbers below show how [number] renders: zero-padded to five digits, so the
        // first is the prefix followed by "-00001".
        numerator.setNumeratorFormat(prefix + "-[number]");
        // The instance returned by commit is kept and used in the dialog and the query.
        numerator = dataManager.commit(numerator);

        ReservationNumberBrowser browser = (ReservationNumberBrowser) wm.openWindow(
                windowConfig().getWindowInfo("df$ReservationNumber.browse"), WindowManager.OpenType.NEW_TAB);
        // reservNumber opens the dialog, which is then found among the open windows by its id
        // editReservationNumber.
        browser.reservNumber();
        EditReservationNumberWindow dialog = (EditReservationNumberWindow) wm.getOpenWindows().stream()
                .filter(w -> "editReservationNumber".equals(w.getId())).findFirst().orElseThrow();
        ((LookupField<Numerator>) dialog.getComponentNN("numerator")).setValue(numerator);
        ((TextField<Integer>) dialog.getComponentNN("count")).setValue(2);
        // Committing with count 2 should reserve the numerator's next two numbers and close the
        // dialog.
        dialog.commit();

        assertTrue(!wm.getOpenWindows().contains(dialog), "the dialog closed");
        LoadContext<ReservationNumber> ctx = LoadContext.create(ReservationNumber.class);
        // Ordering by regNumber lets the list be compared with the expected numbers in order.
        ctx.setQueryString("select r from df$ReservationNumber r where r.numerator.id = :n order by r.regNumber")
                .setParameter("n", numerator.getId());
        List<ReservationNumber> reserved = dataManager.loadList(ctx);
        assertEquals(List.of(prefix + "-00001", prefix + "-00002"), reserved.stream().map(ReservationNumber::getRegNumber).toList());

        // 7L makes the arithmetic long: 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week from now.
        Date newDate = new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000);
        Map<String, Object> params = new HashMap<>();
        // The operation param puts the dialog in transfer mode, and selectNumbers carries the
        // numbers to move as a set.
        params.put("operation", ReservationNumberBrowser.OPERATION_TRANSFER);
        params.put("selectNumbers", new HashSet<>(reserved));
        EditReservationNumberWindow transfer = (EditReservationNumberWindow) wm.openWindow(
                windowConfig().getWindowInfo("editReservationNumber"), WindowManager.OpenType.DIALOG, params);
        ((DateField<Date>) transfer.getComponentNN("regDate")).setValue(newDate);
        transfer.commit();

        // The number is loaded again from the database, so the checks see what the transfer
        // committed.
        ReservationNumber moved = dataManager.load(LoadContext.create(ReservationNumber.class).setId(reserved.get(0).getId()));
        // java.sql.Date prints only yyyy-mm-dd, so the comparison ignores the time of day.
        assertEquals(new java.sql.Date(newDate.getTime()).toString(), new java.sql.Date(moved.getDateRegistr().getTime()).toString());
        assertTrue(moved.getComment().startsWith("OT=T;"));
    }

    private static WindowConfig windowConfig() {
        return context.getBean(WindowConfig.NAME, WindowConfig.class);
    }
}

/*
 * Saves Cards with XmlHelper and reads them back, checking that texts and flags survive and unset
 * flags keep their defaults, and that a missing or truncated file reads as an empty list rather
 * than failing.
 */
package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.LogWriter;
import com.telsaria.thesis.reminderfx.data.Card;
import com.telsaria.thesis.reminderfx.data.Cards;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XmlHelperTest {

    @Test
    void cardsAreSavedAndReadBackWithTheirFlags() throws Exception {
        Card seen = new Card();
        seen.setId("6a1f0c2e-0000-0000-0000-000000000001");
        // Cyrillic text and the № sign check that the file keeps non-Latin characters.
        seen.setTheme("Договор поставки №12");
        seen.setUrl("http://127.0.0.1:8080/app/open?screen=card");
        seen.setComingDate("05.03.2024 14:07");
        seen.setStatusNum("10");
        seen.setOverdue(true);
        seen.setNew(false);
        seen.setQuickNotified(true);
        Card removed = new Card();
        removed.setId("6a1f0c2e-0000-0000-0000-000000000002");
        removed.setRemovedFromNotification(true);

        XmlHelper.saveToXml(new Cards(new ArrayList<>(Arrays.asList(seen, removed))));
        List<Card> back = XmlHelper.readFromXml();

        // List equality compares only ids, so the fields are checked one by one below.
        assertEquals(Arrays.asList(seen, removed), back);
        Card seenBack = back.get(0);
        assertEquals("Договор поставки №12", seenBack.getTheme());
        assertEquals("http://127.0.0.1:8080/app/open?screen=card", seenBack.getUrl());
        assertEquals("10", seenBack.getStatusNum());
        assertFalse(seenBack.isNew());
        assertTrue(seenBack.isOverdue());
        assertTrue(seenBack.isQuickNotified());
        assertFalse(seenBack.isRemovedFromNotification());
        assertEquals(FormatterHelper.formatStringToDate("05.03.2024 14:07").getTime(), seenBack.getCommingDateDate());
        Card removedBack = back.get(1);
        // Never set, so it keeps the TRUE default; overdue was never set either and stays null.
        assertTrue(removedBack.isNew());
        assertNull(removedBack.isOverdue());
        assertTrue(removedBack.isRemovedFromNotification());
    }

    @Test
    void aMissingOrBrokenFileGivesNoCards() throws Exception {
        // The first read expects no file, or the broken one left by an earlier run; both must give
        // an empty list.
        File file = new File(LogWriter.getFilePath(), "broken-notifications.xml");
        assertTrue(XmlHelper.readFromXml(file.getPath()).isEmpty());
        // Unclosed elements make the XML unreadable.
        Files.write(file.toPath(), "<cards><cardList><card>".getBytes(StandardCharsets.UTF_8));
        assertTrue(XmlHelper.readFromXml(file.getPath()).isEmpty());
    }
}

/*
 * Checks that cancelling the PrintManager after its first file keeps the second file from
 * printing. A recording PrintProvider lambda collects each printed file and opens a latch on the
 * first one. The test cancels as soon as that latch opens, waits two seconds, and expects only
 * a.pdf in the record.
 */
package com.telsaria.thesis.assistant.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.telsaria.thesis.assistant.print.printing.PrintProvider;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb): the progress monitor is a window.
 */
class PrintManagerTest {

    @Test
    void cancelDuringThePauseStopsTheRemainingFiles() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        Messages.init("en");
        // A thread-safe list, because the provider may be called from another thread while the
        // test reads the list.
        List<File> printed = new CopyOnWriteArrayList<>();
        CountDownLatch firstPrinted = new CountDownLatch(1);
        PrintProvider printer = file -> {
            printed.add(file);
            firstPrinted.countDown();
        };
        // LinkedHashMap keeps a.pdf ahead of b.pdf, so which file is printed first is fixed.
        Map<File, PrintProvider> files = new LinkedHashMap<>();
        files.put(new File("a.pdf"), printer);
        files.put(new File("b.pdf"), printer);
        PrintApplet applet = PrintApplet.getInstance();
        applet.setOnCloseCommand(command -> { });
        applet.setOnSuccessCommand(command -> { });
        PrintManager manager = new PrintManager(files, applet, true, 1000);
        manager.startPrinting(null);
        assertTrue(firstPrinted.await(20, TimeUnit.SECONDS));
        manager.cancel();
        // The wait leaves time for b.pdf to be printed if the cancel had not stopped it.
        Thread.sleep(2000);
        assertEquals(List.of(new File("a.pdf")), printed);
    }
}

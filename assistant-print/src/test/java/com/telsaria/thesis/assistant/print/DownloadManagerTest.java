/*
 * Tests DownloadManager against a loopback HttpServer whose /download handler can hold chosen
 * requests on latches, so each test can inspect the manager while a download is still in flight.
 * The first test holds the third of three requests and reads the progress bar of the showing
 * monitor window at that moment. The second test cancels while the first request is held, then
 * checks that a folder left by an earlier download survives and that the applet is never handed a
 * file map. Both tests skip when there is no display, set English texts first, and release the
 * latch and stop the server in finally, so a held handler never outlives its test.
 */
package com.telsaria.thesis.assistant.print;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.telsaria.thesis.assistant.FilesGroup;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Needs a display (Xvfb): the progress monitor is a window.
 */
class DownloadManagerTest {

    @Test
    void progressShowsTheShareOfFilesFetched() throws Exception {
        // assumeFalse marks the test as skipped rather than failed when no display is available.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        Messages.init("en");
        // Random ids make each request's query end in a different value, so the handler can tell
        // the three files apart.
        String[] ids = {UUID.randomUUID().toString(), UUID.randomUUID().toString(), UUID.randomUUID().toString()};
        // thirdAsked tells the test that the third request has arrived, and release holds that
        // request until the test lets it go.
        CountDownLatch thirdAsked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, which is later read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download", exchange -> {
            try {
                String query = exchange.getRequestURI().getQuery();
                // The first file's response is delayed and the second answers at once, so the
                // second file finishes just before the third request is held.
                if (query.endsWith(ids[0])) {
                    Thread.sleep(700); // the monitor shows itself once half a second has passed
                } else if (query.endsWith(ids[2])) {
                    thirdAsked.countDown();
                    // The wait is bounded at 20 seconds, so the server thread still answers even
                    // if the test never releases it.
                    release.await(20, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the response is still sent.
                Thread.currentThread().interrupt();
            }
            // The content length of 3 matches the three bytes of "pdf" written next.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("pdf".getBytes());
            exchange.close();
        });
        server.start();
        StringBuilder files = new StringBuilder();
        for (String id : ids) {
            // A comma is added only before the second and later entries, and each file uses its id
            // as its attachment name.
            files.append(files.length() == 0 ? "" : ",").append("{\"fileID\":\"").append(id)
                    .append("\",\"fileExtension\":\"pdf\",\"attachmentName\":\"").append(id).append("\"}");
        }
        // Builds one group named Contract holding the three files.
        FilesGroup root = new Gson().fromJson("{\"filesGroupList\":[{\"fileGroupName\":\"Contract\",\"fileInfoList\":["
                + files + "]}]}", FilesGroup.class);
        // The temporary folder is created under "target" relative to the working directory, and
        // that folder must already exist.
        File target = Files.createTempDirectory(new File("target").toPath(), "download").toFile();
        PrintApplet applet = PrintApplet.getInstance();
        // No-op commands keep closing and success from acting on anything during the test.
        applet.setOnCloseCommand(command -> { });
        applet.setOnSuccessCommand(command -> { });
        try {
            new DownloadManager(root.getFilesGroupList(), "http://127.0.0.1:" + server.getAddress().getPort() + "/download",
                    "sid", target, applet, false).startDownloads(null);
            // Once the third request has arrived, the first two files have been answered, and the
            // progress is read while the third is still held.
            assertTrue(thirdAsked.await(20, TimeUnit.SECONDS));
            // -1 stays if no showing window holds a progress bar, so a missing monitor fails the
            // equality check.
            AtomicInteger progress = new AtomicInteger(-1);
            // The Swing components are read on the event dispatch thread, and invokeAndWait blocks
            // until the read is done.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    JProgressBar bar = window.isShowing() ? findBar(window) : null;
                    if (bar != null) {
                        progress.set(bar.getValue());
                    }
                }
            });
            // two of three files fetched: the second one set 1 * 100 / 3
            assertEquals(33, progress.get());
        } finally {
            // Releasing here lets the held handler return even when an assertion above has failed.
            release.countDown();
            server.stop(0);
        }
    }

    @Test
    void cancelLeavesTheGroupsNotReachedAndSendsNoFileMap() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (Xvfb)");
        Messages.init("en");
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/download", exchange -> {
            // Every request counts down, but the test only needs to know that the first one has
            // arrived.
            asked.countDown();
            try {
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("pdf".getBytes());
            exchange.close();
        });
        server.start();
        String file = "{\"fileExtension\":\"pdf\",\"attachmentName\":\"a\",\"fileID\":\"";
        // Two top-level groups: A nests group C with one file, and B holds one file directly.
        FilesGroup root = new Gson().fromJson("{\"filesGroupList\":[{\"fileGroupName\":\"A\",\"filesGroupList\":"
                + "[{\"fileGroupName\":\"C\",\"fileInfoList\":[" + file + UUID.randomUUID() + "\"}]}]},"
                + "{\"fileGroupName\":\"B\",\"fileInfoList\":[" + file + UUID.randomUUID() + "\"}]}]}", FilesGroup.class);
        File target = Files.createTempDirectory(new File("target").toPath(), "download").toFile();
        // group B's folder from an earlier download
        File earlier = new File(target.getPath() + "\\B", "earlier.pdf");
        // Both mkdir and createNewFile must return true, so the folder has to be new in the fresh
        // temporary directory.
        assertTrue(earlier.getParentFile().mkdir() && earlier.createNewFile());
        AtomicBoolean fileMapSent = new AtomicBoolean();
        // An anonymous subclass records whether sendFileInfoMap is called instead of sending
        // anything.
        PrintApplet applet = new PrintApplet() {
            @Override
            public void sendFileInfoMap(Map<UUID, String> resultFileInfoMap) {
                fileMapSent.set(true);
            }
        };
        applet.setOnCloseCommand(command -> { });
        applet.setOnSuccessCommand(command -> { });
        try {
            DownloadManager manager = new DownloadManager(root.getFilesGroupList(),
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/download", "sid", target, applet, false);
            manager.startDownloads(null);
            assertTrue(asked.await(20, TimeUnit.SECONDS));
            // Cancels while the first request is still held, so no download has finished yet.
            manager.cancel();
            // Lets the held response complete only after the cancel, and the fixed sleep gives the
            // manager time to act on it.
            release.countDown();
            Thread.sleep(2000);
            assertTrue(earlier.exists());
            assertFalse(fileMapSent.get());
        } finally {
            // Counting down again is harmless, because a latch already at zero stays at zero.
            release.countDown();
            server.stop(0);
        }
    }

    /**
     * Searches nested containers depth first and returns the first JProgressBar found, or null
     * when there is none.
     */
    private static JProgressBar findBar(Container container) {
        for (Component component : container.getComponents()) {
            JProgressBar bar = component instanceof JProgressBar ? (JProgressBar) component
                    : component instanceof Container ? findBar((Container) component) : null;
            if (bar != null) {
                return bar;
            }
        }
        return null;
    }
}

/* Stand-in for the framework (reports): the office integration, written from the project's callers. */
package com.telsaria.reports.libintegration;

import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.telsaria.yarg.exception.OpenOfficeException;
import com.telsaria.yarg.formatters.impl.doc.connector.OfficeResourceProvider;
import com.telsaria.yarg.formatters.impl.doc.connector.OfficeTask;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Runs tasks in a headless office process (soffice in the office path) listening on a socket port; the
 * process is started on first use, one task at a time.
 */
public class CubaOfficeIntegration implements CubaOfficeIntegrationMBean {

    protected final String openOfficePath;
    protected final int port;
    protected int timeoutInSeconds = 60;
    protected Process process;
    protected XComponentContext context;
    protected final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * This stub takes a single port and starts one office process on it, whereas the reporting
     * library's office integration takes several ports and keeps a pool of office connections, one
     * on each port.
     */
    public CubaOfficeIntegration(String openOfficePath, int port) {
        this.openOfficePath = openOfficePath;
        this.port = port;
    }

    @Override
    public int getTimeoutInSeconds() {
        return timeoutInSeconds;
    }

    @Override
    public synchronized void hardReloadAccessPorts() {
        context = null;
        if (process != null) {
            process.destroyForcibly();
            process = null;
        }
    }

    /** Runs the task in the office process; fails when it takes longer than the timeout. */
    public void runTaskWithTimeout(OfficeTask task, int timeoutInSeconds) {
        Future<?> future = executor.submit(() -> {
            OfficeResourceProvider provider = this::connect;
            task.processTaskInOpenOffice(provider);
            return null;
        });
        try {
            future.get(timeoutInSeconds, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            hardReloadAccessPorts();
            throw new OpenOfficeException("Office task timed out after " + timeoutInSeconds + " s", e);
        } catch (ExecutionException e) {
            throw new OpenOfficeException("Office task failed", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OpenOfficeException("Office task interrupted", e);
        }
    }

    /** The office's component context, starting the office process if it is not running. */
    protected synchronized XComponentContext connect() {
        if (context != null) {
            return context;
        }
        String accept = "socket,host=localhost,port=" + port + ";urp;";
        try {
            if (process == null || !process.isAlive()) {
                process = new ProcessBuilder(new File(openOfficePath, "soffice").getPath(), "--headless",
                        "--invisible", "--nologo", "--norestore", "--nodefault", "--accept=" + accept)
                        .redirectErrorStream(true).start();
            }
            XComponentContext local = Bootstrap.createInitialComponentContext(null);
            XUnoUrlResolver resolver = UnoUrlResolver.create(local);
            Exception last = null;
            for (int attempt = 0; attempt < 40; attempt++) {
                try {
                    Object remote = resolver.resolve("uno:" + accept + "StarOffice.ComponentContext");
                    context = UnoRuntime.queryInterface(XComponentContext.class, remote);
                    return context;
                } catch (com.sun.star.connection.NoConnectException e) {
                    last = e;
                    Thread.sleep(500);
                }
            }
            throw new OpenOfficeException("Office process does not answer on port " + port, last);
        } catch (OpenOfficeException e) {
            throw e;
        } catch (Exception e) {
            throw new OpenOfficeException("Unable to start the office process", e);
        }
    }
}

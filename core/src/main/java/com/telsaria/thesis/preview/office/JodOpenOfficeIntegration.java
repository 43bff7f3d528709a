/*
 * Wraps a JODConverter office manager as a Spring bean that runs office tasks. Spring first
 * injects settings from properties, then afterPropertiesSet builds the manager from whichever
 * settings are present; if building fails, the error is only logged and the manager stays null. On
 * application start the manager is started on a single daemon thread, so the listener call returns
 * at once. On stop the manager is stopped and that thread's executor is shut down. execute passes
 * tasks to the manager only while it is running and otherwise throws.
 */
package com.telsaria.thesis.preview.office;

import com.telsaria.cuba.core.sys.AppContext;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.artofsolving.jodconverter.office.DefaultOfficeManagerConfiguration;
import org.artofsolving.jodconverter.office.OfficeException;
import org.artofsolving.jodconverter.office.OfficeManager;
import org.artofsolving.jodconverter.office.OfficeTask;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("df_OpenOfficeIntegration")
public class JodOpenOfficeIntegration implements OpenOfficeIntegration, InitializingBean, AppContext.Listener {

    protected final Log log = LogFactory.getLog(getClass());

    protected OfficeManager officeManager;

    /**
     * Only the reporting.office.path fallback has a trailing program folder name cut off, along
     * with an optional slash or backslash after it: /opt/office/program/ becomes /opt/office/.
     */
    @Value("#{'${thesis.preview.jod.officeHome}'?:'${reporting.office.path}'.replaceAll('program([\\\\/])?$', '')}")
    protected String officeHome;

    /**
     * The comma-separated property is split and converted into a set of integers, so a port listed
     * twice appears only once.
     */
    @Value("#{'${thesis.preview.jod.officePorts}'.split(',')}")
    protected Set<Integer> ports;

    @Value("${thesis.preview.jod.taskExecutionTimeout}")
    protected Long taskExecutionTimeout;

    @Value("${thesis.preview.jod.tempDir}")
    protected String tempDir;

    @Value("${thesis.preview.jod.workDir}")
    protected String workDir;

    @Value("${thesis.preview.jod.maxTasksPerProcess}")
    protected Integer maxTasksPerProcess;

    /**
     * Runs start() off the caller's thread; because its thread is a daemon, it does not keep the
     * JVM alive.
     */
    protected ExecutorService startExecutor;

    public JodOpenOfficeIntegration() {
        startExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = Executors.defaultThreadFactory().newThread(r);
                thread.setDaemon(true);
                return thread;
            }
        });

        // This registration is what delivers applicationStarted and applicationStopped to this
        // bean.
        AppContext.addListener(this);
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Each setting is applied only when it is present, so unset ones keep the library's
        // defaults.
        DefaultOfficeManagerConfiguration officeConfiguration = new DefaultOfficeManagerConfiguration();

        try {
            if (StringUtils.isNotBlank(getOfficeHome()))
                officeConfiguration.setOfficeHome(getOfficeHome());

            if (getPorts() != null)
                officeConfiguration.setPortNumbers(getPortNumbers());

            if (getTaskExecutionTimeout() != null)
                officeConfiguration.setTaskExecutionTimeout(getTaskExecutionTimeout());

            if (StringUtils.isNotBlank(getWorkDir())) {
                File workDir = new File(getWorkDir());
                // mkdirs also creates any missing parent directories before the directory is
                // handed to the configuration.
                workDir.mkdirs();
                officeConfiguration.setWorkDir(workDir);
            }

            if (getMaxTasksPerProcess() != null)
                officeConfiguration.setMaxTasksPerProcess(getMaxTasksPerProcess());

            officeManager = officeConfiguration.buildOfficeManager();
        } catch (Exception e) {
            // After this, officeManager stays null, so start and stop do nothing and execute
            // throws IllegalStateException.
            log.error("Could not create the jod office integration: " + e.getMessage());
        }

    }

    /**
     * Unboxes the port set into the int array the configuration expects, in the set's iteration
     * order; for example, {2002, 2003} yields two entries. Returns null when no ports are set.
     */
    private int[] getPortNumbers() {
        if (getPorts() == null)
            return null;

        int[] ports = new int[getPorts().size()];
        int i = 0;
        for (Integer port : getPorts()) {
            ports[i++] = port;
        }

        return ports;
    }

    public String getOfficeHome() {
        return officeHome;
    }

    public void setOfficeHome(String officeHome) {
        this.officeHome = officeHome;
    }

    public Set<Integer> getPorts() {
        return ports;
    }

    public void setPorts(Set<Integer> ports) {
        this.ports = ports;
    }

    public Long getTaskExecutionTimeout() {
        return taskExecutionTimeout;
    }

    public void setTaskExecutionTimeout(Long taskExecutionTimeout) {
        this.taskExecutionTimeout = taskExecutionTimeout;
    }

    public Integer getMaxTasksPerProcess() {
        return maxTasksPerProcess;
    }

    public void setMaxTasksPerProcess(Integer maxTasksPerProcess) {
        this.maxTasksPerProcess = maxTasksPerProcess;
    }

    @Override
    public void applicationStarted() {
        // This only submits the work; failures inside start() are caught and logged there, so this
        // catch covers only the submission itself.
        try {
            startExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            });
        } catch (Exception e) {
            log.error("Unable to start jod office integration", e);
        }
    }

    @Override
    public void applicationStopped() {
        // Because start and stop are both synchronized on this bean, stop waits for any running
        // start; shutdownNow then drops work that has not yet run.
        stop();
        startExecutor.shutdownNow();
    }

    @Override
    public void execute(OfficeTask task) {
        // Testing isRunning as well as null rejects tasks that arrive before the background start
        // has finished.
        if (officeManager != null && officeManager.isRunning())
            officeManager.execute(task);
        else
            throw new IllegalStateException("Jod office integration is not started");
    }

    /**
     * The isRunning check makes a second call a no-op.
     */
    protected synchronized void start() {
        if (officeManager != null && !officeManager.isRunning()) {
            try {
                officeManager.start();
            } catch (OfficeException e) {
                log.warn("Failed to start jod office integration: " + e.getMessage());
            }
        }
    }

    protected synchronized void stop() {
        if (officeManager != null && officeManager.isRunning()) {
            try {
                officeManager.stop();
            } catch (OfficeException e) {
                log.warn("Failed to stop jod office integration: " + e.getMessage());
            }
        }
    }

    public void setTempDir(String tempDir) {
        this.tempDir = tempDir;
    }

    /**
     * The value is returned exactly as configured; unlike the work directory, nothing here creates
     * it.
     */
    @Override
    public String getTempDir() {
        return tempDir;
    }

    public String getWorkDir() {
        return workDir;
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }
}

/*
 * Runs a file import in the background: the constructor loads the file into ImportUtils, parser()
 * starts a task under a progress window, and the task parses rows one by one and hands each to
 * ImportService's script. One ProgressInfo is shared by the task, the progress window and the
 * rollback calls, and it is replaced by the service's result after every row. A row that comes
 * back with an error stops the loop and rolls back the import. When the task finishes, an error
 * opens the "errorDialog" screen; otherwise the type's browse screen opens filtered to records
 * created between the start and end timestamps.
 */
package com.telsaria.thesis.web.ui.common.importDialog;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.executors.BackgroundTask;
import com.telsaria.cuba.gui.executors.TaskLifeCycle;
import com.telsaria.cuba.gui.screen.Screen;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.ImportService;
import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;
import com.telsaria.thesis.web.ui.importerdoc.ImportUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Запускает фоновый импорт строк файла и показывает его ход.
 */
public class ImportBackgroundTaskHandler {
    private Log log = LogFactory.getLog(ImportBackgroundTaskHandler.class);
    protected File parsingFile;
    protected ImportDataType importDataType;
    protected Screen ownerWindow;
    protected ImportUtils importUtils;
    protected ProgressInfo progressInfo;
    /**
     * Index of the last row, set by parser(); the task loop includes this row, so maxRow + 1 rows
     * are attempted.
     */
    protected Integer maxRow = 0;
    protected ImportService importService;
    protected ExtBackgroundWorkProgressWindow backgroundWorkProgressWindow;
    protected Date startDate;
    protected Date endDate;

    public ImportBackgroundTaskHandler(File parsingFile, ImportDataType importDataType, Screen ownerWindow, ProgressInfo progressInfo) {
        this.parsingFile = parsingFile;
        this.importDataType = importDataType;
        this.ownerWindow = ownerWindow;
        this.progressInfo = progressInfo;

        importService = AppBeans.get("docflow_ImportService");

        createImportUtils();
    }

    protected void createImportUtils() {
        // The stream is closed once init returns, so ImportUtils must have read what it needs by
        // then. On IOException the error is logged and rethrown, so no unusable handler is built.
        try (InputStream stream = new FileInputStream(parsingFile)) {
            importUtils = new ImportUtils();
            importUtils.init(stream, importDataType);
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Unable to read import file " + parsingFile, e);
        }
    }

    public void parser() {
        maxRow = importUtils.getMaxRow();
        // The timeout grows with the file: 15 seconds per row, so maxRow 200 gives 3000 seconds;
        // the 15L literal makes the product a long.
        ParsingBackgroundTask parsingTask = new ParsingBackgroundTask(maxRow * 15L, TimeUnit.SECONDS, ownerWindow);
        backgroundWorkProgressWindow = new ExtBackgroundWorkProgressWindow();
        backgroundWorkProgressWindow.show(parsingTask, getMessage("title"), getMessage("body"), maxRow, true, false, false);
        // Taken after the task is shown; done() uses it as the lower bound of the
        // created-timestamp filter on the browse screen.
        startDate = AppBeans.get(TimeSource.class).currentTimestamp();
    }

    // Разбирает строки файла по одной и запускает для каждой скрипт импорта
    protected class ParsingBackgroundTask extends BackgroundTask<Integer, String> {

        protected boolean canceled = false;

        protected ParsingBackgroundTask(long timeout, TimeUnit timeUnit, Screen ownerWindow) {
            super(timeout, timeUnit, ownerWindow);
        }

        @Override
        public String run(TaskLifeCycle taskLifeCycle) throws Exception {
            TimeUnit.MILLISECONDS.sleep(1000);
            // The cancel flag is checked once per row, so a cancel takes effect before the next
            // row is parsed, not in the middle of one.
            for (int i = 0; i <= maxRow; i++) {
                TimeUnit.MILLISECONDS.sleep(10);
                if (canceled) {
                    break;
                }

                // The position is set before parsing, so an error reported by the parser or the
                // script carries the row that failed.
                progressInfo.setLinePosition(i);
                Map<String, Object> propertyMap = importUtils.parseRow(i, progressInfo);
                // Rows that parse to an empty map run no script and publish no progress.
                if (propertyMap.isEmpty()) {
                    continue;
                }
                // The service returns the ProgressInfo to use from here on; reassigning the field
                // lets the progress window, rollback and done() all see the latest one, including
                // its import id.
                progressInfo = importService.runGroovyScript(importDataType, propertyMap, progressInfo);
                backgroundWorkProgressWindow.setProgressInfo(progressInfo);

                // Any non-blank error ends the import: canceled() sets the flag and rolls back,
                // and break leaves the loop, after which run still returns normally.
                if (StringUtils.isNotBlank(progressInfo.getError())) {
                    log.error(String.format("Error at row # %s: incorrect data.  Rollback.", progressInfo.getLinePosition()));
                    canceled();
                    break;
                }

                taskLifeCycle.publish(progressInfo.getLinePosition());
            }
            return "";
        }

        @Override
        public void canceled() {
            canceled = true;
            // The rollback uses the import id held by the current ProgressInfo, so it must run
            // after the field has been reassigned.
            importService.rollBack(progressInfo.getImportId());
            super.canceled();
        }

        @Override
        public void done(String result) {
            super.done(result);

            WindowConfig windowConfig = AppBeans.get(WindowConfig.class);
            WindowManager manager = App.getInstance().getWindowManager();
            // On error the import is rolled back before the error dialog opens with the same
            // ProgressInfo; the dialog is 420 wide.
            if (StringUtils.isNotBlank(progressInfo.getError())) {
                importService.rollBack(progressInfo.getImportId());
                WindowInfo windowInfo = windowConfig.getWindowInfo("errorDialog");
                manager.
                        openWindow(windowInfo, WindowManager.OpenType.DIALOG, Collections.singletonMap("progressInfo", progressInfo)).
                        getDialogOptions().setWidth(420);
            } else if (importDataType != null) {
                endDate = AppBeans.get(TimeSource.class).currentTimestamp();
                Map<String, Object> params = new HashMap<>();
                params.put("importerOnly", true);
                params.put("startCreateTs", startDate);
                params.put("endCreateTs", endDate);
                // The browse screen id is the type's metaclass name plus ".browse"; it gets the
                // importer-only flag and both timestamps as parameters.
                WindowInfo windowInfo = windowConfig.getWindowInfo(importDataType.getMetaClassName() + ".browse");
                manager.openWindow(windowInfo, WindowManager.OpenType.THIS_TAB, params);
                manager.showNotification(getMessage("importComplete"), Frame.NotificationType.HUMANIZED);
            }
        }
    }

    protected String getMessage(String key) {
        // Messages are looked up by the runtime class, so a subclass reads its own message pack.
        Messages messages = AppBeans.get(Messages.class);
        return messages.getMessage(getClass(), key);
    }
}

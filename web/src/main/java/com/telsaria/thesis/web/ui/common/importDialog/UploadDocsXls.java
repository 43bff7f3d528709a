/*
 * Lets the user upload a file for one import type; the screen must be opened with "importUtils"
 * and "importDataType" parameters. Each successful upload stores the file, shows its name in a
 * read-only field and validates it against the type's pattern, which either enables OK or shows
 * the validation error. OK hands the file to ImportBackgroundTaskHandler, starts the background
 * parse and closes the screen with "ok"; Cancel closes it with "cancel".
 */
package com.telsaria.thesis.web.ui.common.importDialog;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.thesis.core.entity.ImportDataType;
import com.telsaria.thesis.core.global.ProgressInfo;
import com.telsaria.thesis.web.ui.importerdoc.ImportUtils;

import java.io.File;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Экран для для загрузки файла, реагирует на событие загрузки файла
 */
public class UploadDocsXls extends AbstractWindow {

    private Log log = LogFactory.getLog(UploadDocsXls.class);

    @Inject
    protected Button okButton;

    @Inject
    protected Button cancelButton;

    @Inject
    protected FileUploadField unloadFile;

    @Inject
    protected TextField fileName;

    @Inject
    protected Label validateError;

    @Inject
    protected MessageTools messageTools;

    @Inject
    protected Metadata metadata;

    // загружаемый файл
    protected File targetFile;

    // экземпляр класса обрабатывающего файл
    protected ImportUtils importUtils;

    // тип данных для импорта
    protected ImportDataType importDataType;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Both parameters are required: importDataType is dereferenced for the caption below, and
        // importUtils is used in validate().
        importUtils = (ImportUtils) params.get("importUtils");
        importDataType = (ImportDataType) params.get("importDataType");

        initButtons();
        initUploadField();

        // The caption names the entity whose metaclass the import type points to.
        setCaption(formatMessage("caption.UploadDocsXls",
                messageTools.getEntityCaption(metadata.getClass(importDataType.getMetaClassName()))));
    }

    protected void initUploadField() {
        unloadFile.addFileUploadSucceedListener(e -> {
            FileUploadingAPI uploadingAPI = AppBeans.get(FileUploadingAPI.NAME);
            targetFile = uploadingAPI.getFile(unloadFile.getFileId());
            // The field is made editable only long enough to set the name, then locked again so
            // the user cannot change it.
            fileName.setEditable(true);
            fileName.setValue(unloadFile.getFileName());
            fileName.setEditable(false);
            // Every new upload replaces the previous file and validates it again, so OK reflects
            // only the latest file.
            validate(targetFile);
        });
    }

    protected void initButtons() {

        okButton.setAction(new AbstractAction("okAction") {
            @Override
            public void actionPerform(Component component) {
                // The handler reads the file in its constructor; if that throws, parser() and
                // close() are never reached and the screen stays open.
                ImportBackgroundTaskHandler handler = new ImportBackgroundTaskHandler(getFile(), importDataType, UploadDocsXls.this, new ProgressInfo());
                handler.parser();
                // The screen closes only after parser() has shown the progress window and started
                // the task.
                UploadDocsXls.this.close("ok");
            }

            @Override
            public boolean isEnabled() {
                // Enabled only when the button itself is enabled, which validate() sets from the
                // pattern check.
                return super.isEnabled() && okButton.isEnabled();
            }
        });

        cancelButton.setAction(new AbstractAction("cancelAction") {
            @Override
            public void actionPerform(Component component) {
                UploadDocsXls.this.close("cancel");
            }
        });
    }

    /**
     * Метод вызывает валидацию
     */
    public void validate(File file) {
        try {
            // One result drives both controls, so the OK button and the error label are always in
            // opposite states.
            boolean valid = importUtils.isValidByPattern(importDataType, file);
            okButton.setEnabled(valid);
            validateError.setVisible(!valid);
        } catch (IllegalArgumentException ex) {
            log.error(ExceptionUtils.getStackTrace(ex));
            okButton.setEnabled(false);
            validateError.setVisible(true);
        }
    }

    /**
     * Геттер загружаемого файла targetFile
     */
    public File getFile() {
        // Null until the first successful upload, then the most recently uploaded file.
        return targetFile;
    }
}

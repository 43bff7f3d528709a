/*
 * Edits an ImportDataType record. The user uploads a Groovy script and an XLS pattern file, can
 * download either one back, picks a target entity class, and opens a dialog that maps the
 * pattern's columns to attributes. Each upload is stored and its new FileDescriptor committed
 * right away. The descriptor it replaces is queued in deletedList and removed only when the editor
 * itself commits. The pattern's header is parsed into the shared importUtils helper. The upload
 * listener, the property listener and the association action all read that helper to set the
 * association button's state and to fill the dialog.
 */
package com.telsaria.thesis.web.ui.importerdoc;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.FileUploadField;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.UploadField;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.DsContext;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;
import com.telsaria.reports.gui.template.edit.TemplateEditor;
import com.telsaria.thesis.core.entity.ImportDataType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ImportDataTypeEditor extends AbstractEditor {

    private Log log = LogFactory.getLog(ImportDataTypeEditor.class);

    @Inject
    protected Button patternPath;
    @Inject
    protected Button scriptPath;
    @Inject
    protected Datasource importTypeDs;
    @Inject
    protected FileUploadField uploadScriptFile;
    @Inject
    protected FileUploadField uploadPatternFile;
    @Inject
    protected Button associationButton;
    @Inject
    protected CollectionDatasource importTypeAttrDs;
    @Inject
    protected LookupField metaClassLookup;
    @Inject
    protected MessageTools messageTools;

    @Inject
    protected DataService dataService;
    @Inject
    protected FileStorageService fileStorageService;
    /**
     * Parsed header of the current pattern. setItem sets it through initHelper, and a pattern
     * upload replaces it only when its header is non-empty.
     */
    protected ImportUtils importUtils;
    /**
     * Typed copy of the edited item. The metaClassName listener reads it to check whether an
     * entity class is chosen.
     */
    protected ImportDataType importDataType;
    //Entities received from the association frame
    protected List<Entity> toCommit = new ArrayList<>();
    //files will deleted if click ok
    protected List<FileDescriptor> deletedList = new ArrayList<>();

    /**
     * Compared with equals against the extension without its dot, so the case must match exactly:
     * "a.GROOVY" or "a.xlsx" is rejected.
     */
    protected static final String SCRIPT_EXT = "groovy";
    protected static final String PATTERN_EXT = "xls";
    protected static final int ASSOCIATION_FRAME_WIDTH = 700;
    protected static final int ASSOCIATION_FRAME_HEIGHT = 600;
    /**
     * Header captions dropped before the dialog opens. It holds the single localized "additional"
     * message, so a pattern column with that caption is never offered for mapping.
     */
    protected List<String> excludedColumnName;
    @Inject
    protected Metadata metadata;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        excludedColumnName = Collections.singletonList(getMessage("additional"));

        // Ties the queued attributes and replaced descriptors to the editor's own commit, so
        // nothing is removed if the user cancels.
        getDsContext().addListener(new DsContext.CommitListener() {
            @Override
            public void beforeCommit(CommitContext context) {
                // The entities collected from the association frame are committed with the editor.
                context.getCommitInstances().addAll(toCommit);
                // Null entries are skipped because an upload queues the property's previous value,
                // which is null when no file was set before.
                Collection<Entity> removeInstance = context.getRemoveInstances();
                for (FileDescriptor fd : deletedList) {
                    if (fd != null) {
                        removeInstance.add(fd);
                    }
                }
            }

            @Override
            public void afterCommit(CommitContext context, Set<Entity> result) {
                // Runs after the commit succeeds. It removes the stored content of each replaced
                // descriptor, and storage errors are swallowed so one missing file does not stop
                // the rest.
                for (FileDescriptor fd : deletedList) {
                    removeQuietly(fd);}
            }

            protected void removeQuietly(FileDescriptor fileDescriptor) {
                try {
                    if (fileDescriptor != null)
                        fileStorageService.removeFile(fileDescriptor);
                } catch (FileStorageException e) {
                    // ignore
                }
            }
        });
        // Must run before the lookup is used; it needs the thesis.import.entities property to be
        // set, or split fails on null.
        initMetaClassNameOptionDs();

    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        importDataType = (ImportDataType) getItem();
        if (StringUtils.isNotBlank(importDataType.getName())) {
            // The caption includes the type's name only for records that already have one; new
            // blank records keep the default caption.
            setCaption(messages.formatMessage(this.getClass(), "caption.ImportDataTypeEditor", importDataType.getName()));
        }
        // Both upload fields share one listener class, and the property name decides which file
        // rule applies and which item property receives the descriptor.
        uploadScriptFile.addFileUploadSucceedListener(new UploadSucceedListener(uploadScriptFile, "scriptFile"));
        uploadScriptFile.addFileUploadErrorListener(new UploadFailedListener());
        uploadPatternFile.addFileUploadSucceedListener(new UploadSucceedListener(uploadPatternFile, "patternFile"));
        uploadPatternFile.addFileUploadErrorListener(new UploadFailedListener());

        // The export buttons' actions return an empty caption, so the captions set below show the
        // stored file names instead.
        scriptPath.setAction(getExportAction("exportScriptAction", "scriptFile"));
        patternPath.setAction(getExportAction("exportPatternAction", "patternFile"));

        ImportDataType importDataType = (ImportDataType) getItem();
        if (importDataType.getScriptFile() != null) {
            scriptPath.setCaption(importDataType.getScriptFile().getName());
        }
        if (importDataType.getPatternFile() != null) {
            patternPath.setCaption(importDataType.getPatternFile().getName());
        }

        // Keeps the button captions in step with the item. A null file value leaves the old
        // caption showing.
        importTypeDs.addItemPropertyChangeListener(e -> {
            String property = e.getProperty();
            Object value = e.getValue();
            if ("scriptFile".equals(property) && value != null) {
                scriptPath.setCaption(((FileDescriptor) value).getName());
            } else if ("patternFile".equals(property) && value != null) {
                patternPath.setCaption(((FileDescriptor) value).getName());
            } else if ("metaClassName".equals(property)) {
                // Enabled only when the pattern has at least one header column and an entity class
                // is selected.
                associationButton.setEnabled(!importUtils.getHead().isEmpty() && importDataType.getMetaClassName() != null);
            }
        });

        // Built before the association action is created, because that action and the checks below
        // read the helper's header.
        importUtils = initHelper();
        initAssociationButton();
        if (!importUtils.isValidHead((ImportDataType) getItem(), importUtils.getHead())) {
        }
        // The validity check sets only the caption text; the enabled state was already set in
        // initAssociationButton.
        Boolean isNotValid = !importUtils.isValidHead(importDataType, importUtils.getHead());
        setEnableAssociationButtonCaption(!isNotValid);
    }

    /**
     * Builds the lookup from a comma-separated property. The key is the entity's localized caption
     * and the value is the entity name. LinkedHashMap keeps the property's order, and two entities
     * with the same caption keep only the later one.
     */
    protected void initMetaClassNameOptionDs() {
        Map<String, Object> content = new LinkedHashMap<>();
        String allowedEntities = AppContext.getProperty("thesis.import.entities");
        String[] entities = allowedEntities.split(",");
        for (String entity : entities) {
            String localName = messageTools.getEntityCaption(metadata.getSession().getClass(entity));
            content.put(localName, entity);
        }
        metaClassLookup.setOptionsMap(content);
    }

    protected void initAssociationButton() {
        associationButton.setAction(new AbstractAction("openAssociationFrame") {
            @Override
            public void actionPerform(Component component) {
                ImportDataType importDataType = (ImportDataType) importTypeDs.getItem();
                Map<Integer, String> headPattern = importUtils.getHead();
                List<Integer> toRemove = new ArrayList<>();
                // Matching keys are collected first and removed after the loop, because removing
                // while iterating entrySet would throw ConcurrentModificationException.
                for (String s : excludedColumnName) {
                    for (Map.Entry<Integer, String> entry : headPattern.entrySet()) {
                        if (entry.getValue().equals(s)) {
                            toRemove.add(entry.getKey());
                        }
                    }
                }
                for (Integer i : toRemove) {
                    headPattern.remove(i);
                }

                Map<String, Object> params = new HashMap<String, Object>();
                params.put("headPattern", headPattern);
                params.put("importDataType", importDataType);
                // Passing the pending list lets the dialog show attributes that were mapped
                // earlier but not yet committed.
                params.put("inMemoryArrt", toCommit);
                getDialogOptions().setWidth(ASSOCIATION_FRAME_WIDTH).setHeight(ASSOCIATION_FRAME_HEIGHT);
                AssociationFrame window = (AssociationFrame) openWindow("associationFrame",
                        WindowManager.OpenType.DIALOG,
                        params);

                // On close the dialog's attributes are copied onto the item, the caption is
                // recomputed from the new mapping, and toCommit is replaced by the dialog's list
                // so beforeCommit saves it.
                window.addListener(actionId -> {
                    importDataType.setAttrs(window.getAttrs());
                    Boolean isNotValid = !importUtils.isValidHead(importDataType, importUtils.getHead());
                    setEnableAssociationButtonCaption(!isNotValid);
                    toCommit = window.getToCommit();
                });

            }
        });
        // Button and caption both follow header emptiness here. setItem then overwrites the
        // caption with the header-validity result.
        setEnableAssociationButton(!importUtils.getHead().isEmpty());
    }

    protected Action getExportAction(String actionId, final String property) {
        return new AbstractAction(actionId) {
            @Override
            public void actionPerform(Component component) {
                ImportDataType importDataType = (ImportDataType) importTypeDs.getItem();
                // Reads the descriptor through the property name given at creation, so one method
                // serves both scriptFile and patternFile.
                FileDescriptor descriptor = (FileDescriptor) importDataType.getValue(property);
                if (descriptor != null)
                    AppBeans.get(ExportDisplay.class).show(descriptor);

            }

            @Override
            public String getCaption() {
                return "";
            }
        };
    }


    /**
     * Handles a finished upload. It validates the temporary file, stores it under a new
     * descriptor, commits that descriptor and puts it on the item, queuing the old descriptor for
     * removal.
     */
    class UploadSucceedListener implements Consumer<FileUploadField.FileUploadSucceedEvent> {

        protected FileUploadField uploadField;
        protected String property;

        UploadSucceedListener(FileUploadField uploadField, String property) {
            this.uploadField = uploadField;
            this.property = property;
        }

        /**
         * Returns an empty string on success or a localized message on failure; accept treats any
         * non-blank result as an error.
         */
        protected String validateFile(File file, ImportDataType importDataType) {
            String ext = FilenameUtils.getExtension(uploadField.getFileName());
            // Example: "load.groovy" passes for scriptFile, while "load.xls" for scriptFile, or
            // "load.csv" for patternFile, returns incorrectExtension with the bad extension.
            if (("scriptFile".equals(property) && !ext.equals(SCRIPT_EXT)) ||
                    ("patternFile".equals(property) && !ext.equals(PATTERN_EXT))) {
                return messages.formatMessage(getClass(), "incorrectExtension", ext);
            } else if ("patternFile".equals(property)) {
                try (FileInputStream stream = new FileInputStream(file)) {
                    // A pattern is parsed into a separate helper. It replaces the shared
                    // importUtils only when its head is valid.
                    ImportUtils candidate = new ImportUtils();
                    candidate.init(stream, importDataType);
                    Map<Integer, String> headFile = candidate.getHead();
                    // An empty header means the workbook has no usable column captions, so the
                    // shared helper is left unchanged.
                    if (headFile.entrySet().isEmpty()) {
                        return getMessage("incorrectFile");
                    }
                    importUtils = candidate;
                } catch (IllegalArgumentException ex) {
                    log.error(ExceptionUtils.getStackTrace(ex));
                    return getMessage("emptyHeaderCell");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return getMessage("fileNotFound");
                } catch (IOException e) {
                    e.printStackTrace();
                    return getMessage("incorrectFile");
                }
            }
            return "";
        }

        @Override
        public void accept(FileUploadField.FileUploadSucceedEvent fileUploadSucceedEvent) {
            ImportDataType importDataType = (ImportDataType) importTypeDs.getItem();
            FileUploadingAPI fileUploading = (FileUploadingAPI) AppBeans.get("cuba_FileUploading");
            // Temporary file kept by the uploading service under the field's file id. Validation
            // reads it before it is moved to permanent storage.
            File file = fileUploading.getFile(uploadField.getFileId());
            String errorMessage = validateFile(file, importDataType);
            if (StringUtils.isNotBlank(errorMessage)) {

                showNotification(errorMessage, NotificationType.WARNING);
            } else {
                // Name and extension come from the client's file name, and the size comes from the
                // temporary file.
                FileDescriptor templateDescriptor = metadata.create(FileDescriptor.class);
                templateDescriptor.setName(uploadField.getFileName());
                templateDescriptor.setExtension(FilenameUtils.getExtension(uploadField.getFileName()));
                templateDescriptor.setSize(file.length());
                templateDescriptor.setCreateDate(AppBeans.get(TimeSource.class).currentTimestamp());
                // The content is stored under this descriptor before the descriptor is committed.
                // A storage failure throws here, so no descriptor is committed or set on the item.
                saveFile(fileUploading, templateDescriptor, uploadField);

                // The previous descriptor, possibly null, is queued so its record and content are
                // removed only when the editor commits.
                deletedList.add((FileDescriptor) importDataType.getValue(property));
                // Committed in its own transaction, and the returned instance is used because it
                // is the one the data service saved.
                templateDescriptor = commitFileDescriptor(templateDescriptor);
                importDataType.setValue(property, templateDescriptor);
                showNotification(messages.getMessage(TemplateEditor.class, "templateEditor.uploadSuccess"),
                        NotificationType.HUMANIZED);

                if ("patternFile".equals(property)) {
                    // Only a pattern upload can change the header, so only then is the button
                    // state re-evaluated against the new helper.
                    associationButton.setEnabled(!importUtils.getHead().isEmpty() && importDataType.getMetaClassName() != null);
                }
            }
        }
    }

    class UploadFailedListener implements Consumer<UploadField.FileUploadErrorEvent> {

        UploadFailedListener() {
        }

        @Override
        public void accept(UploadField.FileUploadErrorEvent fileUploadErrorEvent) {
            showNotification(messages.getMessage(TemplateEditor.class, ""),
                    NotificationType.WARNING);
        }
    }

    /**
     * Commits just this descriptor and returns the first element of the result set, which is
     * expected to hold only that instance.
     */
    protected FileDescriptor commitFileDescriptor(FileDescriptor templateDescriptor) {
        CommitContext commitContext = new CommitContext(Collections.<Entity>singletonList(templateDescriptor));
        Set committed = dataService.commit(commitContext);
        return (FileDescriptor) committed.iterator().next();
    }

    protected void saveFile(
            FileUploadingAPI fileUploading, FileDescriptor templateDescriptor,
            FileUploadField uploadTemplate) {
        try {
            fileUploading.putFileIntoStorage(uploadTemplate.getFileId(), templateDescriptor);
        } catch (FileStorageException e) {
            // Rethrown unchecked so the upload handler stops before it commits a descriptor with
            // no stored content.
            throw new RuntimeException(e);
        }
    }


    /**
     * Sets the enabled state and the matching caption from one flag.
     */
    protected void setEnableAssociationButton(Boolean isEnable) {
        associationButton.setEnabled(isEnable);
        setEnableAssociationButtonCaption(isEnable);
    }

    protected void setEnableAssociationButtonCaption(Boolean isEnable) {
        if (isEnable) {
            associationButton.setCaption(getMessage("associationEnable"));
        } else {
            associationButton.setCaption(getMessage("associationDisable"));
        }
    }

    /**
     * Returns a fresh helper and also assigns it to the field. With no pattern file, or when
     * loading or parsing fails, the helper is returned without init having completed and the error
     * is only printed.
     */
    protected ImportUtils initHelper() {
        importUtils = new ImportUtils();
        ImportDataType importDataType = (ImportDataType) importTypeDs.getItem();
        if (importDataType.getPatternFile() != null) {
            byte[] source = null;
            try {
                source = fileStorageService.loadFile(importDataType.getPatternFile());
                ByteArrayInputStream stream = new ByteArrayInputStream(source);
                importUtils.init(stream, importDataType);
            } catch (FileStorageException | IOException e) {
                e.printStackTrace();
            }

        }
        return importUtils;
    }


}

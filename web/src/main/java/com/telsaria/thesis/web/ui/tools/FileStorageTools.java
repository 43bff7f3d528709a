/*
 * Wraps file storage for the web client: it builds download URLs, looks up descriptors of uploaded
 * temporary files, moves uploads into permanent storage and removes stored files. Saving and
 * removing treat failures differently: saving rethrows FileStorageException as an unchecked
 * exception, while removing only logs it. It also exposes a fixed list of image extensions.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.gui.app.core.file.FileDownloadHelper;
import com.telsaria.cuba.gui.upload.FileUploadingAPI;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Web client tools
 *
 */
@Component(FileStorageTools.NAME)
public class FileStorageTools {
    public static final String NAME = "thesis_FileStorageTools";
    private static Log log = LogFactory.getLog(FileStorageTools.class);
    public static String IMAGE_EXTENSIONS_STR = ".png,.jpg,.jpeg,.gif";
    /**
     * Computed once, at class initialization, by stripping dots and splitting:
     * ".png,.jpg,.jpeg,.gif" becomes [png, jpg, jpeg, gif]. Later changes to IMAGE_EXTENSIONS_STR
     * do not change this list.
     */
    public static List<String> IMAGE_EXTENSIONS = Arrays.asList(IMAGE_EXTENSIONS_STR.replaceAll("\\.", "").split(","));

    @Inject
    protected FileUploadingAPI uploadingAPI;
    @Inject
    protected FileStorageService fileStorageService;

    public URL getFileDescriptorUrl(FileDescriptor file) {
        // A null descriptor gives a null URL instead of an exception.
        if (file == null) {
            return null;
        }
        try {
            Configuration configuration = AppBeans.get("cuba_Configuration");
            GlobalConfig globalConfig = configuration.getConfig(GlobalConfig.class);
            // The URL is the global web app URL, then "/", then the path from
            // FileDownloadHelper.makeUrl. A malformed result is rethrown unchecked.
            return new URL(globalConfig.getWebAppUrl() + "/" + FileDownloadHelper.makeUrl(file, false));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    public FileDescriptor getFileDescriptor(UUID fileId, String fileName) {
        // Resolves a descriptor for an uploaded temporary file, identified by its id and file
        // name.
        return uploadingAPI.getFileDescriptor(fileId, fileName);
    }

    public void saveFile(UUID fileId, FileDescriptor file) {
        try {
            // A storage failure is passed on to the caller as an unchecked exception.
            uploadingAPI.putFileIntoStorage(fileId, file);
        } catch(FileStorageException e) {
            // The message starts with the file name, and the original exception is kept as the
            // cause.
            throw new RuntimeException(file.getName() + " error save", e);
        }
    }

    public void removeFile(FileDescriptor file) {
        try {
            // A removal failure is only logged at debug level.
            fileStorageService.removeFile(file);
        } catch (FileStorageException e) {
            // Only the file name is logged; the exception itself is not passed to the log.
            log.debug(file.getName() + " error remove");
        }
    }
}

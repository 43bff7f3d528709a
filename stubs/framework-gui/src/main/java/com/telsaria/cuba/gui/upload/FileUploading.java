/* Stand-in for the framework's GUI tier (temporary storage of uploaded files), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.gui.upload;

import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import org.springframework.stereotype.Component;

import javax.inject.Inject;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Uploaded files wait as {@code <cuba.tempDir>/upload/<id>.tmp} until they are put into the file storage (through
 * {@link FileStorageService}, the core's file storage) or deleted.
 */
@Component(FileUploadingAPI.NAME)
public class FileUploading implements FileUploadingAPI {

    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FileStorageService fileStorageService;

    protected File dir() {
        File dir = new File(configuration.getConfig(GlobalConfig.class).getTempDir(), "upload");
        dir.mkdirs();
        return dir;
    }

    protected File file(UUID fileId) {
        return new File(dir(), fileId + ".tmp");
    }

    @Override
    public UUID saveFile(byte[] data) throws FileStorageException {
        UUID fileId = UUID.randomUUID();
        try {
            Files.write(file(fileId).toPath(), data);
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file(fileId).getAbsolutePath(), e);
        }
        return fileId;
    }

    @Override
    public UUID saveFile(InputStream stream) throws FileStorageException {
        UUID fileId = UUID.randomUUID();
        try {
            Files.copy(stream, file(fileId).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file(fileId).getAbsolutePath(), e);
        }
        return fileId;
    }

    @Override
    public UUID createEmptyFile() throws FileStorageException {
        return saveFile(new byte[0]);
    }

    /** The temporary file, or null when there is none of that id. */
    @Override
    public File getFile(UUID fileId) {
        File file = file(fileId);
        return file.exists() ? file : null;
    }

    /** A new descriptor for the temporary file: its name, extension, size and today's date. */
    @Override
    public FileDescriptor getFileDescriptor(UUID fileId, String name) {
        File file = getFile(fileId);
        if (file == null)
            return null;
        FileDescriptor fd = metadata.create(FileDescriptor.class);
        fd.setName(name);
        fd.setExtension(name != null && name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1) : "");
        fd.setSize(file.length());
        fd.setCreateDate(timeSource.currentTimestamp());
        return fd;
    }

    @Override
    public void deleteFile(UUID fileId) throws FileStorageException {
        File file = file(fileId);
        if (file.exists() && !file.delete())
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getAbsolutePath());
    }

    /** Stores the temporary file's content under the descriptor, then deletes the temporary file. */
    @Override
    public FileDescriptor putFileIntoStorage(UUID fileId, FileDescriptor fileDescr) throws FileStorageException {
        File file = getFile(fileId);
        if (file == null)
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, fileDescr.getName());
        try {
            fileStorageService.saveFile(fileDescr, Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getAbsolutePath(), e);
        }
        deleteFile(fileId);
        return fileDescr;
    }
}

/* Stand-in for the framework (cuba core tier), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.app.filestorage;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.sys.AppContext;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Files in a directory tree: {@code <cuba.fileStorageDir>/yyyy/MM/dd/<id>[.<ext>]}, the date being the
 * descriptor's create date ({@code cuba.fileStorageDir} defaults to {@code <cuba.dataDir>/filestorage}).
 */
@org.springframework.stereotype.Component(FileStorageAPI.NAME)
public class FileStorage implements FileStorageAPI {

    protected File getStorageRoot() {
        // The stub takes the property as one path, so there is a single root. The framework splits
        // cuba.fileStorageDir by commas into several roots and writes each saved file to every one
        // of them.
        String dir = AppContext.getProperty("cuba.fileStorageDir");
        if (dir == null) {
            String dataDir = AppContext.getProperty("cuba.dataDir");
            dir = (dataDir != null ? dataDir : System.getProperty("java.io.tmpdir")) + "/filestorage";
        }
        return new File(dir);
    }

    /** The storage directories; this storage has one. */
    protected File[] getStorageRoots() {
        return new File[]{getStorageRoot()};
    }

    /** The directory of the file under a storage root: yyyy/MM/dd of the descriptor's create date. */
    protected File getStorageDir(File root, FileDescriptor fileDescr) {
        Date date = fileDescr.getCreateDate() != null ? fileDescr.getCreateDate() : new Date(0);
        return new File(root, new SimpleDateFormat("yyyy/MM/dd").format(date));
    }

    /** The file's name: the descriptor's id with its extension. */
    public static String getFileName(FileDescriptor fileDescr) {
        String name = fileDescr.getId().toString();
        if (fileDescr.getExtension() != null && !fileDescr.getExtension().isEmpty())
            name += "." + fileDescr.getExtension();
        return name;
    }

    public File getFile(FileDescriptor fileDescr) throws FileStorageException {
        return new File(getStorageDir(getStorageRoot(), fileDescr), getFileName(fileDescr));
    }

    @Override
    public long saveStream(FileDescriptor fileDescr, InputStream inputStream) throws FileStorageException {
        File file = getFile(fileDescr);
        if (file.exists())
            throw new FileStorageException(FileStorageException.Type.FILE_ALREADY_EXISTS, file.getAbsolutePath());
        try {
            FileUtils.forceMkdir(file.getParentFile());
            try (OutputStream out = new FileOutputStream(file)) {
                return IOUtils.copyLarge(inputStream, out);
            }
        } catch (IOException e) {
            FileUtils.deleteQuietly(file);
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getAbsolutePath(), e);
        }
    }

    @Override
    public void saveFile(FileDescriptor fileDescr, byte[] data) throws FileStorageException {
        saveStream(fileDescr, new java.io.ByteArrayInputStream(data));
    }

    @Override
    public void removeFile(FileDescriptor fileDescr) throws FileStorageException {
        File file = getFile(fileDescr);
        if (file.exists() && !file.delete())
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getAbsolutePath());
    }

    @Override
    public InputStream openStream(FileDescriptor fileDescr) throws FileStorageException {
        File file = getFile(fileDescr);
        if (!file.exists())
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, file.getAbsolutePath());
        try {
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getAbsolutePath(), e);
        }
    }

    @Override
    public byte[] loadFile(FileDescriptor fileDescr) throws FileStorageException {
        try (InputStream in = openStream(fileDescr)) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, fileDescr.getName(), e);
        }
    }

    @Override
    public boolean fileExists(FileDescriptor fileDescr) {
        try {
            return getFile(fileDescr).exists();
        } catch (FileStorageException e) {
            return false;
        }
    }
}

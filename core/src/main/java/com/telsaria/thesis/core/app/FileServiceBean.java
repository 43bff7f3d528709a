/*
 * Builds ZIP archives in a server directory and returns their absolute paths, either from files
 * held in file storage or from generated report documents held in memory. Both archiving paths
 * name the archive with a random UUID, set each entry's size and CRC before writing its bytes, and
 * pass entry names through replaceForbiddenCharacters. Stream failures are rethrown as
 * FileStorageException, typed as file-not-found or I/O and carrying the archive's name.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.reports.entity.ReportOutputType;
import com.telsaria.yarg.reporting.ReportOutputDocument;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.inject.Inject;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@SuppressWarnings("unused")
@Service("taskman_FileService")
public class FileServiceBean implements FileService {

    /**
     * Charset for the entry names written into the archive; both archiving methods set it on their
     * zip stream before adding entries.
     */
    protected static final String ENCODING = "CP866";

    protected Log log = LogFactory.getLog(FileServiceBean.class);
    /**
     * Limits applied by replaceForbiddenCharacters: a cleaned name is cut to at most 230
     * characters, and its extension survives the cut only if it has 1 to 20 characters.
     */
    protected int NAME_MAX_LENGTH = 230;
    protected int EXT_MAX_LENGTH = 20;

    @Inject
    protected FileStorageAPI fileStorage;

    @Inject
    protected Configuration configuration;

    protected static final Map<ReportOutputType, String> exts;

    static {
        exts = new HashMap<ReportOutputType, String>();
        exts.put(ReportOutputType.XLS, ".xls");
        exts.put(ReportOutputType.DOC, ".doc");
        exts.put(ReportOutputType.PDF, ".pdf");
        exts.put(ReportOutputType.HTML, ".html");
    }

    /**
     * Archives built without an explicit directory go to the temp directory from GlobalConfig.
     */
    public String getDefaultDirectory() {
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        return config.getTempDir();
    }

    @Override
    public String compress(Collection<FileDescriptor> files) throws FileStorageException {
        return compress(files, getDefaultDirectory());
    }

    @Override
    public String compress(Collection<FileDescriptor> files, String path) throws FileStorageException {
        // A random UUID name keeps calls that write into the same directory from overwriting each
        // other's archives.
        String name = UUID.randomUUID().toString() + ".zip";
        if (files == null)
            throw new IllegalArgumentException("Null files");
        if (path == null)
            throw new IllegalArgumentException("Null directory path");

        // Appending the separator lets callers pass the directory with or without a trailing one.
        if (!path.endsWith(File.separator))
            path = path + File.separator;
        File file = new File(path + name);

        // Cleared once the first entry has been closed, so the finally block deletes the archive
        // only when a failure happens before any entry was completed.
        boolean doRemove = true;
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(fileOutputStream)) {
            zipOutputStream.setMethod(ZipArchiveOutputStream.DEFLATED);
            zipOutputStream.setEncoding(ENCODING);
            for (FileDescriptor fileDescriptor : files) {
                // The descriptor is opened twice: the first stream is read to its end to compute
                // the CRC that is set on the entry before it is put, and the second supplies the
                // bytes copied into the entry.
                try (InputStream isCrc = fileStorage.openStream(fileDescriptor);
                     InputStream isData = fileStorage.openStream(fileDescriptor)) {
                    ArchiveEntry singleReportEntry = newStoredEntry(fileDescriptor, isCrc);
                    zipOutputStream.putArchiveEntry((ZipArchiveEntry) singleReportEntry);
                    IOUtils.copy(isData, zipOutputStream);
                } catch (FileStorageException ex) {
                    // Rethrown with the same type but with the descriptor's name, so the error
                    // identifies the stored file that failed rather than the archive.
                    throw new FileStorageException(ex.getType(), fileDescriptor.getName(), ex);
                }
                zipOutputStream.closeArchiveEntry();
                doRemove = false;
            }
            fileOutputStream.flush();

            return file.getAbsolutePath();
        } catch (FileNotFoundException fex) {
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, file.getName(), fex);
        } catch (IOException iex) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getName(), iex);
        } finally {
            if (doRemove)
                FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Same archive layout as compress, but always written to the default directory, with each
     * entry's bytes taken from the document's in-memory content instead of file storage.
     */
    public String compressReport(Collection<ReportOutputDocument> reports) throws FileStorageException {
        String path = getDefaultDirectory();
        String name = UUID.randomUUID().toString() + ".zip";
        if (reports == null)
            throw new IllegalArgumentException("Null reports");
        if (path == null)
            throw new IllegalArgumentException("Null directory path");

        if (!path.endsWith(File.separator))
            path = path + File.separator;
        File file = new File(path + name);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                try (ZipArchiveOutputStream zipOutputStream = new ZipArchiveOutputStream(fileOutputStream)) {
                    zipOutputStream.setMethod(ZipArchiveOutputStream.DEFLATED);
                    zipOutputStream.setEncoding(ENCODING);
                    for (ReportOutputDocument reportOutputDocument : reports) {
                        ArchiveEntry singleReportEntry = newStoredEntry(reportOutputDocument);
                        zipOutputStream.putArchiveEntry((ZipArchiveEntry) singleReportEntry);
                        zipOutputStream.write(reportOutputDocument.getContent());
                        zipOutputStream.closeArchiveEntry();
                    }
                    fileOutputStream.flush();
                }
            } finally {
                // Closes the file stream even if constructing the zip stream throws.
                fileOutputStream.close();
            }

            return file.getAbsolutePath();
        } catch (FileNotFoundException fex) {
            throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, file.getName(), fex);
        } catch (IOException iex) {
            throw new FileStorageException(FileStorageException.Type.IO_EXCEPTION, file.getName(), iex);
        }
    }

    /**
     * Size and CRC come straight from the content array, so the entry header is complete before
     * any data is written.
     */
    private ArchiveEntry newStoredEntry(ReportOutputDocument report) throws IOException {
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(replaceForbiddenCharacters(report.getDocumentName()));
        zipEntry.setSize(report.getContent().length);
        zipEntry.setCompressedSize(zipEntry.getSize());
        CRC32 crc32 = new CRC32();
        crc32.update(report.getContent());
        zipEntry.setCrc(crc32.getValue());

        return zipEntry;
    }

    /**
     * Reads the stream to its end in 1 KB chunks to build the CRC, leaving it exhausted, which is
     * why compress opens a second stream for the data. The size comes from the descriptor, not
     * from the bytes read.
     */
    private ArchiveEntry newStoredEntry(FileDescriptor fileDescriptor, InputStream is) throws IOException {
        ZipArchiveEntry zipEntry = new ZipArchiveEntry(replaceForbiddenCharacters(fileDescriptor.getName()));
        zipEntry.setSize(fileDescriptor.getSize());
        zipEntry.setCompressedSize(zipEntry.getSize());
        CRC32 crc32 = new CRC32();
        int bytesRead;

        byte[] buffer = new byte[1024];
        while ((bytesRead = is.read(buffer)) != -1) {
            crc32.update(buffer, 0, bytesRead);
        }
        zipEntry.setCrc(crc32.getValue());

        return zipEntry;
    }

    @Override
    public String replaceForbiddenCharacters(String fileName) {
        if (fileName == null)
            return "";

        // Removes backslash, slash, colon, asterisk, double quote, angle brackets, pipe and square
        // brackets, and also commas because they appear inside the character class; for example
        // "a:b/c,d.txt" becomes "abcd.txt".
        String result = fileName.replaceAll("[\\\\,/,:,\\*,\",<,>,\\|,\\[,\\],]", "");

        // Names of up to 229 characters are returned as cleaned. For a 300-character name ending
        // in ".pdf", ext becomes ".pdf" (4 characters), so the first 226 characters are kept and
        // ".pdf" is appended, giving exactly 230.
        if (result.length() < NAME_MAX_LENGTH)
            return result;
        String ext = FilenameUtils.getExtension(result);
        if (!StringUtils.isEmpty(ext) && ext.length() <= EXT_MAX_LENGTH) {
            ext = "." + ext;
            return StringUtils.substring(result, 0, NAME_MAX_LENGTH - ext.length()) + ext;
        } else
            return StringUtils.substring(result, 0, NAME_MAX_LENGTH);
    }
}

/*
 * Turns stored files into PDF previews by picking a converter class from a map keyed by file
 * extension, creating a new instance of it for each request and streaming the file from file
 * storage through it. Default mappings are added after construction, and applicationStarted can
 * add, replace or remove entries from configuration properties under the thesis.preview.converter.
 * prefix. toCachedPdf puts a cache in front of conversion and uses a per-file-id lock, so
 * concurrent requests for the same file wait for one conversion instead of each running their own.
 * The converter map and the lock table are concurrent maps shared by all callers.
 */
package com.telsaria.thesis.preview;

import com.telsaria.bali.util.ReflectionHelper;
import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.preview.converters.ITextPdfConverter;
import com.telsaria.thesis.preview.converters.OpenOfficePdfConverter;
import com.telsaria.thesis.preview.converters.PdfConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("df_PreviewManager")
public class PreviewManagerImpl implements PreviewManager, AppContext.Listener {

    @Inject
    protected FileStorageAPI fileStorageAPI;

    @Inject
    protected PreviewCacheAPI fileCache;

    /**
     * Keys are matched exactly, and resolveConverter looks up the lowercased extension, so only
     * lowercase keys are ever used for conversion.
     */
    protected Map<String, Class<? extends PdfConverter>> converters = new ConcurrentHashMap<>();

    /**
     * Per-file locks keyed by the FileDescriptor id; an entry exists only while some caller is
     * inside the locked section of toCachedPdf for that id.
     */
    private final Map<Object, Lock> locks = new ConcurrentHashMap<>();

    /**
     * Guards the get-or-create step on locks, so two callers cannot each create a different lock
     * for the same id.
     */
    private final Lock readLock = new ReentrantLock();

    protected final Log log = LogFactory.getLog(getClass());

    private final String CONVERTERS_PROPERTY_PREFIX = "thesis.preview.converter.";

    public PreviewManagerImpl() {
        // Registering as an application listener lets applicationStarted read converter properties
        // once the context is up.
        AppContext.addListener(this);
    }

    @PostConstruct
    protected void initConverters() {
        // Default mappings: txt goes through iText, and the office formats go through the
        // OpenOffice converter.
        converters.put("odt", OpenOfficePdfConverter.class);
        converters.put("txt", ITextPdfConverter.class);
        converters.put("docx", OpenOfficePdfConverter.class);
        converters.put("doc", OpenOfficePdfConverter.class);
        converters.put("rtf", OpenOfficePdfConverter.class);
        converters.put("ppt", OpenOfficePdfConverter.class);
        converters.put("pptx", OpenOfficePdfConverter.class);
    }

    @Override
    public boolean support(String extension) {
        return converters.containsKey(extension);
    }

    @Override
    public Set<String> getSupportedFormats() {
        // This is the map's live key view, so later register and unregister calls show up in it.
        return converters.keySet();
    }

    @Override
    public void register(String format, Class<? extends PdfConverter> converterClass) {
        converters.put(format, converterClass);
    }

    @Override
    public void unregister(String format) {
        converters.remove(format);
    }

    @Override
    public byte[] toCachedPdf(FileDescriptor src) throws FilePreviewException {
        // With the cache off there is no locking, and every call converts again.
        if (!fileCache.isEnabled()) {
            return toPdf(src);
        }

        // The per-file lock is put in the map while readLock is held, so a second caller finds it
        // there, and taken after readLock is released, so waiting for it holds up no other file.
        readLock.lock();
        Lock accessLock = locks.get(src.getId());
        if (accessLock == null) {
            accessLock = new ReentrantLock();
        }
        locks.put(src.getId(), accessLock);
        readLock.unlock();
        accessLock.lock();

        try {
            // This check runs under the per-file lock, so a caller that waited behind a conversion
            // of the same file finds that result here instead of converting again.
            byte[] cached = tryGetFromCache(src);
            if (cached != null) {
                return cached;
            }

            byte[] convertedData = toPdf(src);
            fileCache.put(src, convertedData);
            return convertedData;
        } catch (Exception e) {
            // An interrupt anywhere in the cause chain is treated as a cancelled task and logged
            // only as a warning; other failures are logged as errors, and both are rethrown
            // unchanged.
            if (ExceptionUtils.indexOfType(e, InterruptedException.class) == -1) {
                log.error(e);
            } else {
                log.warn("Task canceled");
            }
            throw e;
        } finally {
            // The entry is removed before unlocking, so a caller arriving after this point creates
            // a fresh lock, while callers already waiting on this lock object still acquire it.
            locks.remove(src.getId());
            accessLock.unlock();
        }
    }

    @Override
    public byte[] toPdf(FileDescriptor src) throws FilePreviewException {
        return toPdf(src, false);
    }

    @Override
    public byte[] toPdfA(FileDescriptor src) throws FilePreviewException {
        return toPdf(src, true);
    }

    /**
     * Returns null when no converter matches the extension; otherwise returns the whole PDF as a
     * byte array held in memory.
     */
    protected byte[] toPdf(FileDescriptor src, boolean pdfA) throws FilePreviewException {
        PdfConverter pdfConverter = resolveConverter(src);
        if (pdfConverter == null) {
            return null;
        }

        StopWatch sw = new StopWatch();

        InputStream is = null;
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            is = fileStorageAPI.openStream(src);

            // The stopwatch times only the conversion, not the opening of the storage stream.
            sw.start();
            pdfConverter.convert(is, os, pdfA);
            os.flush();
            sw.stop();

            // sw.toString() prints the time from start to stop.
            log.info("File: " + src.getId() + " Processing time: " + sw.toString());
        } catch (IOException e) {
            throw new FilePreviewException(e);
        } catch (FileStorageException e) {
            throw new FilePreviewException(e);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read after
            // the finally block.
            IOUtils.closeQuietly(os);
            IOUtils.closeQuietly(is);
        }

        return os.toByteArray();
    }

    protected byte[] tryGetFromCache(FileDescriptor src) throws FilePreviewException {
        return fileCache.get(src);
    }

    private PdfConverter resolveConverter(FileDescriptor src) {
        // Files without an extension get no converter, and toPdf then returns null.
        if (src.getExtension() == null) {
            return null;
        }

        Class<? extends PdfConverter> converterClass = converters.get(src.getExtension().toLowerCase());
        if (converterClass == null) {
            return null;
        }

        // A no-arg constructor is tried first, which ITextPdfConverter has; if none exists, a
        // constructor taking the FileDescriptor is tried, which is the form OpenOfficePdfConverter
        // needs. If neither exists, the first exception is wrapped in a RuntimeException.
        try {
            return ReflectionHelper.newInstance(converterClass);
        } catch (NoSuchMethodException e) {
            try {
                return ReflectionHelper.newInstance(converterClass, src);
            } catch (NoSuchMethodException e1) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void applicationStarted() {
        for (String propertyName : AppContext.getPropertyNames()) {
            if (propertyName.startsWith(CONVERTERS_PROPERTY_PREFIX)) {
                // For example, a property thesis.preview.converter.xls holding a class name
                // registers that class for xls, while a blank value unregisters xls.
                String format = propertyName.substring(CONVERTERS_PROPERTY_PREFIX.length());

                String className = AppContext.getProperty(propertyName);
                if (StringUtils.isBlank(className)) {
                    unregister(format);
                } else {
                    Class converterClass = ReflectionHelper.getClass(className);
                    // The class must implement PdfConverter; otherwise applicationStarted throws a
                    // RuntimeException that names both classes.
                    if (!PdfConverter.class.isAssignableFrom(converterClass)) {
                        throw new RuntimeException("Class '" + converterClass.getName()
                                + "' must be implementation of '" + PdfConverter.class.getName() + "'");
                    }

                    register(format, converterClass);
                }
            }
        }
    }

    @Override
    public void applicationStopped() {
    }
}

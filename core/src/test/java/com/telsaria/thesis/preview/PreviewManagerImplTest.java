/*
 * Checks two behaviours of PreviewManagerImpl, both with the manager's fields set directly rather
 * than injected. The first test overrides toPdf so that converting one particular descriptor
 * blocks on a latch, and it stubs the cache with a proxy. It then drives three toCachedPdf calls
 * on a pool of three threads. The second test stubs file storage with a proxy that throws on every
 * call and expects toPdf to fail with FilePreviewException.
 */
package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.thesis.core.app.preview.FilePreviewException;
import com.telsaria.thesis.preview.converters.PdfConverter;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class PreviewManagerImplTest {

    /** While one file is converted and a second request waits for it, a request for another file is answered. */
    @Test
    void anotherFileIsConvertedWhileARequestWaitsForAFileInConversion() throws Exception {
        FileDescriptor slow = new FileDescriptor();
        CountDownLatch converting = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        PreviewManagerImpl manager = new PreviewManagerImpl() {
            @Override
            public byte[] toPdf(FileDescriptor src) {
                // Identity comparison singles out the slow descriptor, and every other descriptor
                // returns its byte at once.
                if (src == slow) {
                    // Signals the test that conversion of the slow file has started, then holds
                    // until the test counts down release.
                    converting.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
                return new byte[]{1};
            }
        };
        manager.fileCache = (PreviewCacheAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{PreviewCacheAPI.class}, (proxy, method, args) -> "isEnabled".equals(method.getName()) ? true : null);

        ExecutorService executor = Executors.newFixedThreadPool(3);
        try {
            executor.submit(() -> manager.toCachedPdf(slow));
            // Waiting here makes sure the slow conversion is in progress before the second request
            // for the same file is sent.
            converting.await();
            executor.submit(() -> manager.toCachedPdf(slow));
            // The pause gives the second request for the slow file time to start before the
            // request for another file is sent.
            Thread.sleep(500);
            Future<byte[]> other = executor.submit(() -> manager.toCachedPdf(new FileDescriptor()));
            // A new descriptor must get its bytes within five seconds while the slow file is still
            // held; a timeout throws and fails the test.
            assertArrayEquals(new byte[]{1}, other.get(5, TimeUnit.SECONDS));
        } finally {
            // Counting down in finally lets both tasks on the slow file finish, so the pool's
            // threads can end after shutdown.
            release.countDown();
            executor.shutdown();
        }
    }

    /** A file the storage cannot open fails the preview with the preview's own exception. */
    @Test
    void aFileTheStorageCannotOpenFailsAsAPreviewError() {
        PreviewManagerImpl manager = new PreviewManagerImpl();
        // Registering txt to a converter that writes nothing makes the extension known, so the
        // storage stub is where the call fails.
        manager.register("txt", EmptyConverter.class);
        manager.fileStorageAPI = (FileStorageAPI) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FileStorageAPI.class}, (proxy, method, args) -> {
                    // Every storage call, whatever its method, throws a file-not-found storage
                    // exception.
                    throw new FileStorageException(FileStorageException.Type.FILE_NOT_FOUND, "memo.txt");
                });
        FileDescriptor file = new FileDescriptor();
        file.setExtension("txt");

        assertThrows(FilePreviewException.class, () -> manager.toPdf(file));
    }

    /**
     * Converter that leaves the output stream untouched.
     */
    public static class EmptyConverter implements PdfConverter {
        @Override
        public void convert(InputStream is, OutputStream os, boolean pdfA) {
        }
    }
}

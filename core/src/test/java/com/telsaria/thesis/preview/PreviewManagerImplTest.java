package com.telsaria.thesis.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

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
                if (src == slow) {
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
            converting.await();
            executor.submit(() -> manager.toCachedPdf(slow));
            Thread.sleep(500);
            Future<byte[]> other = executor.submit(() -> manager.toCachedPdf(new FileDescriptor()));
            assertArrayEquals(new byte[]{1}, other.get(5, TimeUnit.SECONDS));
        } finally {
            release.countDown();
            executor.shutdown();
        }
    }
}

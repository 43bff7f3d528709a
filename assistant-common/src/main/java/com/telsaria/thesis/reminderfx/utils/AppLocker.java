package com.telsaria.thesis.reminderfx.utils;

import com.telsaria.thesis.reminder.ws.common.LogWriter;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class AppLocker {

    // kept while the app runs: on Java 9+ an unreachable channel is closed by GC, which drops the lock
    private static FileLock lock;

    /**
     * Returns true when tryLock yields null, meaning another process holds a lock on the file in
     * the log directory. If this JVM already holds it, tryLock throws
     * OverlappingFileLockException.
     */
    public static boolean isAlreadyRunning() throws IOException {
        RandomAccessFile randomFile = new RandomAccessFile(LogWriter.getFilePath() + "tezisLock.lock", "rw");
        FileChannel channel = randomFile.getChannel();
        try {
            lock = channel.tryLock();
        } catch (IOException | RuntimeException e) {
            randomFile.close();
            throw e;
        }
        if (lock == null) {
            randomFile.close();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Releases the held lock and closes its channel, then opens the same lock file path and
     * closes the channel it just opened.
     */
    public static void unlockApp() throws IOException {
        if (lock != null) {
            lock.release();
            lock.channel().close();
            lock = null;
        }
        RandomAccessFile randomFile = new RandomAccessFile(LogWriter.getFilePath() + "tezisLock.lock", "rw");
        FileChannel channel = randomFile.getChannel();
        channel.close();
    }
}

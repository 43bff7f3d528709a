/*
 * Takes the single-instance lock in this JVM, then starts a second JVM with the same java,
 * user.home and class path running SecondInstance, and expects exit code 3, meaning the child
 * found the lock held.
 */
package com.telsaria.thesis.reminderfx.utils;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class AppLockerTest {

    /**
     * A second assistant started by the same user: exits with 3 when it finds the lock taken.
     */
    public static class SecondInstance {
        public static void main(String[] args) throws Exception {
            System.exit(AppLocker.isAlreadyRunning() ? 3 : 0);
        }
    }

    @Test
    void aSecondInstanceFindsTheLockTaken() throws Exception {
        assertFalse(AppLocker.isAlreadyRunning());
        System.gc();

        // Passing user.home keeps the child's home-relative paths the same as this JVM's.
        Process second = new ProcessBuilder(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Duser.home=" + System.getProperty("user.home"),
                "-cp", System.getProperty("java.class.path"),
                SecondInstance.class.getName()))
                .inheritIO().start();
        assertEquals(3, second.waitFor());
    }
}

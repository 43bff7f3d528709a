/*
 * Copies an input stream into a file through a 64 KB buffer, and turns any I/O failure into a
 * DownloadException, which callers need not declare.
 */
package com.telsaria.thesis.assistant.utils;

import com.telsaria.thesis.assistant.exceptions.DownloadException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOHelper {

    public static void writeFileFromStream(InputStream is, File file) {
        try (InputStream input = is;
             FileOutputStream fileOutputStream = new FileOutputStream(file)) {
            BufferedOutputStream writer = new BufferedOutputStream(fileOutputStream);
            byte[] buffer = new byte[65536];

            int n;
            // read returns -1 only at end of stream, and n may be smaller than the buffer, so only
            // the first n bytes are written each time.
            while ((n = is.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }

            writer.close();
            is.close();
            fileOutputStream.close();
        } catch (IOException e) {
            throw new DownloadException(e);
        }
    }
}

/*
 * Helpers for serving preview content: wrapping an input stream as a Vaadin StreamResource with a
 * unique name and download headers, and reading a file's extension.
 */
package com.telsaria.thesis.web.app.preview;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.vaadin.server.DownloadStream;
import com.vaadin.server.Resource;
import com.vaadin.server.StreamResource;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class PreviewUtils {

    protected static Log log = LogFactory.getLog(PreviewUtils.class);

    public static Resource getResource(String fileName, InputStream src) {
        @SuppressWarnings("Convert2Lambda")
        StreamResource.StreamSource source = (StreamResource.StreamSource & Serializable) () -> {
            try {
                src.reset();//если stream не поддерживает reset или mark, то должен бросить IOException
            } catch (IOException e) {
                log.debug("Ignored IOException on stream reset", e);
            }
            return src;
        };

        return new StreamResource(source, getUniqueResourceName(fileName)) {
            @Override
            public DownloadStream getStream() {
                DownloadStream downloadStream = super.getStream();
                if (downloadStream != null) {
                    // Vaadin treats a negative cache time as no caching, so each request fetches
                    // the content again.
                    downloadStream.setCacheTime(-1);
                    downloadStream.setParameter("Content-Disposition", getContentDisposition());
                }
                return downloadStream;
            }

            private String getContentDisposition() {
                try {
                    // URLEncoder turns spaces into +, so these are replaced with %20, e.g. "my
                    // file.html" gives "my%20file.html". The same encoded name fills both filename
                    // and filename*. The raw name is sent only if UTF-8 is reported as
                    // unsupported.
                    String encodedFilename = URLEncoder.encode(fileName, "UTF-8")
                            .replace("+", "%20");
                    return String.format("filename=\"%s\"; filename*=utf-8''%s", encodedFilename, encodedFilename);
                } catch (UnsupportedEncodingException e) {
                    return fileName;
                }
            }
        };
    }

    public static String getUniqueResourceName(String fileName) {
        // A random UUID folder keeps two previews of the same file name apart, e.g.
        // view-<uuid>/report.html.
        return "view-" + UUID.randomUUID() + "/" + fileName;
    }

    public static String getFileExt(FileDescriptor fDesc) {
        // Lower-casing makes extension matching case-insensitive; a null extension gives null.
        return StringUtils.lowerCase(fDesc.getExtension());
    }

}

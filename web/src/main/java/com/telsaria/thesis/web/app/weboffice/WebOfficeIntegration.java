/*
 * Builds viewer URLs that open stored files on an external office server, chosen by file
 * extension. On injection it loads WebOfficeConfig and registers four default file types, each
 * pairing a server path with a set of extensions. Lookups scan the registered types in
 * registration order and take the first one that supports the extension. A URL is formed from the
 * server base plus the type path, with the encoded portal file address as WOPISrc and the current
 * user session id as access_token. isSupported additionally requires the enable setting to be on.
 */
package com.telsaria.thesis.web.app.weboffice;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import javax.inject.Inject;

import org.springframework.stereotype.Component;

@Component(WebOfficeIntegration.NAME)
public class WebOfficeIntegration {

    public static final String NAME = "ts_WebOfficeIntegration";

    protected WebOfficeConfig config;

    @Inject
    protected UserSessionSource userSessionSource;

    protected Collection<OfficeFileType> officeFileTypes;

    /**
     * Spring calls this injected method once while wiring the bean, so the config and default
     * types are ready before any lookup.
     */
    @Inject
    public void initialize(Configuration configuration) {
        config = configuration.getConfig(WebOfficeConfig.class);
        registerDefaultOfficeFileTypes();
    }

    protected void registerDefaultOfficeFileTypes() {
        OfficeFileType officeFileType = new OfficeFileType("excel");
        officeFileType.setPath("x/_layouts/xlviewerinternal.aspx");
        officeFileType.addSupportedExtensions("ods", "xls", "xlsb", "xlsm", "xlsx");
        registerOfficeFileType(officeFileType);

        officeFileType = new OfficeFileType("onenote");
        officeFileType.setPath("o/onenoteframe.aspx");
        officeFileType.addSupportedExtensions("one", "onetoc2");
        registerOfficeFileType(officeFileType);

        officeFileType = new OfficeFileType("powerpoint");
        officeFileType.setPath("p/PowerPointFrame.aspx");
        officeFileType.addSupportedExtensions("odp", "pot", "potm", "potx", "pps", "ppsm", "ppsx", "ppt", "pptm", "pptx");
        registerOfficeFileType(officeFileType);

        officeFileType = new OfficeFileType("word");
        officeFileType.setPath("wv/wordviewerframe.aspx");
        officeFileType.addSupportedExtensions("doc", "docm", "docx", "dot", "dotm", "dotx", "odt");
        registerOfficeFileType(officeFileType);
    }

    public boolean isEnabled() {
        return config.getOfficeServerEnable();
    }

    /**
     * Returns false while the server is disabled, even for a known extension; get and getUrl do
     * not check this switch.
     */
    public boolean isSupported(String extension) {
        return isEnabled() && (get(extension) != null);
    }

    public OfficeFileType get(String extension) {
        return resolveOfficeFileType(extension);
    }

    /**
     * Creates the list on first use and appends without checking for duplicates. A later type that
     * claims an extension already registered is never chosen for it, because lookup returns the
     * first match.
     */
    public void registerOfficeFileType(OfficeFileType officeFileType) {
        if (officeFileTypes == null) {
            officeFileTypes = new ArrayList<>();
        }
        officeFileTypes.add(officeFileType);
    }

    /**
     * Returns null when no registered type supports the file's extension.
     */
    public URL getUrl(FileDescriptor file) throws UnsupportedEncodingException, MalformedURLException {
        OfficeFileType officeFileType = resolveOfficeFileType(file.getExtension());
        if (officeFileType != null) {
            return getUrl(file, officeFileType);
        }
        return null;
    }

    /**
     * Only the WOPISrc value is URL-encoded. For example, for a word file the result is the server
     * base followed by "wv/wordviewerframe.aspx?WOPISrc=", then the encoded portal prefix plus
     * file id, then "&access_token=" and the session UUID.
     */
    public URL getUrl(FileDescriptor file, OfficeFileType officeFileType) throws UnsupportedEncodingException, MalformedURLException {
        UUID sessionId = userSessionSource.getUserSession().getId();
        String url = URLEncoder.encode(config.getLocalPortalUrl() + file.getId(), "UTF-8");
        String officeUrl = config.getOfficeServerUrl() + officeFileType.getPath();
        return new URL(officeUrl + "?WOPISrc=" + url + "&access_token=" + sessionId);
    }

    /**
     * Returns null when nothing is registered or no type matches; otherwise returns the earliest
     * registered match.
     */
    protected OfficeFileType resolveOfficeFileType(String extension) {
        if (officeFileTypes == null) {
            return null;
        }
        for (OfficeFileType officeFileType : officeFileTypes) {
            if (officeFileType.supported(extension)) {
                return officeFileType;
            }
        }
        return null;
    }

}

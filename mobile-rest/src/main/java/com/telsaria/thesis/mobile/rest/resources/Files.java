/*
 * Returns a stored file as a download, looked up by its descriptor id. The descriptor is loaded
 * first to learn the name and extension, then the bytes are read from file storage. A missing
 * descriptor and a storage failure both yield 404. The response carries Content-Disposition with
 * the stored name and a Content-Type derived from the extension.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.LoadContext;

import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(Files.NAME)
@RequestMapping(value = "/files", produces = "application/json;charset=UTF-8")
public class Files {
    public static final String NAME = "thesis_FilesRestController";

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected DataService dataService;

    @RequestMapping(value = "/{fileId}", method = RequestMethod.GET, produces = "application/octet-stream")
    public ResponseEntity loadFileById(@PathVariable String fileId) throws FileStorageException {
        LoadContext<FileDescriptor> loadContext = new LoadContext(FileDescriptor.class);
        loadContext.setId(UUID.fromString(fileId));
        FileDescriptor fileDescriptor = dataService.load(loadContext);
        if (fileDescriptor == null) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }

        try {
            byte[] bytes = fileStorageService.loadFile(fileDescriptor);
            HttpHeaders httpHeaders = new HttpHeaders();
            // The stored name is inserted between the quotes exactly as it is.
            httpHeaders.set("Content-Disposition", String.format("attachment; filename=\"%s\"", fileDescriptor.getName()));
            httpHeaders.set("Content-Type", getContentType(fileDescriptor));

            return new ResponseEntity(bytes, httpHeaders, HttpStatus.OK);
        } catch (FileStorageException e) {
            return new ResponseEntity(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Maps an extension to a MIME type: "PDF" is lowercased and prefixed to ".pdf" before the
     * lookup, while a null or empty extension falls back to application/octet-stream.
     */
    protected String getContentType(FileDescriptor fd) {
        if (StringUtils.isEmpty(fd.getExtension())) {
            return "application/octet-stream";
        }

        return FileTypesHelper.getMIMEType("." + fd.getExtension().toLowerCase());
    }
}

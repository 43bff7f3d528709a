/*
 * Spring service that hands a file, an attachment id, a card id and a file extension to the
 * injected file property component. The descriptor overload first resolves the stored file through
 * the storage bean, while the File overload passes its arguments through unchanged.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.app.FileStorageAPI;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Service;

@Service("thesis_FileStorageService")
public class ThesisFileStorageServiceBean implements ThesisFileStorageService {

    protected Log log = LogFactory.getLog(ThesisFileStorageServiceBean.class);

    @Inject
    protected FileStorageAPI fileStorage;

    @Inject
    protected ThesisFilePropertyAPI filePropertyAPI;

    @Override
    public void addPropertyToFile(FileDescriptor fd, String attachId, String cardId) {
        try {
            // The cast only works when the injected FileStorageAPI bean is a ThesisFileStorage;
            // any other implementation fails here with a ClassCastException.
            filePropertyAPI.addPropertyToFile(((ThesisFileStorage) fileStorage).getFile(fd), attachId, cardId, fd.getExtension());
        } catch (FileStorageException e) {
            // A storage failure is logged with its stack trace and passed on to the caller,
            // since the property is not written.
            log.error(e.getMessage(), e);
            // The checked exception is wrapped because the interface method does not declare it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addPropertyToFile(File doc, String attachId, String cardId, String extension) {
        filePropertyAPI.addPropertyToFile(doc, attachId, cardId, extension);
    }
}

/*
 * Replaces or clears an employee's photo for the mobile REST API. Both public methods reload the
 * employee by id with the edit view and stop with a warning if none is loaded. An upload saves the
 * bytes under a new FileDescriptor and has PhotoTools derive an avatar and a mobile avatar from
 * it. It commits all three, removes the old files and their descriptors, and stores the employee
 * with the new references through storeWithoutSecConstraints. Removal clears the references the
 * same way. Storage errors while deleting old files are only logged, while any failure during
 * upload ends in FileUploadingException with status 500.
 */
package com.telsaria.thesis.mobile.rest.app;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.app.PersistenceToolsService;
import com.telsaria.thesis.core.app.PhotoTools;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.mobile.rest.resources.exception.FileUploadingException;

import java.util.Collections;
import java.util.Set;
import java.util.UUID;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;

@ManagedBean(MobileRestAPIEmployeePhotoManager.NAME)
public class MobileRestAPIEmployeePhotoManager {

    public static final String NAME = "thesis_mobileRestAPIEmployeePhotoManager";
    
    @Inject
    protected Metadata metadata;

    @Inject
    protected DataService dataService;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected PhotoTools photoTools;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected PersistenceToolsService persistenceToolsService;

    protected Log log = LogFactory.getLog(MobileRestAPIEmployeePhotoManager.class);

    public FileDescriptor uploadEmployeePhoto(Employee employee, byte[] data, String fileName) throws FileUploadingException {
        // Reloading makes sure the photo references removed later are the current ones, not
        // whatever the caller's instance held.
        employee = loadEmployee(employee.getId());
        if (employee == null) {
            log.warn("Could not upload photo - employee not found");
            return null;
        }

        // The extension is the text after the last dot of fileName, so a name without a dot gives
        // an empty extension.
        FileDescriptor photo = createPhoto(fileName, data.length);
        try {
            fileStorageService.saveFile(photo, data);

            FileDescriptor avatar = photoTools.createAvatar(photo);
            FileDescriptor mobileAvatar = photoTools.createMobileAvatar(photo);
            // The photo and both derived avatars are committed together in one CommitContext.
            dataService.commit(new CommitContext(Sets.newHashSet(photo, avatar, mobileAvatar)));

            // Old files are removed only after the new ones are saved and committed, so a failure
            // before this point leaves the existing photo in place.
            removePhotos(employee);

            employee.setPhoto(photo);
            employee.setAvatar(avatar);
            employee.setMobileAvatar(mobileAvatar);

            persistenceToolsService.storeWithoutSecConstraints(employee);

            // The mobile avatar, not the full photo, is what the client gets back.
            return mobileAvatar;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            // fileUploadFailed throws, so the return null below is reached only on the
            // employee-not-found path above.
            fileUploadFailed();
        }
        return null;
    }

    public void removeEmployeePhoto(Employee employee) {
        employee = loadEmployee(employee.getId());
        if (employee == null) {
            log.warn("Could not remove photo - employee not found");
            return;
        }

        removePhotos(employee);

        employee.setPhoto(null);
        employee.setAvatar(null);
        employee.setMobileAvatar(null);

        persistenceToolsService.storeWithoutSecConstraints(employee);
    }

    protected FileDescriptor createPhoto(String fileName, long fileSize) {
        FileDescriptor photo = metadata.create(FileDescriptor.class);
        photo.setName(fileName);
        photo.setCreateDate(timeSource.currentTimestamp());
        photo.setExtension(StringUtils.substringAfterLast(fileName, "."));
        photo.setSize(fileSize);
        return photo;
    }

    protected void fileUploadFailed() {
        throw new FileUploadingException("Error while loading file into storage", HttpStatus.INTERNAL_SERVER_ERROR);
    }

    /**
     * Deletes each existing file from storage, then deletes all collected descriptors in one
     * commit that adds nothing. The commit runs even when none are set or when a storage delete
     * failed.
     */
    protected void removePhotos(Employee employee) {
        Set<FileDescriptor> toRemove = Sets.newHashSet();

        FileDescriptor photo = employee.getPhoto();
        if (photo != null) {
            removeFile(photo);
            toRemove.add(photo);
        }

        FileDescriptor avatar = employee.getAvatar();
        if (avatar != null) {
            removeFile(avatar);
            toRemove.add(avatar);
        }

        FileDescriptor mobileAvatar = employee.getMobileAvatar();
        if (mobileAvatar != null) {
            removeFile(mobileAvatar);
            toRemove.add(mobileAvatar);
        }

        dataService.commit(new CommitContext(Collections.emptySet(), toRemove));
    }

    /**
     * Storage errors are logged and swallowed so one failing file does not stop the other files or
     * the descriptor deletion.
     */
    protected void removeFile(FileDescriptor fileDescriptor) {
        try {
            fileStorageService.removeFile(fileDescriptor);
        } catch (Exception e) {
            log.warn(String.format("FileDescriptor %s with name %s - remove error", fileDescriptor.getId(), fileDescriptor.getName()), e);
        }
    }

    /**
     * Callers treat a null result as a missing employee.
     */
    protected Employee loadEmployee(UUID id) {
        LoadContext<Employee> loadContext = new LoadContext<>(Employee.class);
        loadContext.setId(id);
        loadContext.setView("edit");
        return dataService.load(loadContext);
    }
}

/*
 * Serves the calling user's own data under /current-user: a profile payload from the references
 * service, upload and removal of the photo of the employee linked to that user, and ending the
 * session. Both photo endpoints first resolve the session's current-or-substituted user to an
 * Employee through loadEmployee. They answer 404 when no employee matches, and otherwise hand the
 * entity to the photo manager.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.CurrentUserPayload;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.mobile.rest.app.MobileRestAPIEmployeePhotoManager;
import com.telsaria.thesis.mobile.rest.resources.exception.FileUploadingException;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(CurrentUser.NAME)
@RequestMapping(value = "/current-user", produces = "application/json;charset=UTF-8")
public class CurrentUser {
    public static final String NAME = "thesis_CurrentUserRestController";

    @Inject
    protected MobileClientReferencesService mobileClientReferencesService;

    @Inject
    protected UserSessionSource userSessionSource;

    @Inject
    protected AuthenticationService loginService;

    @Inject
    protected DataService dataService;

    @Inject
    protected MobileRestAPIEmployeePhotoManager employeePhotoManager;

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity loadUser() {
        CurrentUserPayload result = mobileClientReferencesService.getCurrentUserPayload();
        return new ResponseEntity(result, HttpStatus.OK);
    }

    @RequestMapping(value = "/photo", method = RequestMethod.POST)
    public ResponseEntity uploadEmployeePhoto(@RequestBody byte[] fileData, @RequestHeader HttpHeaders httpHeaders) {
        // Spring's HttpHeaders reports -1 when no Content-Length header was sent, so such a
        // request gets 411 before the body is inspected.
        if (httpHeaders.getContentLength() == -1) return new ResponseEntity(HttpStatus.LENGTH_REQUIRED);

        // Rejects a body whose byte count differs from the declared length: Content-Length 2048
        // with a 2048-byte body passes, while a 2047-byte body gets 400.
        if (httpHeaders.getContentLength() != fileData.length)
            return new ResponseEntity("File size does not match to Content-Length", HttpStatus.BAD_REQUEST);

        // The file name travels in a custom "fileName" header; null, empty or whitespace-only
        // values are refused with 400.
        String fileName = httpHeaders.getFirst("fileName");
        if (StringUtils.isBlank(fileName))
            return new ResponseEntity("File name header not found", HttpStatus.BAD_REQUEST);

        // The substituted user is used when one is active, so the photo is attached to that user's
        // employee.
        Employee employee = loadEmployee(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        if (employee == null) return new ResponseEntity(HttpStatus.NOT_FOUND);

        try {
            FileDescriptor mobileAvatar = employeePhotoManager.uploadEmployeePhoto(employee, fileData, fileName);
            // On success the body is the new file descriptor's id with 201; an upload failure
            // keeps the message and HTTP status carried by the exception.
            return new ResponseEntity(mobileAvatar.getId(), HttpStatus.CREATED);
        } catch (FileUploadingException ex) {
            return new ResponseEntity(ex.getMessage(), ex.getHttpStatus());
        }
    }

    @RequestMapping(value = "/photo", method = RequestMethod.DELETE)
    public ResponseEntity removeEmployeePhoto() {
        Employee employee = loadEmployee(userSessionSource.getUserSession().getCurrentOrSubstitutedUser());

        if (employee == null) return new ResponseEntity(HttpStatus.NOT_FOUND);

        employeePhotoManager.removeEmployeePhoto(employee);

        return new ResponseEntity(HttpStatus.OK);
    }

    @RequestMapping(value = "/user-session", method = RequestMethod.DELETE)
    public ResponseEntity removeUserSession() {
        try {
            // The finally block clears the thread's security context even when logout throws; any
            // exception from logout still propagates afterwards.
            loginService.logout();
        } finally {
            AppContext.setSecurityContext(null);
        }

        return new ResponseEntity(HttpStatus.NO_CONTENT);
    }

    /**
     * Finds the Employee whose user reference has the given user's id; callers treat a null result
     * as no employee and answer 404.
     */
    protected Employee loadEmployee(User user) {
        LoadContext<Employee> ctx = new LoadContext(Employee.class);
        ctx.setQueryString("select e from df$Employee e where e.user.id =:id")
                .setParameter("id", user.getId());

        return dataService.load(ctx);
    }
}

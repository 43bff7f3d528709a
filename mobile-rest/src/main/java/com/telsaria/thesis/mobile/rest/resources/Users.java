/*
 * Gives the mobile client the user list and, through a deprecated endpoint, a user's avatar image.
 * The list endpoint parses an optional last_change_date with the configured pattern. It then asks
 * the references service for one page of users with roles plus a total count, which is sent in a
 * header. The avatar endpoint loads the Employee linked to a user id through DataService. It then
 * returns that employee's mobile avatar bytes from file storage, with a content type taken from
 * the file extension, or answers 404.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.FileTypesHelper;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientReferencesService;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.mobile.rest.resources.tools.HttpHeadersBuilder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller(Users.NAME)
@RequestMapping(value = "/users", produces = "application/json;charset=UTF-8")
public class Users {
    public static final String NAME = "thesis_UsersRestController";

    @Inject
    protected MobileClientReferencesService mobileClientReferencesService;
    @Inject
    protected DataService dataService;
    @Inject
    protected FileStorageService fileStorageService;
    @Inject
    protected MobileRestAPIConfig config;

    /**
     * offset and max_results may be null and are passed on unchanged. A null date means no
     * change-date filter is given to the service.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<List<TsUser>> loadUsers(@RequestParam(value = "offset", required = false) Integer offset,
                                                  @RequestParam(value = "max_results", required = false) Integer maxResults,
                                                  @RequestParam(value = "last_change_date", required = false) String lastChangeDateString) {
        String dateFormatString = config.getDateFormat();
        // Built per request, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatString);

        try {
            Date lastChangeDate = StringUtils.isNotEmpty(lastChangeDateString) ? dateFormat.parse(lastChangeDateString) : null;
            Pair<List<TsUser>, Long> users = mobileClientReferencesService.getAllUsersWithRoles(lastChangeDate, offset, maxResults);
            return new ResponseEntity<>(users.getFirst(), HttpHeadersBuilder.createTotalResults(String.valueOf(users.getSecond())), HttpStatus.OK);
        } catch (ParseException e) {
            // The message names the expected pattern so the client can correct its date string.
            throw new IllegalArgumentException("Can not parse date from 'last_change_date' param. Correct format is " + dateFormatString);
        }
    }

    /**
     * GET /users/{userId}/avatar returns raw bytes, and a malformed id throws from
     * UUID.fromString. Three cases give 404 with no body: an unknown user, an employee without a
     * mobile avatar, and an avatar whose file is absent from storage.
     */
    @Deprecated
    @RequestMapping(value = "/{userId}/avatar", method = RequestMethod.GET, produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public ResponseEntity loadAvatarByUserId(@PathVariable String userId) throws FileStorageException {
        UUID uuid = UUID.fromString(userId);

        LoadContext<Employee> ctx = new LoadContext<>(Employee.class);
        // Selects the employee whose linked user has the given id.
        ctx.setQueryString("select e from df$Employee e where e.user.id = :id").setParameter("id", uuid);
        // The named view sets which employee attributes this load fetches.
        ctx.setView("withMobileAvatar");

        Employee employee = dataService.load(ctx);

        if (employee == null) {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
        FileDescriptor fileDescriptor = employee.getMobileAvatar();
        if (fileDescriptor != null && fileStorageService.fileExists(fileDescriptor)) {
            byte[] bytes = fileStorageService.loadFile(fileDescriptor);
            HttpHeaders httpHeaders = new HttpHeaders();
            // The disposition type is "avatar" and the stored file name is quoted, for example
            // avatar; filename="photo.png".
            httpHeaders.set("Content-Disposition", String.format("avatar; filename=\"%s\"", fileDescriptor.getName()));
            httpHeaders.set("Content-Type", getContentType(fileDescriptor));

            return new ResponseEntity<>(bytes, httpHeaders, HttpStatus.OK);
        } else {
            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        }
    }

    /**
     * Maps the descriptor's extension to a MIME type. A null or empty extension gives
     * application/octet-stream. Otherwise the extension is lowercased and dotted, so "PNG" becomes
     * ".png", and looked up in FileTypesHelper.
     */
    protected String getContentType(FileDescriptor fd) {
        if (StringUtils.isEmpty(fd.getExtension())){
            return MediaType.APPLICATION_OCTET_STREAM_VALUE;
        } else {
            return FileTypesHelper.getMIMEType("." + fd.getExtension().toLowerCase());
        }
    }
}

/*
 * Manages the mobile devices tied to users. Saving validates the device payload, then creates or
 * updates the record for the session's current-or-substituted user. Unlinking requires a Spring
 * Security authentication and swaps the thread's security context for a newly logged-in "system"
 * session. The device is validated and unlinked under that session, which is then logged out, and
 * the context is cleared.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.TrustedClientCredentials;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.LoginException;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.mobile.rest.MobileDevicesService;
import com.telsaria.thesis.core.app.mobile.rest.dto.MobileDevicePayload;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;

import java.security.Principal;
import java.util.Locale;

import javax.inject.Inject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(MobileDevices.NAME)
@RequestMapping(value = "/devices", produces = "application/json;charset=UTF-8")
public class MobileDevices {
    public static final String NAME = "thesis_MobileDevicesRestController";

    @Inject
    protected MobileDevicesService mobileDevicesService;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected AuthenticationService loginService;

    protected Log log = LogFactory.getLog(MobileDevices.class);

    @RequestMapping(method = RequestMethod.POST)
    public ResponseEntity saveMobileDevice(@RequestBody MobileDevicePayload device) {
        // The payload is written through its toString at debug level.
        log.debug("POST /devices - save mobile device " + device);
        // Validation runs before the user is read and before the create-or-update call.
        mobileDevicesService.validateDevice(device);
        User user = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        mobileDevicesService.createOrUpdateMobileDevice(device, user);
        return new ResponseEntity(HttpStatus.OK);
    }

    @RequestMapping(value = "/unlink", method = RequestMethod.POST)
    public ResponseEntity unlinkMobileDevice(@RequestBody MobileDevicePayload device, Principal principal, Locale locale) {
        // Spring MVC supplies the Principal from the request; anything that is not an
        // Authentication, including null, stops the request with
        // InsufficientAuthenticationException.
        if (!(principal instanceof Authentication))
            throw new InsufficientAuthenticationException("There is no client authentication. Try adding an appropriate authentication filter.");
        log.debug("POST /devices/unlink - unlink mobile device from user " + device);
        // Kept so the finally block can tell whether the system login replaced the context.
        SecurityContext callerContext = AppContext.getSecurityContext();
        try {
            // unlinking runs in a temporary session of the trusted "system" user
            Configuration configuration = AppBeans.get(Configuration.class);
            MobileRestAPIConfig mobileApiConfig = configuration.getConfig(MobileRestAPIConfig.class);
            // The trusted-client password is read from MobileRestAPIConfig, obtained here through
            // AppBeans, and paired with the request locale.
            TrustedClientCredentials credentials = new TrustedClientCredentials("system", mobileApiConfig.getTrustedClientPassword(), locale);
            UserSession userSession = loginService.login(credentials).getSession();
            // From here on, validation and unlinking run under the system session rather than the
            // caller's.
            AppContext.setSecurityContext(new SecurityContext(userSession));
            mobileDevicesService.validateDevice(device);
            mobileDevicesService.unlinkMobileDeviceFromUser(device);
        } catch (LoginException e) {
            log.error("system login error", e);
            return new ResponseEntity(HttpStatus.INTERNAL_SERVER_ERROR);
        } finally {
            try {
                // The context differs from the remembered one only after a successful login
                // installed the system session; when login throws, the context is unchanged and
                // logout is skipped.
                if (AppContext.getSecurityContext() != callerContext)
                    loginService.logout();
            } finally {
                // The context is set to null in every case, including when logout throws.
                AppContext.setSecurityContext(null);
            }
        }

        return new ResponseEntity(HttpStatus.OK);
    }
}

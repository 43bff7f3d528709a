/*
 * Decides whether a login may use the mobile client and answers with one of three status codes.
 * checkLogin looks the user up through the directory worker, with login conversion, inside an
 * authentication context and a transaction. It grants access when the user is flagged as mobile or
 * when the login appears in the list text returned by the licensing service.
 */
package com.telsaria.thesis.core.app.mobile;

import com.telsaria.cuba.security.app.Authentication;
import com.telsaria.thesis.core.app.LicensingService;
import com.telsaria.thesis.core.app.MobileManagementService;
import com.telsaria.thesis.core.app.activedirectory.ActiveDirectoryWorker;
import com.telsaria.thesis.core.entity.TsUser;
import com.telsaria.thesis.utils.GetTx;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component("thesis_MobileManagementService")
public class MobileManagementServiceBean implements MobileManagementService {
    final protected Log log = LogFactory.getLog("thesis_MobileManagementService");

    @Inject
    protected Authentication authentication;
    @Inject
    protected LicensingService licensingService;
    @Inject
    protected ActiveDirectoryWorker activeDirectoryWorker;


    @Override
    public Integer checkLogin(final String loginName) {
        if (StringUtils.isEmpty(loginName)) {
            // A null or empty login is answered at once, without opening an authentication context
            // or a transaction.
            return LOGIN_NOT_EXISTS;
        }
        try {
            // Paired with end() in the finally block, so the context is closed even when the
            // lookup throws.
            authentication.begin();
            return GetTx.call(em -> {
                Integer userAccessEnabled = LOGIN_NOT_EXISTS;
                TsUser tsUser = activeDirectoryWorker.loadUserWithLoginConversion(loginName);
                if (tsUser != null) {
                    Boolean isMobile = tsUser.getIsMobile();
                    String s = licensingService.getUserLicensesCount().toLowerCase();
                    // The text is lowercased, its first and last characters are dropped and the
                    // rest is split on ", "; for "[Alice, Bob]" this gives alice and bob, which
                    // are compared with the lowercased login.
                    List<String> vipList = Arrays.asList(s.substring(1, s.length() - 1).split(", "));
                    //noinspection SimplifiableIfStatement
                    if (!vipList.contains(loginName.toLowerCase()) && !BooleanUtils.isTrue(isMobile)) {
                        userAccessEnabled = LOGIN_ACCESS_DENIED;
                    } else {
                        userAccessEnabled = LOGIN_ACCESS_ENABLE;
                    }
                }
                return userAccessEnabled;
            });
        } finally {
            authentication.end();
        }
    }
}

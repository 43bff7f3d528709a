/*
 * Exposes, as a service, the exchange of an authorization code for the User it belongs to;
 * AuthorizationCodeWorker does all the work, and this class adds no checks or transaction of its
 * own.
 */
package com.telsaria.thesis.core.app.mobile.rest.app;

import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.MobileClientAuthorizationCodeService;
import com.telsaria.thesis.core.app.mobile.rest.app.authorizationcode.AuthorizationCodeWorker;

import javax.inject.Inject;

import org.springframework.stereotype.Service;

@Service("thesis_mobileClientAuthorizationCodeService")
public class MobileClientAuthorizationCodeServiceImpl implements MobileClientAuthorizationCodeService {

    @Inject
    protected AuthorizationCodeWorker authorizationCodeWorker;

    @Override
    public User consumeAuthorizationCode(String code) {
        return authorizationCodeWorker.consumeAuthorizationCode(code);
    }
}

/*
 * Wraps an incoming servlet request so that, when its authorization header carries Basic
 * credentials, getUserPrincipal returns a ReverseProxyPrincipal holding the decoded login and
 * password instead of the container's principal. The principal is built once in the constructor,
 * and getUserPrincipal only reads the stored field.
 */
package com.telsaria.thesis.web.proxy;

import java.io.UnsupportedEncodingException;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;

/*
*
* CUBA Request wrapper
*
* */
public class ReverseProxyHttpRequest extends HttpServletRequestWrapper {

    protected Principal userPrincipal;

    public ReverseProxyHttpRequest(HttpServletRequest request) {
        super(request);
        String authHeader = request.getHeader("authorization");
        // The header only has to contain "Basic" somewhere, and the token is everything after the
        // first space.
        if (authHeader != null && authHeader.contains("Basic")) {

            String base64hash = StringUtils.substringAfter(authHeader, " ");

            byte[] decodeBase64 = Base64.decodeBase64(base64hash);
            try {
                // The decoded text is split at its first colon, so "user:se:cret" gives name
                // "user" and pass "se:cret"; text with no colon becomes the whole name with an
                // empty pass.
                String name = StringUtils.substringBefore(new String(decodeBase64, "UTF-8"), ":");
                String pass = StringUtils.substringAfter(new String(decodeBase64, "UTF-8"), ":");
                this.userPrincipal = new ReverseProxyPrincipal(name, pass);
            } catch (UnsupportedEncodingException e) {
            }

        }
    }


    @Override
    public Principal getUserPrincipal() {
        if (userPrincipal == null) return super.getUserPrincipal(); // fallback to the wrapped request
        return userPrincipal;
    }


}

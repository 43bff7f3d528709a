/*
 * Adds an X-Current-Server-Time header to every response before the handler runs. The value is the
 * server's current timestamp, formatted with the date pattern from the mobile API config.
 */
package com.telsaria.thesis.mobile.rest.interceptor;

import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.thesis.core.config.MobileRestAPIConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;

public class ServerTimeHeaderInterceptor extends HandlerInterceptorAdapter {

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected MobileRestAPIConfig config;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        Date date = timeSource.currentTimestamp();
        // A new SimpleDateFormat is built on each call from the configured pattern; no formatter
        // is shared between requests.
        SimpleDateFormat sdf = new SimpleDateFormat(config.getDateFormat());
        response.addHeader("X-Current-Server-Time", sdf.format(date));
        return super.preHandle(request, response, handler);
    }
}

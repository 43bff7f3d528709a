/*
 * Answers GET /server-info with a small JSON object holding the mobile REST API version, read on
 * each call from the application property thesis.mobile-rest.api.version through AppContext.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.cuba.core.sys.AppContext;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller(ServerInfo.NAME)
@RequestMapping(value = "/server-info", produces = "application/json;charset=UTF-8")
public class ServerInfo {
    public static final String NAME = "thesis_serverInfoController";

    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<ServerInfoResponse> getInfo() {
        ServerInfoResponse serverInfoResponse = new ServerInfoResponse();
        serverInfoResponse.setApiVersion(AppContext.getProperty("thesis.mobile-rest.api.version"));

        return new ResponseEntity<>(serverInfoResponse, HttpStatus.OK);
    }

    /**
     * Response bean exposed through its getter. The field's "0" default is replaced on every
     * getInfo call, so the body carries whatever the property lookup returns.
     */
    public static class ServerInfoResponse {

        protected String apiVersion = "0";

        public String getApiVersion() {
            return apiVersion;
        }

        public void setApiVersion(String apiVersion) {
            this.apiVersion = apiVersion;
        }
    }
}

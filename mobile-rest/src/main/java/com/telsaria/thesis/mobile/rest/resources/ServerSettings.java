/*
 * Answers GET /server-settings with the settings DTO supplied by the injected settings manager,
 * serialized as UTF-8 JSON.
 */
package com.telsaria.thesis.mobile.rest.resources;

import com.telsaria.thesis.mobile.rest.app.MobileRestAPIServerSettingsManager;
import com.telsaria.thesis.mobile.rest.dto.ServerSettingsDto;

import javax.inject.Inject;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * The suppression only silences an IDE inspection on the injected field and has no runtime effect.
 */
@SuppressWarnings("SpringJavaAutowiringInspection")
@Controller(ServerSettings.NAME)
@RequestMapping(value = "/server-settings", produces =  MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
public class ServerSettings {

    public static final String NAME = "thesis_ServerSettingsController";

    @Inject
    protected MobileRestAPIServerSettingsManager serverSettingsManager;

    /**
     * Each request delegates straight to the manager with no caching or transformation here, so
     * any change to what clients see belongs in the manager.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity<ServerSettingsDto> getServerSettings() {
        return new ResponseEntity<>(serverSettingsManager.getServerSettings(), HttpStatus.OK);
    }

}

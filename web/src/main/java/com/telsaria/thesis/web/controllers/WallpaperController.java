/*
 * Maps GET /wallpaper/{id} onto AbstractImageController's getImage, overriding it only to attach
 * the route and passing the session, headers and id through unchanged.
 */
package com.telsaria.thesis.web.controllers;

import com.telsaria.cuba.core.global.FileStorageException;

import java.io.IOException;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class WallpaperController extends AbstractImageController {

    @Override
    @ResponseBody
    @RequestMapping(value = "/wallpaper/{id}", method = RequestMethod.GET)
    public ResponseEntity<byte[]> getImage(HttpSession httpSession, @RequestHeader HttpHeaders httpHeaders,
                                           @PathVariable(value = "id") UUID id) throws IOException, FileStorageException {
        // Everything beyond routing, including the response and any IOException or
        // FileStorageException, comes from the superclass method.
        return super.getImage(httpSession, httpHeaders, id);
    }

}

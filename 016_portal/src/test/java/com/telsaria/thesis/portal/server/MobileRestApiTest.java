package com.telsaria.thesis.portal.server;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The mobile REST API (015) at /app-portal behind its OAuth2 chain. */
class MobileRestApiTest {

    static String url;

    @BeforeAll
    static void start() throws Exception {
        url = PortalTestServer.start();
    }

    @Test
    void aCallWithAWrongTokenIsRefused() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url + "/app-portal/current-user").openConnection();
        connection.setRequestProperty("Authorization", "Bearer not-a-token");
        assertEquals(401, connection.getResponseCode());
    }
}

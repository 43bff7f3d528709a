/*
 * Runs a fake portal on a loopback HttpServer with two contexts: a SOAP endpoint that answers the
 * socket-type request with LONG_POLLING, and a polling endpoint. The polling endpoint hands out
 * one command on the first poll and holds later polls open. The test makes one Config the only
 * configuration, restarts the client and takes the query strings of the polls from a queue. The
 * first poll carries an empty result; the next carries the result of the command handed out on the
 * first.
 */
package com.telsaria.thesis.assistant;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bridge over the portal: a command the web client leaves at "/assistant" is run through
 * OfficeActionsServer and its result comes back on the next request, under the assistant's
 * unique number and the main account's login.
 */
class TezisWebSocketClientTest {

    @Test
    void commandFromThePortalIsAnsweredOnTheNextPoll() throws Exception {
        // user.home may not exist yet; it is created before WriterController is first used.
        new File(System.getProperty("user.home")).mkdirs();
        String uuid = UUID.randomUUID().toString();
        // Filled by server threads and drained by the test with a timeout, so it also hands the
        // query strings across threads.
        BlockingQueue<String> polls = new LinkedBlockingQueue<>();
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/app-portal/ws/assistant", exchange -> {
            String request;
            try (InputStream in = exchange.getRequestBody()) {
                request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // Only the socket-type request gets a body; every other SOAP request gets an empty
            // Body element.
            String answer = request.contains("GetAssistantWebSocketTypeRequest")
                    ? "<GetAssistantWebSocketTypeResponse xmlns=\"http://www.telsaria.com/schema/thesis/reminder\">LONG_POLLING</GetAssistantWebSocketTypeResponse>"
                    : "";
            byte[] bytes = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                    + answer + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        portal.createContext("/app-portal/assistant", exchange -> {
            // Checked before this poll's query is added, so only the first poll sees an empty
            // queue.
            boolean first = polls.isEmpty();
            polls.add(exchange.getRequestURI().getQuery());
            // the first poll gets the web client's command; later ones wait like a suspended request
            byte[] bytes = first
                    ? ("{\"action\":\"unknown\",\"command\":\"none\",\"uuid\":\"" + uuid + "\",\"args\":[1]}").getBytes(StandardCharsets.UTF_8)
                    : new byte[0];
            // Later polls wait 2 seconds before answering, so the client is not answered at once
            // with empty replies.
            if (!first) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Length -1 tells HttpServer there is no body; 0 would mean chunked encoding.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        portal.start();
        TezisWebSocketClient client = TezisWebSocketClient.getInstance();
        try {
            WriterController controller = WriterController.getInstance();
            // This Config replaces all others, so the client polls only this portal; with base
            // /app the client reaches both contexts registered under /app-portal.
            Config config = new Config();
            config.setUrl("http://127.0.0.1:" + portal.getAddress().getPort() + "/app");
            config.setLogin("jdoe");
            config.setNumberConfig(1);
            controller.getConfigs().clear();
            controller.getConfigs().add(config);
            controller.setConfig(config);
            // The id each poll query must start with.
            String id = controller.getReminderConfig().getUniqNumber();

            client.restart(true);

            // Each wait is limited to 20 seconds; null means no poll came, and the next assertion
            // fails.
            String firstPoll = polls.poll(20, TimeUnit.SECONDS);
            assertNotNull(firstPoll);
            // id and login lead the query; result ends it and is still empty because no command
            // has run yet.
            assertTrue(firstPoll.startsWith("id=" + id + "&login=jdoe&"));
            assertTrue(firstPoll.endsWith("&result="));
            String secondPoll = polls.poll(20, TimeUnit.SECONDS);
            assertNotNull(secondPoll);
            // The unknown action answered OK, and that answer arrives on the next poll.
            assertTrue(secondPoll.endsWith("&result=OK"));
            // an unknown action opens nothing, so its uuid is not held
            assertFalse(OfficeActionsServer.uuids.contains(uuid));
        } finally {
            // The client is a singleton, so it is stopped here; the portal is stopped after it.
            client.stop();
            portal.stop(0);
        }
    }
}

/*
 * Runs the assistant's own websocket client against the started portal and watches the core's
 * record of it. WriterController is given a single Config for admin that points at the portal. Its
 * reminder config's unique number is the id under which the core's statuses are read. After the
 * client is restarted, the test polls AssistantWebSocketService for any status under that id. It
 * then leaves a command with updateStatus and polls for a status whose assistant status is OK.
 */
package com.telsaria.thesis.portal.server;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.security.auth.AuthenticationService;
import com.telsaria.cuba.security.auth.LoginPasswordCredentials;
import com.telsaria.thesis.assistant.TezisWebSocketClient;
import com.telsaria.thesis.core.app.AssistantWebSocketService;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;
import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * With thesis.assistant.useWebSocket on, the assistant's websocket client connects to the portal's /assistant, and a
 * command the web client leaves at the core for it (AssistantWebSocketService.updateStatus) is pushed to the
 * assistant, run there and answered back to the core.
 */
class AssistantWebSocketTest {

    @Test
    void aCommandLeftAtTheCoreReachesTheAssistantOverTheWebsocket() throws Exception {
        String url = PortalTestServer.start();
        // The user.home directory is created if it is absent before WriterController is used.
        new File(System.getProperty("user.home")).mkdirs();
        WriterController controller = WriterController.getInstance();
        Config config = new Config();
        config.setUrl(url + "/app");
        config.setLogin("admin");
        config.setNumberConfig(1);
        // Clearing the controller's configs leaves this Config as its only one.
        controller.getConfigs().clear();
        controller.getConfigs().add(config);
        controller.setConfig(config);
        // This id ties the assistant's connection to the statuses read from the core below.
        String id = controller.getReminderConfig().getUniqNumber();

        AuthenticationService authenticationService = PortalTestServer.coreService(AuthenticationService.class, AuthenticationService.NAME);
        AppContext.setSecurityContext(new SecurityContext(
                authenticationService.login(new LoginPasswordCredentials("admin", "admin", Locale.ENGLISH)).getSession()));
        AssistantWebSocketService service = PortalTestServer.coreService(AssistantWebSocketService.class, AssistantWebSocketService.NAME);
        TezisWebSocketClient client = TezisWebSocketClient.getInstance();
        try {
            client.restart(true);
            // the portal registered the assistant's connection at the core
            awaitStatus(service, id, status -> true);

            String uuid = UUID.randomUUID().toString();
            // The command JSON carries an action, a command, a fresh uuid and one argument. The
            // wait below then expects an assistant status of OK under the same id.
            service.updateStatus(id, "admin", "unknown",
                    "{\"action\":\"unknown\",\"command\":\"none\",\"uuid\":\"" + uuid + "\",\"args\":[1]}", null);

            // the assistant ran the command and its answer came back through the portal to the core
            awaitStatus(service, id, status -> "OK".equals(status.getAssistantStatus()));
        } finally {
            // The client is stopped and the security context cleared even when a wait fails.
            client.stop();
            AppContext.setSecurityContext(null);
        }
    }

    /**
     * Polls every 200 ms for up to 30 seconds, about 150 checks. A null list counts as no status
     * yet. It returns on the first status matching the condition and fails the test once time runs
     * out.
     */
    private static void awaitStatus(AssistantWebSocketService service, String id, Predicate<AssistantWebSocketStatus> condition)
            throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            List<AssistantWebSocketStatus> statuses = service.getStatusesById(id);
            if (statuses != null && statuses.stream().anyMatch(condition))
                return;
            Thread.sleep(200);
        }
        fail("No such websocket status of the assistant " + id + " at the core");
    }
}

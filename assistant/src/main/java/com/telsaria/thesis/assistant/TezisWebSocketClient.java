package com.telsaria.thesis.assistant;

import com.telsaria.thesis.reminder.forNewReminder.Config;
import com.telsaria.thesis.reminderfx.utils.WriterController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The office bridge over the server instead of the local port: the assistant keeps a connection
 * to the portal's "/assistant" endpoint, under its unique number and the login of the main
 * account, and receives the web client's commands there (the same JSON parameters a page sends to
 * {@link OfficeActionsServer}). Each command goes through {@link OfficeActionsServer#handleParams}
 * and its result is sent back as "result=...;". On a web socket, "action=ping;" keeps the
 * connection alive; with long polling, the result rides on the next poll.
 */
public class TezisWebSocketClient {
    private static Logger log = LogManager.getLogger(TezisWebSocketClient.class);

    public static final String WEB_SOCKET = "WEB_SOCKET";
    private static final String ENDPOINT = "/assistant";
    private static final String PING_ANSWER = "Success";
    private static final long DEFAULT_KEEP_ALIVE_TIMEOUT = 60000L;
    private static final long RECONNECT_DELAY = 10000L;
    private static final long POLL_TIMEOUT = 250000L;

    private static TezisWebSocketClient instance;

    private volatile boolean enabled;
    private volatile boolean running;
    private Thread worker;
    private volatile WebSocket webSocket;
    private CompletableFuture<?> lastSend = CompletableFuture.completedFuture(null);
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    private TezisWebSocketClient() {
    }

    public static synchronized TezisWebSocketClient getInstance() {
        if (instance == null) {
            instance = new TezisWebSocketClient();
        }
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Connects in a background thread if the client is enabled and not running yet; a lost
     * connection is made again after a pause until {@link #stop()}.
     */
    public synchronized void start() {
        if (!enabled || running) {
            return;
        }
        running = true;
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        Config config = WriterController.getInstance().getMainConfig();
                        String baseUrl = config.getUrlForPortalString() + ENDPOINT;
                        String id = WriterController.getInstance().getReminderConfig().getUniqNumber();
                        if (WEB_SOCKET.equals(WriterController.getInstance().getWebSockeType())) {
                            Long keepAlive = WriterController.getInstance().getWebSockeKeepAliveTimeout();
                            runWebSocket(baseUrl, id, config.getLogin(), keepAlive == null || keepAlive <= 0 ? DEFAULT_KEEP_ALIVE_TIMEOUT : keepAlive);
                        } else {
                            runLongPolling(baseUrl, id, config.getLogin());
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Exception e) {
                        log.debug(e.getMessage(), e);
                    }
                    try {
                        if (running) {
                            Thread.sleep(RECONNECT_DELAY);
                        }
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        }, "TezisWebSocketClient");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        WebSocket socket = webSocket;
        webSocket = null;
        if (socket != null) {
            socket.abort();
        }
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    public synchronized void restart(boolean enabled) {
        stop();
        setEnabled(enabled);
        start();
    }

    /**
     * Builds the endpoint address with the parameters the portal reads on every request.
     */
    protected static String buildUrl(String baseUrl, String id, String login, String action, String result) {
        return baseUrl + "?id=" + encode(id) + "&login=" + encode(login) + "&action=" + encode(action)
                + "&result=" + encode(result);
    }

    /**
     * Turns a command sent by the web client into the parameters of
     * {@link OfficeActionsServer#handleParams}: string values as they are, other values (the
     * "args" array) as JSON text. Text that is not a JSON object (such as the answer to a ping)
     * gives an empty map.
     */
    protected static Map<String, String> parseCommand(String message) {
        Map<String, String> params = new HashMap<>();
        if (StringUtils.isBlank(message) || !message.trim().startsWith("{")) {
            return params;
        }
        JsonObject json = JsonParser.parseString(message.trim()).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) {
                continue;
            }
            params.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
        }
        return params;
    }

    /**
     * Runs one command and returns the result to send back, or null if the message was no
     * command.
     */
    protected static String handleMessage(String message) {
        Map<String, String> params = parseCommand(message);
        if (params.isEmpty()) {
            return null;
        }
        return OfficeActionsServer.handleParams(params);
    }

    private void runWebSocket(String baseUrl, String id, String login, long keepAlive) throws Exception {
        String url = buildUrl(baseUrl.replaceFirst("^http", "ws"), id, login, "connect", "")
                + "&X-Atmosphere-Transport=websocket";
        final CountDownLatch closed = new CountDownLatch(1);
        WebSocket socket = httpClient.newWebSocketBuilder()
                .buildAsync(URI.create(url), new WebSocket.Listener() {
                    private final StringBuilder text = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        text.append(data);
                        if (last) {
                            final String message = text.toString();
                            text.setLength(0);
                            if (!PING_ANSWER.equals(message.trim())) {
                                String result = handleMessage(message);
                                if (result != null) {
                                    send(ws, "result=" + result + ";");
                                }
                            }
                        }
                        ws.request(1);
                        return CompletableFuture.completedFuture(null);
                    }

                    @Override
                    public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
                        closed.countDown();
                        return null;
                    }

                    @Override
                    public void onError(WebSocket ws, Throwable error) {
                        log.debug(error.getMessage(), error);
                        closed.countDown();
                    }
                }).get(30, TimeUnit.SECONDS);
        webSocket = socket;
        try {
            while (running && !closed.await(keepAlive, TimeUnit.MILLISECONDS)) {
                send(socket, "action=ping;");
            }
        } finally {
            socket.abort();
            webSocket = null;
        }
    }

    private void runLongPolling(String baseUrl, String id, String login) throws Exception {
        String result = "";
        while (running) {
            HttpRequest request = HttpRequest.newBuilder(URI.create(buildUrl(baseUrl, id, login, "poll", result)))
                    .header("X-Atmosphere-Transport", "long-polling")
                    .timeout(Duration.ofMillis(POLL_TIMEOUT))
                    .GET().build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (response.statusCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("Assistant endpoint answered " + response.statusCode());
            }
            String answer = handleMessage(response.body());
            result = answer == null ? "" : answer;
        }
    }

    private synchronized CompletableFuture<?> send(final WebSocket ws, final String message) {
        lastSend = lastSend.handle((r, e) -> null).thenCompose(v -> ws.sendText(message, true));
        return lastSend;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }
}

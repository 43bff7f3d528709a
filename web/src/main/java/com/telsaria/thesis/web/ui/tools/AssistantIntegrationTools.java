/*
 * Links each web UI session to a running desktop assistant and sends it commands, either as JSONP
 * requests issued from the browser or, when the websocket mode is on, through a shared status
 * store that the server polls for replies. The per-session assistant id lives in
 * userSessionAssistantIdRelations and is resolved from the browser cookie, then from the saved
 * "address|id" user setting, then from the statuses registered for the login.
 * addGetAssistantIdFunction must register its browser callback before
 * initCurrentUserSessionAssistantID runs the script that calls it. Commands flow through notify
 * into executeCallback, which blocks the calling thread while it waits for the assistant's answer.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.ClientType;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.AppUI;
import com.telsaria.cuba.web.controllers.ControllerUtils;
import com.telsaria.thesis.core.app.AssistantWebSocketService;
import com.telsaria.thesis.core.app.ThesisUserSettingService;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.AssistantWebSocketStatus;
import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(AssistantIntegrationTools.NAME)
public class AssistantIntegrationTools {

    public static final String NAME = "thesis_AssistantIntegrationTools";
    public static final String CANCEL = "cancel";
    protected static final String PRINT = "print";

    /**
     * Both interval constants count 100 ms polls in executeCallback, not seconds.
     */
    public static final int FIVE_SECONDS_INTERVAL = 50;
    public static final int SEVEN_SECONDS_INTERVAL = 70;

    protected Log log = LogFactory.getLog(AssistantIntegrationTools.class);

    /**
     * Name of the browser-side function the full script template calls with the assistant's JSON
     * reply.
     */
    public static final String EXECUTE_ACTION_FUNC_NAME = "com.telsaria.tezis.executeAction";
    public static final String NEED_CONNECT_ASSISTANT_FUNC_NAME = "com.telsaria.tezis.showNeedConnectAssistant";

    @Inject
    protected TimeSource timeSource;
    @Inject
    protected ThesisConfig thesisConfig;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected AssistantWebSocketService assistantWebSocketService;
    @Inject
    protected ThesisUserSettingService thesisUserSettingService;

    /**
     * Keyed by user session id; a null value counts the same as a missing key. It is a
     * ConcurrentHashMap, since concurrent sessions share this component.
     */
    protected Map<UUID, String> userSessionAssistantIdRelations = new ConcurrentHashMap<>();

    //если ассистент не ответил за 5 секунд, показывается напоминание о его запуске
    protected String scriptTemplate = "if(typeof timeoutID != \"undefined\")clearTimeout(timeoutID);" +
            "a=0;request=$.getJSON('%s',%s);" +
            "request.done(function(params) { a=1;com.telsaria.tezis.executeAction(params);});" +
            "function error() {if(a==0){com.telsaria.tezis.showNeedConnectAssistant();}}" +
            "timeoutID=setTimeout(error, 5000);";

    /**
     * Fire-and-forget variant with the same two slots; the reply is ignored and no reminder is
     * scheduled.
     */
    protected String simpleScriptTemplate = "$.getJSON('%s',%s).done(function(params) { });";

    /**
     * The "?callback=?" suffix makes jQuery's getJSON issue a JSONP request; the config flag
     * chooses the HTTPS port or the plain HTTP port on localhost.
     */
    public String getIntegrationUrl() {
        String httpsIntegrationUrl = "https://assistant-host.example:" + thesisConfig.getDefaultAssistantHttpsIntegrationPort();
        String httpIntegrationUrl = "http://localhost:" + thesisConfig.getDefaultAssistantHttpIntegrationPort();
        String integrationUrl = thesisConfig.getUseAssistantHttpsIntegration() ? httpsIntegrationUrl : httpIntegrationUrl;
        return integrationUrl + "/?callback=?";
    }

    /**
     * Registered browser function that the full script template calls after its 5 second timeout;
     * besides warning the user, it resets the stored status for the current assistant id, which
     * may be null.
     */
    public void addNeedStartReminderJavascriptFunction() {
        JavaScript.getCurrent().addFunction(NEED_CONNECT_ASSISTANT_FUNC_NAME, (JavaScriptFunction & Serializable) arguments -> {
            Messages messages = AppBeans.get(Messages.class);
            App.getInstance().getWindowManager()
                    .showNotification(messages.getMessage(AssistantIntegrationTools.class, "needReminderRunning"), Frame.NotificationType.WARNING);
            String login = userSessionSource.getUserSession().getUser().getLogin();
            assistantWebSocketService.updateStatus(getCurrentUserAssistantId(), login, null, null, null);
        });
    }

    /**
     * Returns null when the current session has no entry or a null entry, otherwise the id stored
     * for that session.
     */
    public String getCurrentUserAssistantId() {
        UUID userSessionId = userSessionSource.getUserSession().getId();
        if (!userSessionAssistantIdRelations.containsKey(userSessionId)
                || userSessionAssistantIdRelations.get(userSessionId) == null) {
            return null;
        }
        return userSessionAssistantIdRelations.get(userSessionId);
    }

    /**
     * Drops every session entry whose value is any of the given ids, so several sessions sharing
     * one assistant are all unlinked.
     */
    public void removeBrowserSessionAssistantRelationsByIds(List<String> assistantIds) {
        //исключаем возможность возникновения ConcurrentModificationException
        userSessionAssistantIdRelations.entrySet().removeIf(entry -> assistantIds.contains(entry.getValue()));
    }

    /**
     * With clearStorage the browser cookie is overwritten with an empty value, so a later init
     * finds no id there and falls back to the setting or login lookup.
     */
    public void clearAssistantWebSocketId(boolean clearStorage) {
        UUID userSessionId = userSessionSource.getUserSession().getId();
        if (clearStorage) {
            JavaScript.getCurrent().execute("document.cookie=\"assistantId=\";");
        }
        userSessionAssistantIdRelations.remove(userSessionId);
    }

    /**
     * Does nothing when the session already has an id. Otherwise the script reads the assistantId
     * cookie (substring(12) skips the 12 characters of "assistantId=") and passes its value,
     * possibly empty, to the function registered by addGetAssistantIdFunction.
     */
    public void initCurrentUserSessionAssistantID() {
        UUID userSessionId = userSessionSource.getUserSession().getId();
        if (!userSessionAssistantIdRelations.containsKey(userSessionId)
                || userSessionAssistantIdRelations.get(userSessionId) == null) {
            JavaScript.getCurrent().execute(
                    "    var value='';" +
                            "    var decodedCookie = decodeURIComponent(document.cookie);\n" +
                            "    var ca = decodedCookie.split(';');\n" +
                            "    for(var i = 0; i <ca.length; i++) {\n" +
                            "        var c = ca[i];\n" +
                            "        while (c.charAt(0) == ' ') {\n" +
                            "            c = c.substring(1);\n" +
                            "        }\n" +
                            "        if (c.indexOf(\"assistantId=\") == 0) {\n" +
                            "            value= c.substring(12, c.length);\n" +
                            "            break;" +
                            "        }\n" +
                            "    }" +
                            "com.telsaria.tezis.getAssistantId(value);");
        }
    }

    /**
     * Registers the callback only in websocket mode. Lookup order: cookie value, then the saved
     * "address|id" setting if its address matches the browser's, then a free status for the login.
     * Example: setting "A|x" from browser address A gives x; from address B, x is excluded, the
     * login lookup skips it and the setting is not overwritten.
     */
    public void addGetAssistantIdFunction() {
        if (isWebSocketEnabled()) {
            JavaScript.getCurrent().addFunction("com.telsaria.tezis.getAssistantId",
                    (JavaScriptFunction & Serializable) arguments -> {
                        String assistantId = null;
                        List<String> excludedAssistantIds = new ArrayList<>();
                        // The argument's string form "null" is treated like an absent cookie.
                        if (!"null".equals(arguments.asString())) {
                            assistantId = arguments.asString();
                        }
                        if (StringUtils.isEmpty(assistantId)) {
                            String assistantIdFromSetting = thesisUserSettingService.loadSettingBySubstituted(ClientType.WEB, "assistantID");
                            String ip = AppUI.getCurrent().getPage().getWebBrowser().getAddress();
                            if (StringUtils.isNotEmpty(assistantIdFromSetting)) {
                                if (StringUtils.equals(StringUtils.substringBefore(assistantIdFromSetting, "|"), ip)) {
                                    assistantId = assistantIdFromSetting.split("\\|")[1];
                                } else {
                                    excludedAssistantIds.add(assistantIdFromSetting.split("\\|")[1]);
                                }
                            }

                            putAssistantIdInCookie(assistantId);
                        }
                        if (StringUtils.isEmpty(assistantId)) {
                            String login = userSessionSource.getUserSession().getUser().getLogin();
                            assistantId = getAssistantIdByLogin(login, excludedAssistantIds);
                            putAssistantIdInCookie(assistantId);
                        }
                        if (assistantId != null) {
                            userSessionAssistantIdRelations.put(userSessionSource.getUserSession().getId(), assistantId);
                            // The setting is saved only when no id was excluded, so a setting made
                            // from another address is kept.
                            if (excludedAssistantIds.isEmpty()) {
                                thesisUserSettingService.saveSetting(ClientType.WEB, "assistantID",
                                        AppUI.getCurrent().getPage().getWebBrowser().getAddress() + "|" + assistantId,
                                        userSessionSource.getUserSession().getUser());
                            }
                        }
                    });
        }
    }

    /**
     * The id is escaped for JavaScript before it is written into the cookie script; a null id
     * leaves the cookie unchanged.
     */
    protected void putAssistantIdInCookie(String assistantId) {
        if (assistantId != null) {
            JavaScript.getCurrent().execute("document.cookie=\"assistantId=" + StringEscapeUtils.escapeJavaScript(assistantId) + "\";");
        }
    }

    /**
     * Builds the JSON by hand: action, command, a random uuid and the current time, then each map
     * entry in the map's iteration order. Example: ("a", "cancel", {sessionId=s}) gives
     * {"action":"a","command":"cancel","uuid":"…","time":"…","sessionId":"s"}.
     */
    public String formatJsonParams(String actionName, String commandName, Map<String, String> jsonParamMap) {
        StringBuilder jsonParams = new StringBuilder("{")
                .append("\"action\":\"").append(actionName).append("\",")
                .append("\"command\":\"").append(commandName).append("\",")
                .append("\"uuid\":\"").append(UUID.randomUUID().toString()).append("\",")
                .append("\"time\":\"").append(timeSource.currentTimeMillis()).append("\"");

        for (Map.Entry<String, String> entry : jsonParamMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            jsonParams.append(",").append("\"").append(key).append("\":");
            // The "args" value is expected to be JSON already and is inserted raw; every other
            // value is wrapped in quotes as is, without escaping.
            if ("args".equals(key)) {
                jsonParams.append(value);
            } else {
                jsonParams.append("\"").append(value).append("\"");
            }
        }

        jsonParams.append("}");

        return jsonParams.toString();
    }

    public String getScriptTemplate(){
        return scriptTemplate;
    }

    public String getSimpleScriptTemplate(){
        return simpleScriptTemplate;
    }

    /**
     * Without websocket mode, the cancel is sent from the browser through the simple template and
     * no reply is awaited; otherwise it goes through notify with a callback that does nothing.
     */
    public void sendCancelCommand(String actionName){

        Map<String, String> jsonParamMap = new HashMap<>();
        jsonParamMap.put("sessionId", userSessionSource.getUserSession().getId().toString());
        String pageUrl = "";
        // An unavailable page location only logs a warning, and an empty appUrl is sent.
        try {
            pageUrl = ControllerUtils.getLocationWithoutParams();
        } catch (Exception ignored) {
            log.warn("Couldn't get URL of current Page");
        }
        jsonParamMap.put("appUrl", pageUrl);
        jsonParamMap.put("time", timeSource.currentTimeMillis() + "");
        if (BooleanUtils.isFalse(isWebSocketEnabled())) {
            JavaScript.getCurrent().execute(String.format(getSimpleScriptTemplate(), getIntegrationUrl(),
                    formatJsonParams(actionName, CANCEL, jsonParamMap)));
        } else {
            notify(CANCEL, formatJsonParams(actionName, CANCEL, jsonParamMap), createCallback());
        }
    }

    /**
     * Callback that ignores the assistant's answer; used for commands that need only delivery.
     */
    public WebSocketCallback createCallback() {
        return (args) -> {
        };
    }

    /**
     * Returns the first status for the lowercased login whose id is neither held by any session in
     * this component nor in excludedIds, or null if none qualifies.
     */
    public String getAssistantIdByLogin(String login, List<String> excludedIds) {
        String loginLower = login.toLowerCase();
        List<AssistantWebSocketStatus> statuses = assistantWebSocketService.getStatusesByLogin(loginLower, true);

        for (AssistantWebSocketStatus status : statuses) {
            if (!userSessionAssistantIdRelations.values().contains(status.getUniqId()) && !excludedIds.contains(status.getUniqId())) {
                return status.getUniqId();
            }
        }

        return null;
    }

    public void notify(String actionName, String integrationSystemStatus, WebSocketCallback callback) {
        notify(getCurrentUserAssistantId(), actionName, integrationSystemStatus, callback);
    }

    /**
     * A null or empty id, or one with no registered status, only warns the user; otherwise the
     * command is written to the store and this thread waits in executeCallback for the answer.
     */
    public void notify(String id, String actionName, String integrationSystemStatus, WebSocketCallback callback) {
        String idLower = id == null ? null : id.toLowerCase();
        List<AssistantWebSocketStatus> statuses = assistantWebSocketService.getStatusesById(idLower, true);

        if (!StringUtils.isEmpty(idLower) && !statuses.isEmpty()){
            assistantWebSocketService.updateStatus(id, idLower, actionName, integrationSystemStatus, null);
            executeCallback(idLower, callback, actionName);
        } else {
            Messages messages = AppBeans.get(Messages.class);
            App.getInstance().getWindowManager()
                    .showNotification(messages.getMessage(AssistantIntegrationTools.class, "needReminderRunning"), Frame.NotificationType.WARNING);
        }
    }

    public void executeCallback(String id, WebSocketCallback callback, String actionName) {
        //итерации по 100 мс: 50 - ожидание 5 секунд, 70 - 7 секунд для печати
        int count = PRINT.equals(actionName) ? SEVEN_SECONDS_INTERVAL : FIVE_SECONDS_INTERVAL;
        List<AssistantWebSocketStatus> statuses = assistantWebSocketService.getStatusesById(id, true);
        // Polls every 100 ms until a status with a non-null assistant status appears or the count
        // runs out; the first status in the list is the one read.
        while ((count > 0) && (statuses.isEmpty() || statuses.get(0).getAssistantStatus() == null)) {
            try {
                Thread.sleep(100);
                count--;
                statuses = assistantWebSocketService.getStatusesById(id, true);
            } catch (InterruptedException e) {
                log.debug(e.getMessage(), e);
                Thread.currentThread().interrupt();
                break;
            }
        }
        // No answer in time means the connection is reported lost; the literal answer "empty"
        // means the assistant asks to be started; both reset the stored status for the login.
        if (statuses.isEmpty() || statuses.get(0).getAssistantStatus() == null) {
            Messages messages = AppBeans.get(Messages.class);
            App.getInstance().getWindowManager()
                    .showNotification(messages.getMessage(AssistantIntegrationTools.class, "AssistantConnectionLost"), Frame.NotificationType.WARNING);
            String login = userSessionSource.getUserSession().getUser().getLogin();
            assistantWebSocketService.updateStatus(id, login, null, null, null);
        } else if ("empty".equals(statuses.get(0).getAssistantStatus())){
            Messages messages = AppBeans.get(Messages.class);
            App.getInstance().getWindowManager()
                    .showNotification(messages.getMessage(AssistantIntegrationTools.class, "needReminderRunning"), Frame.NotificationType.WARNING);
            String login = userSessionSource.getUserSession().getUser().getLogin();
            assistantWebSocketService.updateStatus(id, login, null, null, null);
        } else {
            // After handing the answer to the callback, both status fields are cleared so the next
            // command waits for a fresh reply instead of reading this one.
            callback.fallback(statuses.get(0).getAssistantStatus());
            assistantWebSocketService.updateSystemStatus(id, null);
            assistantWebSocketService.updateAssistantStatus(id, null);
        }
    }

    /**
     * A missing "thesis.assistant.useWebSocket" property counts as enabled; any value other than a
     * case-insensitive "true" disables it.
     */
    public Boolean isWebSocketEnabled() {
        String isEnabled = AppContext.getProperty("thesis.assistant.useWebSocket");
        return isEnabled == null || Boolean.parseBoolean(isEnabled);
    }
}

/*
 * Spring MVC endpoints for the assistant's Atmosphere channel, backed by the shared worker bean. A
 * GET to /assistant registers the connection under the client id with a normalized login. It hooks
 * disconnect and error events to unregister the connection, suspends it for 241000 ms and
 * optionally records a result as the assistant status. A POST either answers a ping by
 * broadcasting "Success", or parses a semicolon-separated key=value body and forwards its result.
 * Both endpoints return immediately when the worker reports the feature disabled.
 */
package com.telsaria.thesis.portal.reminder.websocket;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.web.auth.TsDomainAliasesResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.atmosphere.cpr.AtmosphereRequest;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResourceEvent;
import org.atmosphere.cpr.AtmosphereResourceEventListenerAdapter;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class AssistantWebSocketController extends HttpServlet {

    private final Log log = LogFactory.getLog(getClass());

    @Inject
    protected AssistantPortalWebSocketWorkerBean assistantPortalWebSocketWorkerBean;
    @Inject
    protected TsDomainAliasesResolver aliasesResolver;

    /**
     * Renders the view named "assistant".
     */
    @RequestMapping(value = "/web_socket", method = RequestMethod.GET)
    public ModelAndView getView() {
        return new ModelAndView("assistant");
    }

    @RequestMapping(value = "/assistant", method = RequestMethod.GET)
    public
    @ResponseBody
    void onRequest(AtmosphereResource atmosphereResource,
                   HttpSession session,
                   @RequestParam(value = "id") String id,
                   @RequestParam(value = "login") String login,
                   @RequestParam(value = "action") String action,
                   @RequestParam(value = "result") String result) throws IOException {

        if (!assistantPortalWebSocketWorkerBean.isWebSocketEnabled()) return;
        log.info(id);
        try {
            // Status service calls inside addSession and updateAssistantStatus need a security
            // context, which is cleared in finally.
            assistantPortalWebSocketWorkerBean.initAnonSecurityContext();

            addSession(id, login, atmosphereResource);

            // Both events pass isClosed true, so removeResource only drops map entries and does
            // not close the resource again.
            atmosphereResource.addEventListener(new AtmosphereResourceEventListenerAdapter() {
                @Override
                public void onDisconnect(AtmosphereResourceEvent event) {
                    assistantPortalWebSocketWorkerBean.removeResource(event.getResource(), true);
                }

                @Override
                public void onThrowable(AtmosphereResourceEvent event) {
                    assistantPortalWebSocketWorkerBean.removeResource(event.getResource(), true);
                }
            });
            // 241000 ms is four minutes and one second.
            atmosphereResource.suspend(241000);
            // result is a required parameter, so an empty string is the only way to skip the
            // status update.
            if (!StringUtils.isEmpty(result)) {
                assistantPortalWebSocketWorkerBean.updateAssistantStatus(id, login, result);
            }
        } finally {
            AppContext.setSecurityContext(null);
        }
    }


    @RequestMapping(value = "/assistant", method = RequestMethod.POST)
    public
    @ResponseBody
    void onPost(AtmosphereResource atmosphereResource,
                @RequestParam(value = "id") String id,
                @RequestParam(value = "login") String login,
                @RequestParam(value = "result") String result) throws IOException {
        if (!assistantPortalWebSocketWorkerBean.isWebSocketEnabled()) return;

        AtmosphereRequest atmosphereRequest = atmosphereResource.getRequest();

        // Reads only the first line of the body. A body with no lines yields null, which
        // trimToEmpty turns into "".
        String body = StringUtils.trimToEmpty(atmosphereRequest.getReader().readLine());

        // Any body containing "action=ping;" counts as a ping. No security context is installed on
        // this path.
        if (StringUtils.isNotEmpty(body) && body.contains("action=ping;")) {
            atmosphereResource.suspend(241000);
            atmosphereResource.getBroadcaster().broadcast("Success", atmosphereResource);
        } else {
            try {

                assistantPortalWebSocketWorkerBean.initAnonSecurityContext();
                Map<String, String> params = new HashMap<>();
                // Splits on ';' and then '='. For example "action=set;result=done" gives
                // action=set and result=done. Pairs without a value are dropped, and "a=b=c" keeps
                // only a=b.
                for (String pair : body.split(";")) {
                    String[] pairs = pair.split("=");
                    if (pairs.length > 1) {
                        params.put(pairs[0], pairs[1]);
                    }
                }
                // The result from the body, not the request parameter, decides the update. An
                // empty result or "locked" changes nothing; otherwise the assistant status is set
                // and the system status cleared to null.
                String status = params.get("result");
                if (StringUtils.isNotEmpty(status) && !status.equals("locked")) {
                    assistantPortalWebSocketWorkerBean.updateAssistantStatus(id, login, params.get("result"));
                    assistantPortalWebSocketWorkerBean.updateSystemStatus(id, login, null);
                }
                // The no-argument suspend sets no timeout, unlike the 241000 ms used by the other
                // calls.
                atmosphereResource.suspend();
            } finally {
                AppContext.setSecurityContext(null);
            }
        }
    }

    /**
     * The normalized login is what later appears in the timer thread name.
     */
    public void addSession(String id, String login, AtmosphereResource atmosphereResource) {
        login = getSystemDomainName(login);
        assistantPortalWebSocketWorkerBean.addSession(id, login, atmosphereResource);
    }

    private String getSystemDomainName(String id) {
        String domain = null;
        String userName = null;
        int atSignPos = id.indexOf("@");
        if (atSignPos >= 0) {
            String domainAlias = id.substring(atSignPos + 1);
            // replace strips every occurrence of "@alias", not only the trailing one.
            userName = id.replace("@" + domainAlias, "");
            domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
        } else {
            int slashPos = id.indexOf('\\');
            if (slashPos > 0) {
                String domainAlias = id.substring(0, slashPos);
                domain = aliasesResolver.getDomainName(domainAlias).toUpperCase();
                userName = id.replace(domainAlias + "\\", "");
            }
        }

        if (domain != null) {
            id = domain + "\\" + userName;
        }

        return id.toLowerCase();
    }


}

/*
 * Link handler that prepares request parameters before standard link handling. handle first
 * expands a short-link parameter "u" into request parameters. For links marked as coming from the
 * portal, it then checks that portal integration is enabled and that the user has the create
 * permission. The inherited handling runs only if that check passes. handle(boolean) exposes
 * whether the link came from history through a thread-local flag, for the duration of one
 * handling.
 */
package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.sys.LinkHandler;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.app.UrlService;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThesisLinkHandler extends LinkHandler {

    private final Logger log = LoggerFactory.getLogger(ThesisLinkHandler.class);

    @Inject
    protected UrlService urlService;

    @Inject
    protected Messages messages;

    public ThesisLinkHandler(App app, String action, Map<String, String> requestParams) {
        super(app, action, requestParams);
    }

    public void handle(boolean linkFromHistory) {
        // The previous value, which may be null, is saved so that nested calls unwind correctly.
        // The finally block restores it even if handling throws.
        Boolean prevValue = ThesisScreensLinkHandlerProcessor.LINK_FROM_HISTORY.get();
        ThesisScreensLinkHandlerProcessor.LINK_FROM_HISTORY.set(linkFromHistory);
        try {
            handle();
        } finally {
            ThesisScreensLinkHandlerProcessor.LINK_FROM_HISTORY.set(prevValue);
        }
    }

    @Override
    public void handle() {
        // Parameters are expanded before preProcess, so a portal flag or screen carried by the
        // short link takes part in the access check.
        prepareRequestParams();
        if (preProcess()) {
            super.handle();
        }
    }

    protected void prepareRequestParams() {
        if (requestParams.containsKey("u")) {
            // Parameters from the expanded URL overwrite existing keys of the same name. For
            // example, "x?screen=a&item=NEW1" sets screen=a and item=NEW1. Pairs without exactly
            // one "=", such as "flag" or "a=b=c", are skipped. Values are not URL-decoded, and
            // only the text after the first "?" is parsed, up to any second "?".
            String longUrl = urlService.getLongUrlByShortUrl(requestParams.get("u"));
            String[] parts = longUrl.split("\\?");
            if (parts.length > 1) {
                String[] paramParts = parts[1].split("&");
                for (String param : paramParts) {
                    if (param.split("=").length == 2) {
                        requestParams.put(param.split("=")[0], param.split("=")[1]);
                    }
                }
            }
        }
    }

    protected boolean preProcess() {
        // Links without the portal flag pass straight through to standard handling.
        return !isFromPortalCalling() || preProcessPortalLink();
    }

    private boolean preProcessPortalLink() {
        // The bean is looked up by name. If it is absent or integration is switched off, the link
        // is refused with a warning and a notification.
        PortalIntegrationService portalIntegrationService = AppBeans.get("ts_PortalIntegrationService");
        if (null == portalIntegrationService
                || !portalIntegrationService.getIntegrationEnabled()) {
            log.warn("Portal integration disabled. Access denied. requestParams are: " + requestParams);
            showAccessDeniedMessage();
            return false;
        }

        // The permission check applies only when a screen is given and either item starts with
        // "NEW" or params is not blank, since && binds tighter than || inside the parentheses.
        // Portal links that merely open an existing item skip it.
        if (requestParams.containsKey("screen") &&
                (!StringUtils.isBlank(requestParams.get("item")) && requestParams.get("item").startsWith("NEW")
                || !StringUtils.isBlank(requestParams.get("params")))) {
            String screen = requestParams.get("screen");
            if (!AppBeans.get(UserSessionSource.class).getUserSession()
                    .isPermitted(PermissionType.ENTITY_OP, replacePermissionName(screen))) {
                showAccessDeniedMessage();
                log.warn("Access denied for " + replacePermissionName(screen));
                return false;
            }
        }
        return true;
    }

    protected void showAccessDeniedMessage() {
        App.getInstance().getWindowManager().showNotification(
                messages.getMessage(AppConfig.getMessagesPack(), "accessDenied.message"),
                Frame.NotificationType.WARNING);
    }

    /**
     * Maps three known screen ids to the entity create permission they need. Any other id is
     * passed to the ENTITY_OP check unchanged.
     */
    protected String replacePermissionName(String permName) {
        switch (permName) {
            case "tm$Task.edit":
                return "tm$Task:create";
            case "docCreatorItem":
                return "df$SimpleDoc:create";
            case "contractCreatorItem":
                return "df$Contract:create";
            default:
                return permName;
        }
    }

    protected boolean isFromPortalCalling() {
        // Only the exact, case-sensitive value "true" marks a link as coming from the portal.
        return requestParams.containsKey("fromPortalCalling")
                && Boolean.TRUE.toString().equals(requestParams.get("fromPortalCalling"));
    }
}

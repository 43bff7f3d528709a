package com.telsaria.thesis.gui.processaction.doc;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.workflow.core.entity.Card;

import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SendPortalRegistrationNotification implements Callable<Boolean> {

    private Log log = LogFactory.getLog(SendPortalRegistrationNotification.class);

    private Map<String, Object> params;

    public SendPortalRegistrationNotification(Map<String, Object> params) {
        this.params = params;
    }


    @Override
    public Boolean call() throws Exception {
        Card card = (Card) params.get("card");

        // Non-SimpleDoc cards need no portal notification and count as success.
        if (!(card instanceof SimpleDoc)) {
            return true;
        }

        try {
            String successStr = (String) params.get("success");
            // Any value other than the exact string "false", including a missing one, counts as
            // success.
            Boolean success = !"false".equals(successStr);

            DataService dataService = AppBeans.get(DataService.class);

            LoadContext<SimpleDoc> ctx = new LoadContext(SimpleDoc.class)
                    .setView("registration-portal-notification")
                    .setId(card.getId());
            // Reloaded with its own view so the notification has the attributes it needs, not just
            // those of the passed card.
            SimpleDoc doc = dataService.load(ctx);

            PortalIntegrationService portalIntegrationService = AppBeans.get(PortalIntegrationService.class);
            portalIntegrationService.sendRegistrationFinishedNotification(doc, success, null);
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }

        return true;
    }
}

/*
 * Renders notification templates by prepending shared FreeMarker macro text and exposing each
 * AbstractTemplateMethod bean as a template variable. checkInit runs init once, at application
 * start or on first use, loading the macro files named by thesis.notificationTemplates and
 * indexing the methods by FreeMarker name. processTemplate writes the methods and default values
 * into the caller's map in place, then renders macros plus template through
 * FreemarkerTemplateProcessor.
 */
package com.telsaria.thesis.core.notification;

import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DevelopmentException;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.notification.method.AbstractTemplateMethod;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

@Component(NotificationTemplateAPI.NAME)
public class NotificationTemplateBean implements NotificationTemplateAPI {

    protected Log log = LogFactory.getLog(NotificationTemplateBean.class);

    protected String macroString;
    /**
     * Keyed by getFreemarkerName(); when two beans report the same name, the one put later
     * replaces the earlier.
     */
    protected Map<String, AbstractTemplateMethod> methodsByName;

    @Inject
    protected Messages messages;
    @Inject
    protected UserSessionSource userSessionSource;
    @Inject
    protected NotificationParamBuilderAPI paramBuilder;
    @Inject
    protected FreemarkerTemplateProcessor freemarkerTemplateProcessor;

    private volatile boolean initialized;

    public NotificationTemplateBean() {
        // Lets initialization happen at application start; checkInit also guards every public call
        // in case one arrives first.
        AppContext.addListener(new AppContext.Listener() {
            @Override
            public void applicationStarted() {
                checkInit();
            }

            @Override
            public void applicationStopped() {
            }
        });
    }

    /**
     * Double-checked locking on the volatile flag: the unsynchronized read skips locking once
     * setup is done, and the second check inside the lock stops two threads from both running
     * init. If init throws, initialized stays false and the next call tries again.
     */
    protected void checkInit() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    init();
                    initialized = true;
                }
            }
        }
    }

    protected void init() {
        String templateLocations = AppContext.getProperty("thesis.notificationTemplates");
        if (StringUtils.isBlank(templateLocations)) {
            throw new DevelopmentException("Missing thesis.notificationTemplates config property");
        }
        // Locations are separated by whitespace; each resource's text is appended followed by a
        // newline, in the order listed.
        String[] locations = new StrTokenizer(templateLocations).getTokenArray();
        Resources resources = (Resources) AppBeans.get(Resources.NAME);
        StringBuilder macrosBuilder = new StringBuilder();
        for (String location : locations) {
            macrosBuilder.append(resources.getResourceAsString(location))
                    .append("\n");
        }
        macroString = macrosBuilder.toString();

        methodsByName = new HashMap<>();
        for (AbstractTemplateMethod abstractTemplateMethod : AppBeans.getAll(AbstractTemplateMethod.class).values()) {
            String name = abstractTemplateMethod.getFreemarkerName();
            methodsByName.put(name, abstractTemplateMethod);
        }
    }

    @Override
    public String processTemplate(String template, Map<String, Object> parameters) {
        return processTemplate(template, parameters, null);
    }

    @Override
    public String processTemplate(String templateString, Map<String, Object> parameters, Runnable afterParamProcessing) {
        checkInit();

        // Method entries overwrite caller entries with the same key, and because they go in before
        // addBaseParams, that method then skips filling those keys.
        parameters.putAll(methodsByName);
        addBaseParams(parameters);
        // The callback sees the map with the defaults already filled and can still change it
        // before rendering.
        if(afterParamProcessing != null)
            afterParamProcessing.run();

        return freemarkerTemplateProcessor.processTemplate(macroString + "\n" + templateString, parameters);
    }

    @Override
    public String processSimpleTemplate(String templateString, Map<String, Object> parameters) {
        checkInit();
        parameters.putAll(methodsByName);

        // Unlike processTemplate, no default parameters are added, so the template can only use
        // the caller's entries and the methods.
        return freemarkerTemplateProcessor.processTemplate(macroString + "\n" + templateString, parameters);
    }

    /**
     * Fills each standard key only when it is absent, so a caller's value is kept, even null. The
     * order matters: every builder call receives the map with the entries added before it, so
     * getCard already sees localeParam and getMainMessage sees the card, user and link.
     */
    protected void addBaseParams(Map<String, Object> params) {
        if (!params.containsKey(ParamBuilderConstants.LOCALE))
            params.put(ParamBuilderConstants.LOCALE, paramBuilder.getLocale(params));
        if (!params.containsKey("cardParam"))
            params.put("cardParam", paramBuilder.getCard(params));
        if (!params.containsKey("userParam"))
            params.put("userParam", paramBuilder.getUser(params));
        if(!params.containsKey("participantItemsParam"))
            params.put("participantItemsParam", paramBuilder.getParticipants(params));
        if(!params.containsKey("processOutcomesItemsParam"))
            params.put("processOutcomesItemsParam", paramBuilder.getAvailableProcessOutcomes(params));
        if(!params.containsKey(ParamBuilderConstants.CARD_LINK_PARAM))
            params.put(ParamBuilderConstants.CARD_LINK_PARAM, paramBuilder.getCardLink(params));
        if(!params.containsKey("cardTypeParam"))
            params.put("cardTypeParam", paramBuilder.getOpenCardLinkMsg(params));
        if (!params.containsKey("mainMessage"))
            params.put("mainMessage", paramBuilder.getMainMessage(params));
        if (!params.containsKey("finishBeforeDateParam"))
            params.put("finishBeforeDateParam", paramBuilder.getFinishBeforeDate(params));
        if (!params.containsKey("commentParam"))
            params.put("commentParam", paramBuilder.getUserComment(params));
        if (!params.containsKey("needCommentParam"))
            params.put("needCommentParam", paramBuilder.getNeedUserComment(params));
        if (!params.containsKey("commentUserName"))
            params.put("commentUserName", paramBuilder.getCommentUserName(params));
        // Defaults to OTHER, which getAcquaintanceTemplate in TemplateBuilderBean rejects.
        if (!params.containsKey(ParamBuilderConstants.NOTIFICATION_TYPE))
            params.put(ParamBuilderConstants.NOTIFICATION_TYPE, NotificationScriptType.OTHER);
    }
}

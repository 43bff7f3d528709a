/*
 * Exposes JMX operations that find LoginEndpoint beans in the web application context of the
 * ThesisMessageDispatcherServlet singleton and either clear their login-request caches or list
 * their bean names. Both clear operations fetch the endpoint beans through getEndpoints, may
 * narrow that map to one bean name, and then pass it to the shared loop that calls
 * clearLoginRequestsCache on each endpoint and builds one result line per endpoint. All
 * user-visible text comes from Messages, keyed by the constants below and resolved for the JVM
 * default locale.
 */
package com.telsaria.thesis.portal.jmx;

import com.google.common.base.Predicate;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.thesis.portal.reminder.ws.ThesisMessageDispatcherServlet;
import com.telsaria.thesis.portal.ws.LoginEndpoint;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.annotation.ManagedBean;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.web.context.WebApplicationContext;

@ManagedBean(EndPointsManagerMbean.NAME)
public class EndPointsManager implements EndPointsManagerMbean {

    /**
     * Keys looked up by getMessage: the ok and error keys form each endpoint's status, and the
     * other two are the whole reply when nothing matches.
     */
    protected static final String NO_ENDPOINTS_MESSAGE_KEY = "endPointsManager.noEndpointsMessage";
    protected static final String NO_ENDPOINTS_WITH_GIVEN_NAME_FOUND_MESSAGE_KEY = "endPointsManager.noEndpointsWithGivenNameMessage";
    protected static final String OK_RESULT_MESSAGE_KEY = "endPointsManager.okResult";
    protected static final String ERROR_RESULT_MESSAGE_KEY = "endPointsManager.errorResult";

    @Inject
    protected Messages messages;

    @Override
    public String clearLoginEndPointsBlackList() {
        Map<String, LoginEndpoint> endPoints = getEndpoints();
        // When there is no context or no endpoint is registered, the reply is a single message
        // rather than an empty string.
        if (endPoints.isEmpty())
            return getMessage(NO_ENDPOINTS_MESSAGE_KEY);

        return clearLoginEndPointsBlackList(endPoints);
    }

    @Override
    public String clearLoginEndPointBlackList(final String loginEndPointName) {
        Map<String, LoginEndpoint> endPoints = getEndpoints();
        if (endPoints.isEmpty())
            return getMessage(NO_ENDPOINTS_MESSAGE_KEY);

        // filterKeys gives a view keyed by bean name, and StringUtils.equals is null-safe, so a
        // null name matches no bean name and ends in the not-found message.
        endPoints = Maps.filterKeys(endPoints, new Predicate<String>() {
            @Override
            public boolean apply(@Nullable String input) {
                return StringUtils.equals(input, loginEndPointName);
            }
        });

        if (endPoints.isEmpty())
            return getMessage(NO_ENDPOINTS_WITH_GIVEN_NAME_FOUND_MESSAGE_KEY);

        return clearLoginEndPointsBlackList(endPoints);
    }

    protected String clearLoginEndPointsBlackList(Map<String, LoginEndpoint> endPoints) {
        // The capacity assumes about 64 characters per result line and only sizes the buffer.
        StringBuilder sb = new StringBuilder(endPoints.size() * 64);
        String message = "";
        for (Map.Entry<String, LoginEndpoint> entry : endPoints.entrySet()) {
            // A null endpoint value is skipped and produces no line.
            if (entry.getValue() != null) {
                boolean clearingResult;
                try {
                    clearingResult = entry.getValue().clearLoginRequestsCache();
                } catch (Exception e) {
                    // An endpoint that throws counts as a failure, and the exception text is added
                    // to that endpoint's line.
                    clearingResult = false;
                    message = e.getMessage();
                }

                appendClearLoginBlackListResult(sb, entry, clearingResult, message);
                // The reset keeps one endpoint's exception text from appearing on a later
                // endpoint's line.
                message = "";
            }
        }
        return sb.toString();
    }

    @Override
    public String getLoginEndPointNames() {
        ThesisMessageDispatcherServlet servlet = ThesisMessageDispatcherServlet.getInstance();
        WebApplicationContext context = servlet.getWebApplicationContext();
        // As in getEndpoints, no context yet means no endpoint names to report.
        if (context == null)
            return "";
        // The search covers ancestor contexts and non-singleton beans but does not eagerly
        // initialize lazy or factory beans, and the names are joined one per line.
        String[] endPointNames = BeanFactoryUtils.beanNamesForTypeIncludingAncestors(
                context, LoginEndpoint.class, true, false);
        return ArrayUtils.isEmpty(endPointNames) ? "" : StringUtils.join(endPointNames, '\n');
    }

    protected Map<String, LoginEndpoint> getEndpoints() {
        ThesisMessageDispatcherServlet servlet = ThesisMessageDispatcherServlet.getInstance();
        WebApplicationContext context = servlet.getWebApplicationContext();
        if (context == null)
            return Collections.emptyMap();

        // The result maps bean name to instance, and because includeNonSingletons is true,
        // prototype-scoped endpoints are created for this call.
        return BeanFactoryUtils.beansOfTypeIncludingAncestors(
                context,
                LoginEndpoint.class,
                true,
                false);
    }

    protected void appendClearLoginBlackListResult(StringBuilder sb,
                                                   Map.Entry<String, LoginEndpoint> entry,
                                                   boolean clearingResult,
                                                   String message) {
        // For example, a success gives "loginEndpoint : <ok text>." and a failure with exception
        // message "boom" gives "loginEndpoint : <error text> : boom.".
        sb.append(entry.getKey()).append(" : ");
        if (clearingResult) {
            sb.append(getMessage(OK_RESULT_MESSAGE_KEY));
        } else {
            sb.append(getMessage(ERROR_RESULT_MESSAGE_KEY));
            if (StringUtils.isNotBlank(message)) sb.append(" : ").append(message);
        }
        sb.append(".\n");
    }

    protected String getMessage(String key) {
        // Because of getClass(), a subclass looks the keys up in its own message pack.
        return messages.getMessage(getClass(), key, Locale.getDefault());
    }

}

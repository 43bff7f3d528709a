/* Stand-in for the framework's Vaadin web tier, written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.sys;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.sys.linkhandling.ExternalLinkContext;
import com.telsaria.cuba.web.sys.linkhandling.LinkHandlerProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * Handles an external link to the web client (a URL with an action and parameters such as "screen" and
 * "item"): the first LinkHandlerProcessor bean (in their order) that can handle it does. Made as a
 * prototype bean "cuba_LinkHandler" with the App, the action and the request parameters.
 */
public class LinkHandler {

    public static final String NAME = "cuba_LinkHandler";

    protected App app;
    protected String action;
    protected Map<String, String> requestParams;

    public LinkHandler(App app, String action, Map<String, String> requestParams) {
        this.app = app;
        this.action = action;
        this.requestParams = requestParams;
    }

    public void handle() {
        ExternalLinkContext linkContext = new ExternalLinkContext(requestParams, action, app);
        List<LinkHandlerProcessor> processors = new ArrayList<>(
                AppContext.getApplicationContext().getBeansOfType(LinkHandlerProcessor.class).values());
        AnnotationAwareOrderComparator.sort(processors);
        for (LinkHandlerProcessor processor : processors) {
            if (processor.canHandle(linkContext)) {
                processor.handle(linkContext);
                return;
            }
        }
    }
}

package com.telsaria.thesis.web.sys;

import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.web.AppUI;
import com.vaadin.server.DeploymentConfiguration;
import com.vaadin.server.ServiceException;
import com.vaadin.server.UIClassSelectionEvent;
import com.vaadin.server.UICreateEvent;
import com.vaadin.server.UIProvider;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletService;
import com.vaadin.ui.UI;

import javax.servlet.ServletException;

/**
 * The web client's Vaadin servlet ("thesis_servlet", registered by ThesisWebServletsInitializer): its
 * service is ThesisVaadinServletService; every Vaadin session gets its UIs from the application context's
 * prototype bean "cuba_AppUI".
 */
public class ThesisApplicationServlet extends VaadinServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The registration builder initialises the servlet with its init parameters (the application class, the
     * widget set); the container's own later call, with none of them, is not repeated.
     */
    @Override
    public void init(javax.servlet.ServletConfig servletConfig) throws ServletException {
        if (getService() != null) {
            return;
        }
        super.init(servletConfig);
    }

    /** The widget set the browser loads when the one named is not compiled into the application. */
    public static final String FALLBACK_WIDGETSET = "com.vaadin.v7.Vaadin7WidgetSet";

    /**
     * The servlet's settings; a widget set whose compiled module is not on the class path (the project's own
     * ThesisWidgetset is not built) is replaced by the compiled one of the framework's and compatibility widgets.
     */
    @Override
    protected DeploymentConfiguration createDeploymentConfiguration(java.util.Properties initParameters) {
        String widgetset = initParameters.getProperty("widgetset");
        if (widgetset != null && getClass().getClassLoader()
                .getResource("VAADIN/widgetsets/" + widgetset + "/" + widgetset + ".nocache.js") == null) {
            initParameters.setProperty("widgetset", FALLBACK_WIDGETSET);
        }
        return super.createDeploymentConfiguration(initParameters);
    }

    @Override
    protected VaadinServletService createServletService(DeploymentConfiguration deploymentConfiguration)
            throws ServiceException {
        ThesisVaadinServletService service = new ThesisVaadinServletService(this, deploymentConfiguration);
        service.init();
        return service;
    }

    @Override
    protected void servletInitialized() throws ServletException {
        super.servletInitialized();
        getService().addSessionInitListener(event -> event.getSession().addUIProvider(new AppUIProvider()));
    }

    /** Makes the UIs of a session from the prototype bean "cuba_AppUI". */
    protected static class AppUIProvider extends UIProvider {

        private static final long serialVersionUID = 1L;

        @Override
        @SuppressWarnings("unchecked")
        public Class<? extends UI> getUIClass(UIClassSelectionEvent event) {
            return (Class<? extends UI>) AppContext.getApplicationContext().getType(AppUI.NAME);
        }

        @Override
        public UI createInstance(UICreateEvent event) {
            return (UI) AppContext.getApplicationContext().getBean(AppUI.NAME);
        }
    }
}

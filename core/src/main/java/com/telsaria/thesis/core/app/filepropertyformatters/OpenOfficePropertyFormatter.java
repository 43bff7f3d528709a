/*
 * Writes two custom document properties, tezis_attach_id and tezis_card_id, into a local office
 * file through a running office process over UNO. addCustomProperties wraps the work in an
 * OfficeTask that the office integration runs with a timeout. The task loads the file hidden
 * through loadXComponent, getXComponentLoader and getXDesktop, which reach the office through the
 * provider the task stores in the shared ooResourceProvider field. updateMs97Property adds,
 * overwrites or removes each property. The document is saved in place only when something changed
 * and is otherwise just closed, and a failure while editing properties still closes it.
 */
package com.telsaria.thesis.core.app.filepropertyformatters;

import com.telsaria.reports.libintegration.CubaOfficeIntegration;
import com.telsaria.reports.libintegration.CubaOfficeIntegrationMBean;
import com.telsaria.yarg.exception.OpenOfficeException;
import com.telsaria.yarg.formatters.impl.doc.UnoConverter;
import com.telsaria.yarg.formatters.impl.doc.connector.OfficeResourceProvider;
import com.telsaria.yarg.formatters.impl.doc.connector.OfficeTask;
import com.sun.star.beans.IllegalTypeException;
import com.sun.star.beans.NotRemoveableException;
import com.sun.star.beans.PropertyExistException;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertyContainer;
import com.sun.star.beans.XPropertySet;
import com.sun.star.document.XDocumentProperties;
import com.sun.star.document.XDocumentPropertiesSupplier;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XStorable;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XComponent;
import com.sun.star.sheet.XSpreadsheetDocument;
import com.sun.star.text.XTextDocument;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.util.XCloseable;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Component;

/**
 * Works with local files.
 */
@Component(OpenOfficePropertyFormatter.NAME)
public class OpenOfficePropertyFormatter implements AbstractPropertyFormatter {

    /**
     * Bean name under which this formatter is registered and looked up.
     */
    public static final String NAME = "thesis_OpenOfficePropertyFormatter";

    protected Log log = LogFactory.getLog(OpenOfficePropertyFormatter.class);

    @Inject
    protected CubaOfficeIntegrationMBean officeIntegration;

    /**
     * Set only inside a running task and read by getXDesktop, so the loading helpers work only
     * while a task holds the lock below.
     */
    protected OfficeResourceProvider ooResourceProvider;

    @Override
    public void addCustomProperties(final File doc, final String attachId, final String cardId, String extension) {
        // With no office integration injected the call does nothing and the file is left as it is.
        if (officeIntegration != null) {
            // The task stores the provider it is handed in a field so getXDesktop can reach the
            // office context; tasks on this shared bean are serialized so they do not overwrite
            // each other's provider.
            OfficeTask officeTask = ooResourceProvider -> {
                // Inside the lambda, this is the formatter bean itself, so every task on this bean
                // shares one monitor.
                synchronized (this) {
                try {
                    this.ooResourceProvider = ooResourceProvider;
                    XComponent xComponent = loadXComponent(doc);
                    if (xComponent != null) {
                        boolean isChanged;
                        try {
                        XDocumentPropertiesSupplier docInfoSupplier = UnoRuntime.queryInterface(XDocumentPropertiesSupplier.class, xComponent);
                        XDocumentProperties properties = docInfoSupplier.getDocumentProperties();
                        XPropertyContainer customPropertiesContainer = properties.getUserDefinedProperties();
                        XPropertySet propertySet = UnoRuntime.queryInterface(XPropertySet.class, customPropertiesContainer);

                        isChanged = updateMs97Property("tezis_attach_id", attachId, propertySet, customPropertiesContainer);
                        // The update call is placed before the || so the card property is always
                        // written, even when the attach property already set isChanged to true.
                        // For example, true from the first call and false from the second still
                        // leaves isChanged true.
                        isChanged = updateMs97Property("tezis_card_id", cardId, propertySet, customPropertiesContainer) || isChanged;
                        } catch (com.sun.star.uno.Exception | RuntimeException e) {
                            // The hidden document is closed before the exception is rethrown, so a
                            // failed property edit does not leave it open in the office process.
                            close(xComponent);
                            throw e;
                        }

                        if (isChanged) {
                            saveAndCloseDocument(xComponent);
                        } else {
                            close(xComponent);
                        }
                    }
                } catch (com.sun.star.uno.Exception e) {
                    // UNO exceptions end here as a logged message and do not reach the caller or
                    // the retry below; runtime exceptions pass through.
                    log.error(e.getMessage());
                }
                }
            };

            // Anything that escapes the task or the runner triggers one reconnect through
            // hardReloadAccessPorts and a single second attempt. If that attempt fails too, its
            // exception goes to the caller.
            try {
                ((CubaOfficeIntegration) officeIntegration).runTaskWithTimeout(officeTask, officeIntegration.getTimeoutInSeconds());
            } catch (Exception ex) {
                // Reconnect to the office and retry once
                officeIntegration.hardReloadAccessPorts();
                ((CubaOfficeIntegration) officeIntegration).runTaskWithTimeout(officeTask, officeIntegration.getTimeoutInSeconds());
            }
        }
    }

    public XComponent loadXComponent(File file) throws com.sun.star.lang.IllegalArgumentException, com.sun.star.io.IOException {
        XComponentLoader xComponentLoader = getXComponentLoader();
        PropertyValue[] props = new PropertyValue[1];
        props[0] = new PropertyValue();
        props[0].Name = "Hidden";      // Load in hidden mode
        props[0].Value = true;
        // "_blank" opens the file in a new frame, and the Hidden property keeps that frame
        // invisible.
        return xComponentLoader.loadComponentFromURL(toURL(file), "_blank", 0, props);
    }

    /**
     * @return interface used for loading documents
     * @see OpenOfficePropertyFormatter#loadXComponent(java.io.File)
     */
    public XComponentLoader getXComponentLoader() {
        try {
            return UnoConverter.as(XComponentLoader.class, getXDesktop());
        } catch (com.sun.star.uno.Exception e) {
            throw new OpenOfficeException("Unable to create Open office components.", e);
        }
    }

    /**
     * @return XDesktop object has a set of useful methods
     * @throws com.sun.star.uno.Exception
     */
    protected XDesktop getXDesktop() throws com.sun.star.uno.Exception {
        Object desktopObject = null;

        if (ooResourceProvider != null) {
            // A new Desktop service is created from the component context of the provider stored
            // by the current task. If no task has stored one yet, no instance is created.
            desktopObject = ooResourceProvider.getXComponentContext().getServiceManager().createInstanceWithContext(
                    "com.sun.star.frame.Desktop", ooResourceProvider.getXComponentContext());
        }

        return UnoConverter.as(XDesktop.class, desktopObject);
    }

    protected void saveAndCloseDocument(XComponent xComponent) throws com.sun.star.uno.Exception {
        try {
            XStorable xStorable = null;

            XTextDocument xTextDoc = UnoRuntime.queryInterface(XTextDocument.class, xComponent);
            XSpreadsheetDocument xSheetDoc = UnoRuntime.queryInterface(XSpreadsheetDocument.class, xComponent);

            // Only text and spreadsheet documents get a storable reference. Other document types
            // are closed below without being saved, even when their properties changed.
            if (xTextDoc != null) {
                xStorable = UnoRuntime.queryInterface(XStorable.class, xTextDoc);
            } else if (xSheetDoc != null) {
                xStorable = UnoRuntime.queryInterface(XStorable.class, xSheetDoc);
            }

            if (xStorable != null) {
                PropertyValue[] props = new PropertyValue[2];
                props[0] = new PropertyValue();
                props[0].Name = "Hidden";
                props[0].Value = true;
                props[1] = new PropertyValue();
                props[1].Name = "Overwrite";
                props[1].Value = Boolean.TRUE;
                // Stores back to the document's own location with Overwrite, replacing the
                // original file in place.
                xStorable.storeAsURL(xStorable.getLocation(), props);
            }
        } finally {
            // Runs whether or not storing succeeded, so the document is always released.
            close(xComponent);
        }
    }

    protected void close(XComponent xComponent) throws com.sun.star.uno.Exception {
        XCloseable xCloseable = UnoRuntime.queryInterface(XCloseable.class, xComponent);
        // The true argument hands ownership to any listener that vetoes the close.
        xCloseable.close(true);
    }



    /**
     * Returns true whenever a non-empty value is written, even if it equals the stored one. It
     * returns false only when the value is empty and the property is already absent. For example,
     * an empty cardId with no tezis_card_id property leaves the document untouched.
     */
    protected boolean updateMs97Property(String propertyName, String propertyValue, XPropertySet propertySet, XPropertyContainer customPropertiesContainer)
            throws UnknownPropertyException, PropertyVetoException, WrappedTargetException, com.sun.star.lang.IllegalArgumentException, PropertyExistException, IllegalTypeException, NotRemoveableException {
        boolean isChanged = false;
        if (StringUtils.isEmpty(propertyValue)) {
            if (propertySet.getPropertySetInfo().hasPropertyByName(propertyName)) {
                customPropertiesContainer.removeProperty(propertyName);
                isChanged = true;
            }
        } else {
            if (propertySet.getPropertySetInfo().hasPropertyByName(propertyName)) {
                propertySet.setPropertyValue(propertyName, propertyValue);
            } else {
                // A missing property is created with the attribute flags 16 and the given string
                // value.
                customPropertiesContainer.addProperty(propertyName, (short) 16, propertyValue);
            }
            isChanged = true;
        }

        return isChanged;
    }

    protected String toURL(File file) {
        return "file://" + file.toURI().getRawPath();
    }
}

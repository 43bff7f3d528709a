/*
 * Lists subscriber EDM records in a table and lets the user pull new ones from an operator EDM.
 * Create and edit open in dialogs. The load button opens a single-select operator lookup and
 * passes the chosen operator to the legal document integration service. The table is reloaded only
 * when that service returns at least one subscriber, and any failure is shown as a warning
 * notification rather than an error.
 */
package com.telsaria.thesis.web.ui.legaldoc.subscriber;

import com.google.common.collect.Maps;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.SizeUnit;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.actions.CreateAction;
import com.telsaria.cuba.gui.components.actions.EditAction;
import com.telsaria.thesis.core.entity.OperatorEdm;
import com.telsaria.thesis.core.entity.SubscriberEdm;
import com.telsaria.thesis.core.legaldocintegration.LegalDocIntegrationService;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.collections.CollectionUtils;

public class SubscriberEdmBrowser extends AbstractLookup {

    @Named("subscribersTable.create")
    protected CreateAction createSubscriberEdmAction;

    @Named("subscribersTable.edit")
    protected EditAction editSubscriberEdmAction;

    @Inject
    protected Table subscribersTable;

    @Inject
    protected Button loadSubscribers;

    @Inject
    protected LegalDocIntegrationService legalDocIntegrationService;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        // Create and edit screens for a subscriber open as dialogs rather than as tabs.
        createSubscriberEdmAction.setOpenType(WindowManager.OpenType.DIALOG);
        editSubscriberEdmAction.setOpenType(WindowManager.OpenType.DIALOG);
        initLoadSubscribersAction();
    }

    protected void initLoadSubscribersAction() {
        // The anonymous action and its lookup handler capture this screen, so they can use the
        // injected service, the table and the screen's messages.
        loadSubscribers.setAction(new AbstractAction("loadSubscribers") {

            @Override
            public void actionPerform(Component component) {
                Map<String, Object> params = Maps.newHashMap();
                // Single-select, because the handler below only reads the first item of the
                // returned collection.
                WindowParams.MULTI_SELECT.set(params, false);
                WindowParams.CAPTION.set(params, getMessage("selectOperatorEdmCaption"));
                Window.Lookup.Handler handler = new Window.Lookup.Handler() {
                    @Override
                    public void handleLookup(Collection items) {
                        // CollectionUtils.isEmpty treats null and empty alike, so a lookup that
                        // returns nothing leaves the table untouched.
                        if (CollectionUtils.isEmpty(items)) return;
                        OperatorEdm operatorEdm = (OperatorEdm) items.iterator().next();
                        try {
                            List<SubscriberEdm> subscribers = legalDocIntegrationService.checkEdmSubscribers(operatorEdm);
                            // A null or empty result skips the refresh, so the table keeps its
                            // current rows.
                            if (CollectionUtils.isNotEmpty(subscribers)) {
                                subscribersTable.refresh();
                            }
                        } catch (Exception e) {
                            // Every exception from the service, checked or unchecked, is caught
                            // here and shown as a warning, and the table is not refreshed.
                            showNotification(getMessage("loadSubscribersWarning"), Frame.NotificationType.WARNING);
                        }
                    }

                };

                // The lookup opens as an 800 by 600 pixel dialog, and the handler runs when the
                // user picks an operator.
                openLookup("ts$OperatorEdm.lookup", handler, WindowManager.OpenType.DIALOG.setHeight("600").setWidth("800")
                        .setWidthUnit(SizeUnit.PIXELS).setHeightUnit(SizeUnit.PIXELS), params);
            }

        });

    }

}

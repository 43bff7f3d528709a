/*
 * Edits an organization through a tab sheet whose tabs are prepared on demand. init adds a counter
 * to the attachments tab that also keeps the item's hasAttachments flag in step with the
 * attachments datasource. It then registers a tab change listener for the lazy tabs and makes inn
 * and kpp required when application integration is enabled. The accounts tab is set up once, and
 * the log tab each time it is selected.
 */
package com.telsaria.thesis.web.ui.organization;

import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractEditor;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.thesis.core.config.AppIntegrationConfig;
import com.telsaria.thesis.core.entity.Organization;
import com.telsaria.thesis.web.ui.account.AccountsFrame;
import com.telsaria.thesis.web.ui.common.CardTabSheetHelper;
import com.telsaria.thesis.web.ui.entitylogframe.EntityLogFrame;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.workflow.core.entity.Attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

public class OrganizationEditor<T extends Organization> extends AbstractEditor<T> {

    /**
     * Names of tabs that are already set up; only the accounts tab is ever added, so the log tab
     * is never skipped.
     */
    private List<String> initializedTabs = new ArrayList<>();

    @Inject
    protected Datasource<T> organizationDs;

    @Inject
    protected CollectionPropertyDatasourceImpl<Attachment, UUID> attachmentsDs;

    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected Messages messages;

    @Inject
    protected TabSheet tabsheet;

    @Inject
    protected TextField inn;

    @Inject
    protected TextField kpp;

    @Inject
    protected CardTabSheetHelper cardTabSheetHelper;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Each time the helper invokes this callback, the flag is recomputed from the attachment
        // count: one or more gives true, and zero gives false.
        cardTabSheetHelper.addCounterOnTab(attachmentsDs, tabsheet, "attachmentsTab", (tabName, caption) -> {
            if (attachmentsDs.getItemIds().size() > 0) {
                ((Organization) getItem()).setHasAttachments(true);
            } else {
                ((Organization) getItem()).setHasAttachments(false);
            }
        });

        initLazyTabs();

        AppIntegrationConfig appIntegrationConfig = configuration.getConfigCached(AppIntegrationConfig.class);
        // Required flags are only added here, so when integration is disabled, inn and kpp keep
        // whatever requirement the screen defines.
        if (appIntegrationConfig.getEnabled()) {
            inn.setRequired(true);
            inn.setRequiredMessage(messages.getMessage(OrganizationEditor.class, "innRequired"));
            kpp.setRequired(true);
            kpp.setRequiredMessage(messages.getMessage(OrganizationEditor.class, "kppRequired"));
        }

    }

    protected void initLazyTabs() {
        tabsheet.addSelectedTabChangeListener(e -> {
            TabSheet.Tab newTab = e.getSelectedTab();
            String tabName = newTab.getName();
            if ("accountsTab".equals(tabName)) {
                // The frame is bound to organizationDs through the organization property and
                // initialized only once; selecting the tab again reuses it.
                if (!initializedTabs.contains(tabName)) {
                    AccountsFrame accountsFrame = (AccountsFrame) ThesisWindowsHelper.getFrameById(this, "accountsFrame");
                    accountsFrame.setPropertyName("organization");
                    accountsFrame.setParentDs(organizationDs);
                    accountsFrame.init();
                    initializedTabs.add(tabName);
                }
            }

            // This frame is initialized again on every selection, each time with the item
            // currently held in organizationDs.
            if ("organizationLogTab".equals(tabName)) {
                EntityLogFrame organizationLogFrame = (EntityLogFrame) ThesisWindowsHelper.getFrameById(this, "organizationLogFrame");
                organizationLogFrame.init(Collections.singletonMap(WindowParams.ITEM.toString(), organizationDs.getItem()));
            }
        });
    }

}

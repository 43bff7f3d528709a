/*
 * Resolution form for simple documents. Before the base init runs, it puts the passed card into
 * the "cardDs" datasource and preloads a fixed attachment type as the default. It then adds a scan
 * action to the attachment popup and removes the single-file "create" action unless the workflow
 * config enables it. When applied to several cards, it adds all of them to cardDs and copies every
 * property change made on the main card onto each item. An edit made once therefore reaches every
 * card.
 */
package com.telsaria.thesis.web.ui.simpledoc;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.Notifications;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.WfConfig;
import com.telsaria.workflow.gui.app.base.ResolutionForm;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.util.Map;

import javax.inject.Inject;

public class SimpleDocResolutionForm extends ResolutionForm {

    protected Card card;
    protected CollectionDatasourceImpl cardDs;

    @Inject
    protected DataService dataService;
    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;
    @Inject
    protected Configuration configuration;

    @Inject
    protected Metadata metadata;
    @Inject
    protected Notifications notifications;

    @Override
    public void init(Map<String, Object> params) {
        cardDs = (CollectionDatasourceImpl) getDsContext().get("cardDs");

        // The caller must pass the card under the "card" key. A different type fails this cast
        // with a `ClassCastException`.
        card = (Card) params.get("card");
        cardDs.valid();
        cardDs.setItem(card);

        // hack: set attachmentType default value
        LoadContext<AttachmentType> ctx = new LoadContext<>(AttachmentType.class).setView("_local");
        // Loads the attachment type with the "_local" view by a fixed id and assigns it before
        // `super.init(params)` runs.
        ctx.setQueryString("select at from wf$AttachmentType at where at.id = :id")
                .setParameter("id", UuidProvider.fromString("6c9c8ccc-e761-11df-94cb-6f884bc56e70"));
        this.attachmentType = dataService.load(ctx);

        super.init(params);

        final PopupButton createPopup = (PopupButton) getComponent("createAttachBtn");
        Table attachmentsTable = (Table) getComponent("attachmentsTable");
        AttachmentCreator creator = createAttachmentCreator();
        // The scan action works on the attachments table through this form's attachment creator.
        // Its params exclude the same attachment types as multi-upload.
        createPopup.addAction(scanningActionsTools.createScanAction(attachmentsTable, this, creator,
                getScanningActionParams()));

        // The base popup may not contain "actions.New", so the lookup is null-checked before its
        // caption is replaced with the main message.
        if (createPopup.getAction("actions.New") != null) {
            createPopup.getAction("actions.New").setCaption(messages.getMainMessage("actions.New"));
        }

        WfConfig wfConfig = configuration.getConfig(WfConfig.class);
        if (!wfConfig.getOneAttachmentUploaderEnabled()) {
            createPopup.removeAction(createPopup.getAction("create"));
        }
    }

    /**
     * Starts from an empty map, so the scan action receives only the excluded-type entries.
     */
    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> scanningActionParams = Maps.newHashMap();
        attachmentTypeTools.addExcludedAttachmentTypes(scanningActionParams);
        return scanningActionParams;
    }

    @Override
    protected Map<String, Object> getMultiUploadActionParams() {
        // Keeps the base params and adds the same exclusions, so the scan and multi-upload actions
        // hide the same attachment types.
        Map<String, Object> multiUploadActionParams = super.getMultiUploadActionParams();
        attachmentTypeTools.addExcludedAttachmentTypes(multiUploadActionParams);
        return multiUploadActionParams;
    }

    @Override
    protected void applyToCards() {
        super.applyToCards();

        // Only when the inherited map is present are its cards added and the change propagation
        // wired up.
        if (cardAssignmentInfoMap != null) {
            for (Card c: cardAssignmentInfoMap.keySet()) {
                cardDs.addItem(c);
            }

            // When a property changes on the main card, the same property and value are written to
            // every item in cardDs, the main card included. For example, with three cards loaded,
            // setting one property on `card` sets it on all three.
            cardDs.addItemPropertyChangeListener(e -> {
                if (e.getItem().equals(card)) {
                    for (Object key : cardDs.getItemIds()) {
                        InstanceUtils.setValueEx(cardDs.getItem(key),
                                e.getProperty(), e.getValue());
                    }
                }
            });
        }
    }
}

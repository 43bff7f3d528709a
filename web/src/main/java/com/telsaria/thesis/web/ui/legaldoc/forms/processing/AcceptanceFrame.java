/*
 * Edits the single AcceptanceData record tied to a card, or shows it read-only. init stores the
 * card, wires listeners that show or hide dependent fields, then loads the card's record; if there
 * is none and the frame is editable, it creates one with defaults, and it binds the result to
 * acceptanceDataDs. Every visibility change goes through setComponentVisible, which toggles a
 * component and its "Label" companion together. init must run before commit or getAcceptanceData.
 */
package com.telsaria.thesis.web.ui.legaldoc.forms.processing;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.components.AbstractFrame;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GridLayout;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.thesis.core.entity.AcceptanceData;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.AcceptanceResult;
import com.telsaria.thesis.core.enums.AcceptedBy;
import com.telsaria.thesis.core.enums.EdmDocumentFormat;

import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class AcceptanceFrame extends AbstractFrame {

    @Inject
    protected GridLayout mainGrid;

    @Inject
    protected LookupField<AcceptanceResult> acceptanceResult;

    @Inject
    protected LookupField<AcceptedBy> acceptedBy;

    @Inject
    protected Label sourceOfAuthorityLabel;

    @Inject
    protected Datasource<AcceptanceData> acceptanceDataDs;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    protected TsCard card;

    /**
     * Component ids hidden only when acceptedBy is RECEIVER; each needs a matching "<id>Label"
     * component.
     */
    protected List<String> personDataComponentNames = Lists.newArrayList(
            "name", "secondName", "patronymic", "position",
            "sourceOfAuthority", "otherData");

    /**
     * Component ids shown only when acceptedBy is FOREIGN_ORG_EMPLOYEE.
     */
    protected List<String> organizationDataComponents = Lists.newArrayList("organization", "organizationSourceOfAuthority");

    public void init(TsCard card, EdmDocumentFormat edmDocumentFormat, boolean readonly) {
        init(card, Sets.newHashSet(edmDocumentFormat), readonly);
    }

    public void init(TsCard card, Collection<EdmDocumentFormat> edmDocumentFormatSet, boolean readonly) {
        // Set before loading, because loadAcceptanceData queries by this card's id.
        this.card = card;

        initAcceptanceResultField();

        initAcceptedByField(edmDocumentFormatSet);

        AcceptanceData acceptanceData = loadAcceptanceData();
        // A new record is made only for an editable frame; a read-only frame with no stored record
        // binds a null item.
        if (acceptanceData == null && !readonly) {
            acceptanceData = metadata.create(AcceptanceData.class);
            acceptanceData.setCard(card);
            acceptanceData.setSourceOfAuthority(getDefaultSourceOfAuthority());
            acceptanceData.setReceivingDate(timeSource.currentTimestamp());
        } else if (acceptanceData != null){
            // A loaded record gets its dependent visibility set here, because the listeners
            // registered above react only to later value changes.
            setAcceptedByRelatedComponentsVisibility(acceptanceData.getAcceptedBy());
            setComponentVisible("disagreements", acceptanceData.getAcceptanceResult().equals(AcceptanceResult.WITH_DISAGREEMENTS));
        }

        acceptanceDataDs.setItem(acceptanceData);

        // Read-only mode locks every Editable component and clears the modified flag, so nothing
        // is reported as changed.
        if (readonly){
            for (Component component : getComponents()){
                if (component instanceof Editable){
                    ((Editable)component).setEditable(false);
                }
            }
            ((DatasourceImplementation)acceptanceDataDs).setModified(false);
        }
    }

    protected String getDefaultSourceOfAuthority(){
        return getMessage("AcceptanceFrame.defaultSourceOfAuthority");
    }

    protected void initAcceptanceResultField() {
        acceptanceResult.addValueChangeListener(e -> setComponentVisible("disagreements",
                e.getValue() == AcceptanceResult.WITH_DISAGREEMENTS));
    }

    /**
     * Example: {ACT_552_ORDER} hides the field, but {ACT_552_ORDER, NON_FORMALIZED} keeps it
     * visible.
     */
    protected void initAcceptedByField(Collection<EdmDocumentFormat> edmDocumentFormatSet) {
        // the acceptedBy field is hidden when the act format is the only one
        if (edmDocumentFormatSet.size() == 1 && edmDocumentFormatSet.contains(EdmDocumentFormat.ACT_552_ORDER)){
            setComponentVisible("acceptedBy", false);
        }
        acceptedBy.addValueChangeListener(e -> setAcceptedByRelatedComponentsVisibility(e.getValue()));
    }

    /**
     * Traced cases: RECEIVER hides the person and organization fields; FOREIGN_ORG_EMPLOYEE shows
     * both groups; INDIVIDUAL shows the person fields except position; null shows the person
     * fields and hides the organization fields.
     */
    protected void setAcceptedByRelatedComponentsVisibility(AcceptedBy value) {
        for (String personDataComponentName : personDataComponentNames){
            setComponentVisible(personDataComponentName, !AcceptedBy.RECEIVER.equals(value));
        }
        for (String organizationDataComponent : organizationDataComponents){
            setComponentVisible(organizationDataComponent, AcceptedBy.FOREIGN_ORG_EMPLOYEE.equals(value));
        }
        if (AcceptedBy.INDIVIDUAL.equals(value)){
            setComponentVisible("position", false);
        }
    }

    /**
     * Both componentName and componentName + "Label" must exist in the frame.
     */
    protected void setComponentVisible(String componentName, boolean visible){
        getComponentNN(componentName).setVisible(visible);
        getComponentNN(componentName + "Label").setVisible(visible);
    }

    /**
     * Returns false without writing when validation fails; the commit task calls this on the UI
     * thread and stops on false.
     */
    protected boolean commit(){
        if (isValid() && acceptanceDataDs != null) {
            acceptanceDataDs.commit();
            return true;
        }
        return false;
    }

    /**
     * Fetches the card's record with the "edit" view; init treats a null result as "no record
     * yet".
     */
    protected AcceptanceData loadAcceptanceData() {
        LoadContext<AcceptanceData> loadContext = new LoadContext(AcceptanceData.class);
        loadContext.setQueryString("select d from ts$AcceptanceData d where d.card.id = :cardId")
                .setParameter("cardId", card.getId());
        loadContext.setView("edit");

        DataManager dataManager = AppBeans.get(DataManager.NAME);
        return dataManager.load(loadContext);
    }

    public AcceptanceData getAcceptanceData(){
        return acceptanceDataDs == null ? null : acceptanceDataDs.getItem();
    }

    public Datasource<AcceptanceData> getAcceptanceDataDs() {
        return acceptanceDataDs;
    }
}

/*
 * Shows the registration start transition form and saves the registration data the user edits on
 * it. init wraps the main pane in a scroll box, loads a fresh copy of the card into cardDs and
 * configures the office data frame for registration. When the "commit" action fires,
 * fillCommitContextCollections copies the edited values into a TempRegistrationData, reloads the
 * card, applies the values to the fresh copy and commits it together with its office data and
 * addressees. doCommit refuses to proceed if someone else changed the registered flag meanwhile or
 * if no document kind is chosen.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.web.ui.docoffice.DocOfficeDataFrame;
import com.telsaria.workflow.core.entity.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;

public class RegistrationStartForm extends TsTransitionForm {

    @Inject
    protected Datasource<Doc> cardDs;
    @Inject
    protected Datasource<DocOfficeData> docOfficeDataDs;

    @Inject
    protected DocOfficeDataFrame docOfficeDataFrame;
    @Inject
    protected DataService dataService;


    @Inject
    protected BoxLayout mainTab;
    @Inject
    protected ComponentsFactory componentsFactory;

    /**
     * Working copy of the card that the form edits; it is replaced by a freshly loaded instance in
     * init and again on every commit.
     */
    protected Doc doc;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // mainPane is taken out of the tab and put back inside a scroll box that expands to fill
        // the tab, so a tall form scrolls instead of being clipped.
        mainTab.remove(mainPane);

        ScrollBoxLayout scrollBoxLayout = componentsFactory.createComponent(ScrollBoxLayout.class);
        scrollBoxLayout.add(mainPane);
        scrollBoxLayout.setId("mainPaneScrollBox");
        mainTab.add(scrollBoxLayout);
        mainTab.expand(scrollBoxLayout);

        mainPane.getComponentNN("cardRolesFrame").setHeight("150px");

        // The card is reloaded with cardDs's own view so the form edits a full instance; doCommit
        // later compares against this instance's registered flag.
        doc = reloadCard(card);
        cardDs.setItem(doc);
        // The document kind is made required here, and doCommit also enforces it.
        docOfficeDataFrame.defineRequiredField("docOfficeDocKind", true, null);
        docOfficeDataFrame.setDocNumButtonVisible(false);
        docOfficeDataFrame.setNumbersRequirementProcessingAllowed(false);
        // init(doc) runs after the required-field and visibility flags are set and before
        // setAddresseesEditable, so the frame builds its fields with those settings.
        docOfficeDataFrame.init(doc);
        docOfficeDataFrame.setAddresseesEditable();
        docOfficeDataFrame.setNumbersVisibilityProcessingAllowed(false);
        // The picker's OPEN action is removed, so the office file can be chosen here but not
        // opened from this form; if the component or the action is absent, nothing is changed.
        ActionsHolder officeFileLookup = (ActionsHolder) docOfficeDataFrame.getComponent("officeFile");
        if (officeFileLookup != null) {
            Action action = officeFileLookup.getAction(PickerField.ActionType.OPEN.getId());
            if (action != null) {
                officeFileLookup.removeAction(action);
            }
        }

        // On "commit" the data is saved through dataService in one CommitContext, apart from the
        // card datasource.
        addListener(actionId -> {
            if ("commit".equals(actionId)) {
                List<Entity> toCommit = new ArrayList<>();
                List<Entity> toRemove = new ArrayList<>();
                fillCommitContextCollections(toCommit, toRemove);
                CommitContext commitContext = new CommitContext(toCommit, toRemove);
                dataService.commit(commitContext);
            }
        });
    }

    /**
     * Collects the entities to save and to delete. The edited values are read from the current doc
     * before doc is replaced by a reload, and then written onto the reloaded instance. Reversing
     * these steps would read values from the fresh copy and lose the user's edits.
     */
    protected void fillCommitContextCollections(List<Entity> toCommit, List<Entity> toRemove) {
        DatasourceImplementation<DocOfficeDataAddressee> addresseesDs =
                (DatasourceImplementation) getDsContext().get("docOfficeDataAddresseesDs");

        TempRegistrationData tempRegistrationData = createTempRegistrationData();
        fillTempRegistrationData(tempRegistrationData);
        doc = reloadCard(card);
        processTempRegistrationData(tempRegistrationData, toCommit);
        // Addressees deleted in the addressee table are queued for removal; without that
        // datasource nothing is removed.
        if (addresseesDs != null) {
            toRemove.addAll(addresseesDs.getItemsToDelete());
        }
    }

    /**
     * Runs the two checks before the inherited commit; returning false shows a notification and
     * stops the transition.
     */
    @Override
    protected boolean doCommit() {
        if (isDocCurrentlyRegistered()) {
            showNotification(getMessage("docConcurrentlyRegistered.caption"), Frame.NotificationType.ERROR);
            return false;
        }
        if (doc.getDocOfficeDocKind() == null) {
            showNotification(getMessage("fillDocOfficeDocKind"), Frame.NotificationType.WARNING);
            return false;
        }
        return super.doCommit();
    }

    /**
     * Loads the card again and reports a concurrent change when its registered value differs from
     * the one in the working copy, for example null in the form but true in the database.
     * Objects.equals treats two nulls as equal.
     */
    private boolean isDocCurrentlyRegistered() {
        Doc reloadedDoc = reloadCard(this.card);
        return !Objects.equals(reloadedDoc.getRegistered(), doc.getRegistered());
    }

    protected Doc reloadCard(Card card) {
        LoadContext<? extends Doc> ctx = new LoadContext(cardDs.getMetaClass());
        ctx.setId(card.getId()).setView(cardDs.getView());
        return (Doc) cardDs.getDataSupplier().load(ctx);
    }

    /**
     * Reads the office data item from the "docOfficeDataDs" datasource, or null if that datasource
     * is absent, plus the kind and tracking number from the current doc.
     */
    protected TempRegistrationData fillTempRegistrationData(TempRegistrationData tempRegistrationData) {
        Datasource<DocOfficeData> docOfficeDataDs = getDsContext().get("docOfficeDataDs");
        tempRegistrationData.setDocOfficeData(docOfficeDataDs != null ? docOfficeDataDs.getItem() : null);
        tempRegistrationData.setDocOfficeDocKind(doc.getDocOfficeDocKind());
        tempRegistrationData.setPostTrackingNumber(doc.getPostTrackingNumber());
        return tempRegistrationData;
    }

    /**
     * Separate factory method so a subclass can supply its own TempRegistrationData.
     */
    protected TempRegistrationData createTempRegistrationData() {
        return new TempRegistrationData();
    }

    /**
     * Writes the saved values onto the reloaded doc and fills in missing dates. For OUTCOME or
     * INCOME, whichever of the outcome and income dates is null is set to now. For INTERNAL, only
     * a null income date is set. Other kinds leave both dates unchanged.
     */
    protected void processTempRegistrationData(TempRegistrationData tempRegistrationData, List<Entity> toCommit) {
        doc.setDocOfficeDocKind(tempRegistrationData.getDocOfficeDocKind());
        doc.setDocOfficeData(tempRegistrationData.getDocOfficeData());
        doc.setPostTrackingNumber(tempRegistrationData.getPostTrackingNumber());
        if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind()) || DocOfficeDocKind.INCOME.equals(doc.getDocOfficeDocKind())) {
            if (doc.getOutcomeDate() == null)
                doc.setOutcomeDate(timeSource.currentTimestamp());
            if (doc.getIncomeDate() == null)
                doc.setIncomeDate(timeSource.currentTimestamp());
        } else if (DocOfficeDocKind.INTERNAL.equals(doc.getDocOfficeDocKind()) && doc.getIncomeDate() == null)
            doc.setIncomeDate(timeSource.currentTimestamp());
        toCommit.add(doc);
        // Addressee rows with neither an addressee nor a contact person are dropped from the
        // collection, so only filled rows are committed along with the office data.
        if (tempRegistrationData.getDocOfficeData() != null) {
            if (tempRegistrationData.getDocOfficeData().getDocOfficeDataAddressees() != null) {
                List<DocOfficeDataAddressee> addressesToRemove = new ArrayList<>();
                for (DocOfficeDataAddressee addressee : tempRegistrationData.getDocOfficeData().getDocOfficeDataAddressees()) {
                    if (addressee.getAddressee() == null && addressee.getOfficeContactPersonTo() == null) {
                        addressesToRemove.add(addressee);
                    }
                }
                tempRegistrationData.getDocOfficeData().getDocOfficeDataAddressees().removeAll(addressesToRemove);
            }
            toCommit.add(tempRegistrationData.getDocOfficeData());
            if (tempRegistrationData.getDocOfficeData().getDocOfficeDataAddressees() != null) {
                for (DocOfficeDataAddressee addressee : tempRegistrationData.getDocOfficeData().getDocOfficeDataAddressees()) {
                    if (addressee.getAddressee() == null && addressee.getOfficeContactPersonTo() == null)
                        continue;
                    toCommit.add(addressee);
                }
            }
        }
    }

}

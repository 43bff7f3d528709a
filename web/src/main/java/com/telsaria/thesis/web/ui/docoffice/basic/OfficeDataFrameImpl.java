/*
 * Drives the office-registration part of a document card as a companion to an OfficeDataFrame,
 * sharing that frame's components, datasources and services. The constructor takes the document,
 * its office data and its access rules from the frame and then injects the fields;
 * initOfficeFrameComponents must run afterwards to wire lookup and open actions, listeners and the
 * initial visibility and required state. Later edits reach cardPropertyChanged (card properties)
 * and docOfficeDataPropertyChanged (office data properties). From there they trigger
 * duplicate-number checks through the office data service, refresh the numerator caption and the
 * office file list, and reset the correspondent pickers and addressees. The doc and docOfficeData
 * fields are state shared by most methods, and isDuplicateDocNo and isReservationNumber expose the
 * latest number check to callers.
 */
package com.telsaria.thesis.web.ui.docoffice.basic;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.BeanLocator;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.WindowParams;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.SearchField;
import com.telsaria.cuba.gui.components.SearchPickerField;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.config.WindowInfo;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.gui.screen.OpenMode;
import com.telsaria.cuba.gui.sys.CompanionDependencyInjector;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.app.OrgStructureService;
import com.telsaria.thesis.core.app.RussianPostLoaderService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Company;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Department;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.Employee;
import com.telsaria.thesis.core.entity.FieldInfo;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.PostTrackerSearchResult;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.exception.RussianPostLoaderException;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;
import com.telsaria.thesis.web.ui.basic.params.ThesisScreenParameters;
import com.telsaria.thesis.web.ui.docoffice.RegistrationValidationForm;
import com.telsaria.thesis.web.util.ThesisWindowsHelper;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * T bounds the item type of docOfficeDataDs; docOfficeData holds the office data typed as the base
 * class and is what most methods read and write.
 */
public class OfficeDataFrameImpl<T extends DocOfficeData> {

    /**
     * The injected fields are filled by the CompanionDependencyInjector run at the end of the
     * constructor, from the owning frame, so they are null until construction finishes.
     */
    @Inject
    protected PickerField<OfficeFile> officeFile;
    @Inject
    protected LookupField docOfficeDocKind;
    @Inject
    protected LookupPickerField officeExecutor;
    @Inject
    protected LookupPickerField officeSignedBy;
    @Inject
    protected PickerField employeeExecutor;
    @Inject
    protected Label officeSignedByLabel;
    @Inject
    protected Label officeExecutorLabel;
    @Inject
    protected Label employeeExecutorLabel;
    @Inject
    protected Label outcomeNoError;
    @Inject
    protected Label incomeNoLabel;
    @Inject
    protected Label outcomeNoLabel;
    @Inject
    protected Label outcomeAtLabel;
    @Inject
    protected Label incomeAtLabel;
    @Inject
    protected Label numerator;
    @Inject
    protected Label incomeNoError;
    /**
     * May be absent from the frame; setResponsePlanDateVisible checks it for null before each use.
     */
    @Inject
    @Nullable
    protected Label responsePlanDateLabel;
    /**
     * Shown and hidden together with the tracking field and search button by
     * setPostTrackingVisible, which tolerates any of the three being null.
     */
    @Inject
    protected Label postTrackingNumberLabel;
    @Inject
    protected PickerField<Doc> responseToDoc;
    @Inject
    protected PickerField<Entity> sender;
    @Inject
    protected TextField incomeNo;
    @Inject
    protected TextField outcomeNo;
    @Inject
    protected DateField incomeDate;
    @Inject
    protected DateField outcomeDate;
    /**
     * May be absent; only setResponsePlanDateVisible touches it, and only after a null check.
     */
    @Inject
    @Nullable
    protected DateField responsePlanDate;
    @Inject
    protected Button docNumButton;
    @Inject
    protected TextField<String> postTrackingNumber;
    @Inject
    protected Button searchPostTrackingButton;
    /**
     * Not injected: the constructor looks it up by the id "addresseesFrame", and all addressee row
     * creation, removal, cleaning and repainting is delegated to it.
     */
    protected AddresseesFrame<T> addresseesFrame;
    @Inject
    protected Label doubleRegistration;
    @Inject
    protected CollectionDatasource contactPersonsDs;
    @Inject
    protected CollectionDatasource companiesDs;
    @Inject
    protected CollectionDatasource departmentsDs;
    @Inject
    protected CollectionDatasource individualsDs;
    @Inject
    protected CollectionDatasource employeeDs;

    /**
     * Holds the addressee rows of the current office data; setResponseToDoc counts them to decide
     * whether to reuse the single row or add one.
     */
    @Inject
    protected CollectionDatasource<DocOfficeDataAddressee, UUID> docOfficeDataAddresseesDs;
    @Inject
    protected CollectionDatasource<OfficeFile, UUID> officeFilesDs;
    /**
     * Its item receives the response plan date reset, and its property changes (sender,
     * officeFile) reach docOfficeDataPropertyChanged and the double-registration listener.
     */
    @Inject
    protected Datasource<T> docOfficeDataDs;
    @Inject
    protected CollectionDatasource numeratorsDs;
    /**
     * The card datasource: its item supplies organization, department and kind for the office file
     * query, and its property changes drive cardPropertyChanged.
     */
    @Inject
    protected Datasource<Doc> cardDs;

    @Inject
    protected Metadata metadata;
    @Inject
    protected Messages messages;
    @Inject
    protected OfficeDataService officeDataService;
    @Inject
    protected OrgStructureService orgStructureService;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected DocService docService;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected RussianPostLoaderService russianPostLoaderService;

    /**
     * The frame served by this companion; it supplies the document, access data, lookup open type,
     * permission flags, messages pack and the dialog and notification helpers.
     */
    protected OfficeDataFrame<T> officeDataFrame;

    /**
     * Captured from the frame at construction and replaceable through setDoc; the number checks
     * and kind logic read the card values from here.
     */
    protected Doc doc;
    protected DocOfficeData docOfficeData;

    /**
     * Provides per-field visibility and the office-editable and post-tracking permissions;
     * fieldIsVisible treats a missing field entry as visible.
     */
    protected DefaultDocAccessData<Doc> accessData;

    /**
     * Result of the most recent number check, read by callers through isDuplicateDocNo(); the
     * listeners rewrite it on each number, date, kind or office file change.
     */
    protected boolean isDuplicateDocNo = false;
    /**
     * Raised only when the service reports RESERVED and lowered only when a check reports neither
     * DUPLICATED nor RESERVED.
     */
    protected boolean isReservationNumber = false;

    /**
     * Per picker, the last params map handed to its lookup; a value listener on the picker writes
     * the picker's current value into that map.
     */
    protected Map<PickerField, Map<String, Object>> correspondentLookupParamsByField = new HashMap<>();
    /**
     * Per picker, the key under which its value is stored in the params map, such as
     * "correspondent" for the sender or "addressee" otherwise.
     */
    protected Map<PickerField, String> correspondentLookupPropertyByField = new HashMap<>();

    /**
     * Reads everything it needs from the frame before injecting, so the injected fields are usable
     * only once the constructor returns.
     */
    public OfficeDataFrameImpl(OfficeDataFrame<T> officeDataFrame) {
        this.officeDataFrame = officeDataFrame;

        addresseesFrame = ThesisWindowsHelper.getFrameById(officeDataFrame, "addresseesFrame");

        doc = officeDataFrame.getDoc();
        docOfficeData = officeDataFrame.getDocOfficeData();
        accessData = officeDataFrame.getAccessData();

        // Fills this companion's @Inject fields from the frame's components and datasources, using
        // the application bean locator for services.
        CompanionDependencyInjector companionDependencyInjector = new CompanionDependencyInjector(officeDataFrame, this);
        companionDependencyInjector.setBeanLocator(AppBeans.get(BeanLocator.class));
        companionDependencyInjector.inject();
    }

    /**
     * Meant to be called once after construction. The actions and listeners are installed first,
     * then the numerator caption, addressees and sender options are filled, and the open-time
     * number check and number access run last, because they read the already bound values.
     */
    public void initOfficeFrameComponents() {
        initOfficeFileLookupAction();

        initContactPersonsFields();
        initResponseToDocField();
        initSenderField();

        initCardDsListener();
        initOfficeFilesDs();
        // Builds the first office file list from the card's organization, department and kind.
        updateOfficeFileDs(Maps.<String, Object>newHashMap());
        initDocNumberButton();
        initDocOfficeDataDsListener();

        // Computes the numerator caption from the office file, or from the configured default for
        // the current kind.
        updateNumeratorValue();
        initAddressees(this);

        // Passing the current sender lets getOptionsDatasource pick the datasource by the sender's
        // type; for a Company sender, companiesDs is refreshed and the value is re-set on the
        // picker.
        initCorrespondentOptionDatasource(sender, docOfficeData.getSender(), doc.getDocOfficeDocKind(), new HashMap<String, Object>());

        // Checks the loaded numbers once at open, since the listeners only react to later changes.
        if (isNumberDuplicated()) {
            showIncomeNoError();
            isDuplicateDocNo = true;
        }

        // Passes the same kind as old and new, so docKindChanged is false and no number or date is
        // cleared or forced at open.
        if (officeDataFrame.getNumbersVisibilityProcessingAllowed()) {
            setNumbersComponentsAccess(doc.getDocOfficeDocKind(), doc.getDocOfficeDocKind());
        }
        // With requirement processing on, only the kind is made required here; the number fields
        // get their required flags in setNumbersComponentsAccess.
        if (officeDataFrame.getNumbersRequirementProcessingAllowed()) {
            docOfficeDocKind.setRequired(true);
            docOfficeDocKind.setRequiredMessage(getMessage("docOfficeDocKindMsg"));
        } else {
            // With requirement processing off, outcome number, outcome date and sender become
            // optional here, and setNumbersComponentsAccess does not make them required again,
            // because it sets required flags only under requirement processing.
            outcomeNo.setRequired(false);
            outcomeDate.setRequired(false);
            sender.setRequired(false);
        }

        setResponsePlanDateVisible(doc.getDocOfficeDocKind());

        initPostTracking();

        addChangingDoubleRegistrationDsListener();
        initVoiceControl();
    }

    /**
     * The income date command depends on the kind currently in the kind field (internal or not),
     * so this runs again whenever the voice companions are recreated.
     */
    protected void initVoiceControl() {
        VoiceCompanionsRepository.voiceCompanion(outcomeDate).setComponentCommand(getMessage("outgoingDateCommand"));
        VoiceCompanionsRepository.voiceCompanion(incomeDate).setComponentCommand((docOfficeDocKind.getValue() == DocOfficeDocKind.INTERNAL) ? getMessage("internalDateCommand") : getMessage("incomingDateCommand"));
    }

    /**
     * Passes this companion so the addressees frame can call back into it.
     */
    protected void initAddressees(OfficeDataFrameImpl<T> officeDataFrameImplementation) {
        addresseesFrame.init(officeDataFrameImplementation);
    }

    /**
     * Two listeners are needed because outcome number and date live on the card, while the sender
     * lives on the office data.
     */
    protected void addChangingDoubleRegistrationDsListener() {
        cardDs.addItemPropertyChangeListener(e -> {
            // A double-registration mark no longer holds once the outgoing number, outgoing date
            // or sender it was matched on changes.
            if (doc.getDoubleRegistered() && ("outcomeNo".equals(e.getProperty()) || "outcomeDate".equals(e.getProperty()))) {
                doc.setDoubleRegistered(false);
                doubleRegistration.setVisible(false);
            }
        });

        docOfficeDataDs.addItemPropertyChangeListener(e -> {
            // Same reset as above, triggered by a sender change on the office data.
            if (doc.getDoubleRegistered() && "sender".equals(e.getProperty())) {
                doc.setDoubleRegistered(false);
                doubleRegistration.setVisible(false);
            }
        });
    }

    /**
     * The lookup action is added only when the picker is editable at init time; a picker that
     * becomes editable later does not get it.
     */
    protected void initOfficeFileLookupAction() {
        if (officeFile.isEditable()) {
            officeFile.addAction(new AbstractAction(PickerField.LookupAction.NAME) {
                @Override
                public void actionPerform(Component component) {
                    officeDataFrame.openLookup("df$OfficeFile.lookup",
                            items -> {
                                // Only the first selected office file is used; an empty or null
                                // selection leaves both the office data and the picker unchanged.
                                if (items != null && items.size() > 0) {
                                    OfficeFile officeFile = (OfficeFile) items.iterator().next();
                                    docOfficeData.setOfficeFile(officeFile);
                                    // Sets both the entity and the picker, so the office data
                                    // holds the file even if the picker is not bound to it.
                                    OfficeDataFrameImpl.this.officeFile.setValue(officeFile);
                                }
                            },
                            officeDataFrame.getLookupOpenType(),
                            getOfficeFileLookupParameters()
                    );
                }

                @Override
                public String getIcon() {
                    return "components/pickerfield/images/lookup-btn.png";
                }
            });
        }
    }

    /**
     * The window is handed to the listener before the listener is registered, so the listener's
     * close handling can read the form it belongs to.
     */
    public void openRegistrationValidationForm(RegistrationValidationFormCloseListener closeListener) {
        RegistrationValidationForm window = (RegistrationValidationForm) getOfficeDataFrame().openWindow("registrationValidation.form",
                WindowManager.OpenType.DIALOG, getRegistrationValidationParams());
        closeListener.setWindow(window);
        window.addListener(closeListener);
    }

    /**
     * Passes the outgoing number and date, the sender and the income number as they currently
     * stand on doc and docOfficeData.
     */
    protected Map<String, Object> getRegistrationValidationParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("outcomeNo", doc.getOutcomeNo());
        params.put("outcomeDate", doc.getOutcomeDate());
        params.put("sender", docOfficeData.getSender());
        params.put("incomeNo", doc.getIncomeNo());
        return params;
    }

    /**
     * Subclasses implement the close handling and read the form from window, which
     * openRegistrationValidationForm sets.
     */
    public static abstract class RegistrationValidationFormCloseListener implements Window.CloseListener {
        protected RegistrationValidationForm window;

        public void setWindow(RegistrationValidationForm window) {
            this.window = window;
        }
    }

    /**
     * Department and kind are added only when set; organization is always added, even when null.
     */
    protected Map<String, Object> getOfficeFileLookupParameters() {
        Map<String, Object> params = new HashMap<>();
        if (doc.getDepartment() != null) {
            ThesisScreenParameters.DEPARTMENT.set(params, doc.getDepartment());
        }
        if (doc.getDocOfficeDocKind() != null) {
            ThesisScreenParameters.DOC_KIND.set(params, doc.getDocOfficeDocKind());
        }

        ThesisScreenParameters.ORGANIZATION.set(params, doc.getOrganization());
        return params;
    }


    /**
     * The executor picker always gets the lookup and open actions; the signer picker gets them
     * only when access data lets it be visible. Each loses its clear action.
     */
    protected void initContactPersonsFields() {
        // The lookup passes the office data's "sender" value as the "company" screen parameter
        // (see ContactPersonLookupAction).
        officeExecutor.addAction(getContractPersonLookupAction(officeExecutor, "sender"));
        officeExecutor.addOpenAction();
        officeExecutor.removeAction("clear");

        if (fieldIsVisible(officeSignedBy)) {
            officeSignedBy.addAction(getContractPersonLookupAction(officeSignedBy, "sender"));
            officeSignedBy.addOpenAction();
            officeSignedBy.removeAction("clear");
        }
    }

    /**
     * Factory method for ContactPersonLookupAction instances.
     */
    protected ContactPersonLookupAction getContractPersonLookupAction(LookupPickerField field, String property) {
        return new ContactPersonLookupAction(field, property);
    }

    protected void initResponseToDocField() {
        createResponseToDocLookupAction();
        createResponseToDocOpenAction();
    }

    protected void createResponseToDocLookupAction() {
        // Creates the lookup action as a prototype bean, passing the picker and the frame as
        // constructor arguments.
        responseToDoc.addAction((Action) AppBeans.getPrototype("thesis_ResponseToDocLookupAction", new Object[]{responseToDoc, officeDataFrame}));
    }

    protected void createResponseToDocOpenAction() {
        // The standard open action is removed first so it can be replaced by one whose open type
        // follows the frame's lookup open type.
        responseToDoc.removeAction(responseToDoc.getAction(PickerField.OpenAction.NAME));

        if (WindowManager.OpenType.DIALOG.equals(officeDataFrame.getLookupOpenType())) {
            responseToDoc.addAction(new PickerField.OpenAction(responseToDoc) {
                @Override
                public WindowManager.OpenType getEditScreenOpenType() {
                    // The open type is checked again when the action runs, so if the frame's
                    // lookup open type is no longer DIALOG by then, the inherited open type is
                    // used instead of the 1100×750 resizable dialog.
                    if (WindowManager.OpenType.DIALOG.equals(officeDataFrame.getLookupOpenType())) {
                        WindowManager.OpenType openType = new WindowManager.OpenType(OpenMode.DIALOG);
                        openType.setWidth(1100f);
                        openType.setHeight(750f);
                        openType.setResizable(true);
                        return openType;
                    } else {
                        return super.getEditScreenOpenType();
                    }
                }
            });
        } else {
            responseToDoc.addOpenAction();
        }
    }

    public void initSenderField() {
        // A missing office data is treated as having no sender, which hides both the
        // contact-person and the employee fields.
        Correspondent senderValue = (docOfficeData == null) ? null : docOfficeData.getSender();

        setContactPersonsVisible(senderValue != null && senderValue instanceof Company);
        setEmployeePersonsVisible(senderValue != null && senderValue instanceof Employee);

        if (senderValue instanceof Company) {
            // Loads only the contact persons of that company, passed under the "sender" parameter.
            contactPersonsDs.refresh(Collections.singletonMap("sender", senderValue));
        }

        // The sender lookup passes the current value under "correspondent" with the "senderSelect"
        // caption, where other correspondent pickers use "addressee" and "addresseeSelect".
        CorrespondentLookupAction senderLookupAction = new CorrespondentLookupAction(sender) {
            @Override
            protected Map<String, Object> getScreenParams() {
                return getCorrespondentLookupParams(pickerField, "correspondent", "senderSelect");
            }
        };
        senderLookupAction.setLookupScreenOpenType(WindowManager.OpenType.THIS_TAB);
        sender.addAction(senderLookupAction);

        // The custom open action is added only when the picker already has a standard one, so a
        // sender picker declared without an open action stays without one.
        if (sender.getAction(PickerField.OpenAction.NAME) != null) {
            sender.addAction(createSenderOpenAction(sender));
        }

        addSenderFieldListener();
    }

    protected void addSenderFieldListener() {
        sender.addValueChangeListener(e -> {
            if (isResponseAddresseeEqualsValue(e.getPrevValue(), e.getValue())) {
                responseToDoc.setValue(null);
            }
        });
    }

    /**
     * Only for incoming documents: the response-to document is dropped when the sender changes to
     * someone who is not one of that document's addressees.
     */
    protected boolean isResponseAddresseeEqualsValue(@Nullable Object prevValue, @Nullable Object value) {
        // Example: on an incoming card answering a document addressed to company A, changing the
        // sender from A to B clears responseToDoc, while changing it to A keeps it. The prevValue
        // and value are compared by reference, so re-setting the same instance never clears.
        return docOfficeDocKind.getValue() != null &&
                DocOfficeDocKind.INCOME.equals(docOfficeDocKind.getValue()) &&
                value != prevValue &&
                !isAnyAddresseeEqualsValue(value);
    }

    /**
     * Reports false when there is no response document, no office data on it, or no addressees,
     * and compares each addressee to the value with equals.
     */
    protected boolean isAnyAddresseeEqualsValue(@Nullable Object value) {
        Doc responseDoc = responseToDoc.getValue();
        if (responseDoc != null && responseDoc.getDocOfficeData() != null &&
                responseDoc.getDocOfficeData().getDocOfficeDataAddressees() != null &&
                !responseDoc.getDocOfficeData().getDocOfficeDataAddressees().isEmpty()) {
            for (DocOfficeDataAddressee addressee : responseDoc.getDocOfficeData().getDocOfficeDataAddressees()) {
                if (addressee.getAddressee() != null && addressee.getAddressee().equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void setContactPersonsVisible(boolean visible) {
        // Only fields that access data allows to be visible are toggled, so a field hidden by
        // access rules is never shown here.
        if (fieldIsVisible(officeExecutor)) {
            officeExecutor.setVisible(visible);
            officeExecutorLabel.setVisible(visible);
        }
        if (fieldIsVisible(officeSignedBy)) {
            officeSignedBy.setVisible(visible);
            officeSignedByLabel.setVisible(visible);
        }
    }

    protected void setEmployeePersonsVisible(boolean visible) {
        // The open action is added and, for non-search pickers, the clear action removed on every
        // call, whether the field is being shown or hidden.
        if (fieldIsVisible(employeeExecutor)) {
            employeeExecutor.setVisible(visible);
            employeeExecutorLabel.setVisible(visible);
            employeeExecutor.addOpenAction();
            if (!(employeeExecutor instanceof SearchField)) {
                employeeExecutor.removeAction("clear");
            }
        }
    }

    /**
     * A field with no access info is treated as visible; a null field never is.
     */
    public boolean fieldIsVisible(Field field) {
        if (field == null) {
            return false;
        }

        // The access entry is looked up by the field's bound meta property, so the field must be
        // bound to a datasource property.
        FieldInfo fieldInfo = accessData.getFieldInfo(field.getMetaPropertyPath().getMetaProperty());
        return fieldInfo == null || fieldInfo.getVisible();
    }

    /**
     * Checked by CorrespondentLookupAction before opening the lookup; this implementation permits
     * it unconditionally.
     */
    protected boolean correspondentLookupAllowed() {
        return true;
    }

    /**
     * When the value's type maps to a known datasource, that datasource is used, and the picker is
     * made editable temporarily so the value can be set even on a read-only field. Otherwise the
     * datasource is chosen by doc kind and the value is left untouched. Search pickers are not
     * refreshed, since they load on typing.
     */
    public void initCorrespondentOptionDatasource(PickerField picker, Object value,
                                                  DocOfficeDocKind docOfficeDocKind, Map<String, Object> params) {
        // Pickers that are not LookupFields are left untouched. Example: an incoming card with a
        // null sender gets null from getOptionsDatasource, so the switch gives the sender
        // companiesDs. An Employee value instead maps straight to employeeDs, and the value is set
        // on the picker.
        if (picker instanceof LookupField) {
            CollectionDatasource ds = getOptionsDatasource(value);
            LookupField lookupField = (LookupField) picker;
            if (ds == null) {
                //Customize options datasource and set value
                if (docOfficeDocKind != null) {
                    // Income: sender from companies, others from employees. Outcome: sender from
                    // employees, others from companies. Internal: all from employees. With no kind
                    // set, the picker is left as it is.
                    switch (docOfficeDocKind) {
                        case INCOME:
                            if (sender.equals(picker)) {
                                ds = getIncomeSenderCorrespondentOptionDatasource();
                            } else {
                                ds = employeeDs;
                            }
                            break;
                        case OUTCOME:
                            if (sender.equals(picker)) {
                                ds = employeeDs;
                            } else {
                                ds = getOutcomeNotSenderCorrespondentOptionDatasource();
                            }
                            break;
                        case INTERNAL:
                            ds = employeeDs;
                            break;
                    }
                    if (!(lookupField instanceof SearchPickerField) && ds != null) {
                        ds.refresh(params);
                    }
                    lookupField.setOptionsDatasource(ds);
                }
            } else {
                // Saves editability and restores it after setValue, so a read-only picker ends
                // read-only while still showing the value.
                boolean editable = picker.isEditable();
                picker.setEditable(true);
                if (!(lookupField instanceof SearchPickerField)) {
                    ds.refresh(params);
                }
                lookupField.setOptionsDatasource(ds);
                picker.setValue(value);
                picker.setEditable(editable);
            }
        }
    }

    /**
     * Hook for the option list of an incoming card's sender; companies here.
     */
    protected CollectionDatasource getIncomeSenderCorrespondentOptionDatasource() {
        return companiesDs;
    }

    /**
     * Hook for the option list of non-sender correspondents on outgoing cards; companies here.
     */
    protected CollectionDatasource getOutcomeNotSenderCorrespondentOptionDatasource() {
        return companiesDs;
    }

    /**
     * For an unrecognised value, companies are the fallback only while the kind is unset;
     * otherwise null makes the caller pick by kind.
     */
    protected CollectionDatasource getOptionsDatasource(Object entity) {
        // Example: a Department maps to departmentsDs, and a null entity on a card with no kind
        // maps to companiesDs. A null entity on a card with a kind maps to null, which sends the
        // caller into the doc-kind switch.
        CollectionDatasource result = null;
        if (entity instanceof Company) {
            result = companiesDs;
        } else if (entity instanceof Individual) {
            result = individualsDs;
        } else if (entity instanceof Employee) {
            result = employeeDs;
        } else if (entity instanceof Department) {
            result = departmentsDs;
        }
        if (doc.getDocOfficeDocKind() == null && result == null) {
            return companiesDs;
        }
        return result;
    }

    protected void initCardDsListener() {
        // Forwards each card property change with its old and new value to cardPropertyChanged.
        cardDs.addItemPropertyChangeListener(e -> cardPropertyChanged(e.getProperty(), e.getPrevValue(), e.getValue()));
    }

    /**
     * Number and date checks apply only to the kinds that use them: income number and date for
     * incoming and internal cards, outcome number and date for outgoing cards. A department or
     * organization change rebuilds the office file list.
     */
    protected void cardPropertyChanged(String property, Object prevValue, Object value) {
        if ("docOfficeDocKind".equals(property)) {
            DocOfficeDocKind docKind = (DocOfficeDocKind) value;
            docOfficeKindChanged(prevValue, docKind);
        } else if ("incomeNo".equals(property) && (doc.getDocOfficeDocKind() == DocOfficeDocKind.INCOME ||
                doc.getDocOfficeDocKind() == DocOfficeDocKind.INTERNAL)) {
            // A null number clears the error without calling the service; the date checked is the
            // one already stored on the card.
            if (value != null && isDocNumExists((String) value, doc.getDocOfficeDocKind(), officeFile.getValue(), doc.getIncomeDate())) {
                showIncomeNoError();
                isDuplicateDocNo = true;
            } else {
                incomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        } else if ("outcomeNo".equals(property) && doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME) {
            // Mirrors the income-number case, using the outcome date stored on the card and the
            // outcome error label.
            if (value != null && isDocNumExists((String) value, doc.getDocOfficeDocKind(), officeFile.getValue(), doc.getOutcomeDate())) {
                showOutcomeNoError();
                isDuplicateDocNo = true;
            } else {
                outcomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        } else if ("incomeDate".equals(property) && (doc.getDocOfficeDocKind() == DocOfficeDocKind.INCOME ||
                doc.getDocOfficeDocKind() == DocOfficeDocKind.INTERNAL)) {
            // Re-checks the stored number against the new date, because a number may be unique
            // within one date range but not another.
            if (value != null && isDocNumExists(doc.getIncomeNo(), doc.getDocOfficeDocKind(), officeFile.getValue(), doc.getIncomeDate())) {
                showIncomeNoError();
                isDuplicateDocNo = true;
            } else {
                incomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        } else if ("outcomeDate".equals(property) && doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME) {
            // Re-checks the stored outcome number against the new outcome date; a null date clears
            // the outcome error without a service call.
            if (value != null && isDocNumExists(doc.getOutcomeNo(), doc.getDocOfficeDocKind(), officeFile.getValue(), doc.getOutcomeDate())) {
                showOutcomeNoError();
                isDuplicateDocNo = true;
            } else {
                outcomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        } else if ("department".equals(property) || "organization".equals(property)) {
            // Passes the changed property's name along with the request to rebuild the office file
            // list.
            updateOfficeFileDs(ImmutableMap.<String, Object>of("property", property));
        }
    }

    /**
     * Example: with organization, department and kind all set, the query selects files of that
     * organization whose nomenclature department is in the hierarchy or absent, whose nomenclature
     * kind matches or is absent, and whose state is 10, ordered by nomenclature name. The custom$
     * names are bound from the refresh map by key.
     */
    public void updateOfficeFileDs(Map<String, Object> updateParams) {
        Map<String, Object> params = new HashMap<>();
        // The query always gets a where clause: with no organization, "o.id is null" matches
        // nothing, so the later " and ..." clauses can be appended unconditionally and the list
        // stays empty until an organization is chosen.
        StringBuilder sb = new StringBuilder("select o from df$OfficeFile o ");
        if (cardDs.getItem().getOrganization() != null) {
            if (cardDs.getItem().getDepartment() != null) {
                sb.append("left join o.nomenclature.department d" +
                        "    where o.nomenclature.organization.id = :custom$organizationId" +
                        "   and (d.id in :custom$departments or d is null)");
                // The department filter covers the whole hierarchy returned for the card's
                // department, plus files whose nomenclature has no department at all.
                params.put("departments", orgStructureService.getDepartmentsHierarchy(cardDs.getItem().getDepartment()));
            } else {
                sb.append("where o.nomenclature.organization.id = :custom$organizationId");

            }
            // Added in both the department and no-department branches, since both query fragments
            // reference it.
            params.put("organizationId", cardDs.getItem().getOrganization().getId());
        } else {
            sb.append("where o.id is null");
        }
        if (cardDs.getItem().getDocOfficeDocKind() != null) {
            // The doc-kind parameter is bound from the docOfficeDocKind component rather than from
            // params, so files with no doc kind stay visible for every kind.
            sb.append(" and (o.nomenclature.docKind = :component$docOfficeDocKind or o.nomenclature.docKind is null)");
        }

        // Only office files whose state is 10 are offered; the value is compared as stored and is
        // not interpreted here.
        sb.append(" and o.state = 10 order by o.nomenclature.name");
        // The query is replaced on each call, so the list always reflects the card's current
        // organization, department and kind.
        officeFilesDs.setQuery(sb.toString());
        officeFilesDs.refresh(params);
    }

    /**
     * The error is shown only while the document is explicitly unregistered; a null registered
     * flag counts as not false, so the label stays hidden.
     */
    protected void showIncomeNoError() {
        if (BooleanUtils.isFalse(doc.getRegistered())) {
            incomeNoError.setVisible(true);
        }
    }

    protected void showOutcomeNoError() {
        if (BooleanUtils.isFalse(doc.getRegistered())) {
            outcomeNoError.setVisible(true);
        }
    }

    /**
     * Sets the error text of both labels, because the caller decides which label to show.
     * DUPLICATED also raises isDuplicateDocNo, RESERVED raises only isReservationNumber, and any
     * other state clears both flags.
     */
    protected boolean isDocNumExists(String docNum, DocOfficeDocKind docKind, OfficeFile officeFile, Date regDate) {
        // Asks the service once and maps its answer onto both error labels and the two flags.
        OfficeDataService.DocRegistrationNumberState state = getDocumentNumberRegistrationState(docNum, docKind, officeFile, regDate);
        if (OfficeDataService.DocRegistrationNumberState.DUPLICATED.equals(state)) {
            outcomeNoError.setValue(getMessage("duplicateNoError"));
            incomeNoError.setValue(getMessage("duplicateNoError"));
            isDuplicateDocNo = true;
            return true;
        } else if (OfficeDataService.DocRegistrationNumberState.RESERVED.equals(state)) {
            outcomeNoError.setValue(getMessage("reservNumber"));
            incomeNoError.setValue(getMessage("reservNumber"));
            isReservationNumber = true;
            return true;
        }
        // Reached when the service reports neither state, for example a free number, so both flags
        // drop. A DUPLICATED result leaves isReservationNumber unchanged, so it can still be true
        // from an earlier RESERVED result.
        isDuplicateDocNo = false;
        isReservationNumber = false;
        return false;
    }

    /**
     * Single place where the service is called, passing the current doc with the number, kind,
     * office file and date; subclasses can override the check here.
     */
    protected OfficeDataService.DocRegistrationNumberState getDocumentNumberRegistrationState(String docNum, DocOfficeDocKind docKind, OfficeFile officeFile, Date regDate) {
        return officeDataService.isDocumentNumberExists(doc, docNum, docKind, officeFile, regDate);
    }

    /**
     * Outgoing documents are checked by outcome number and date, every other kind by income number
     * and date. With no kind set the check is skipped and reports false.
     */
    protected boolean isNumberDuplicated() {
        if (doc.getDocOfficeDocKind() == null)
            return false;
        // Example: an internal card with number N and date D is checked as (N, INTERNAL, current
        // office file, D), while an outgoing card uses its outcome number and outcome date.
        Date regDate = doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME ? doc.getOutcomeDate() : doc.getIncomeDate();
        String number = doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME ? doc.getOutcomeNo() : doc.getIncomeNo();
        return isDocNumExists(number, doc.getDocOfficeDocKind(), officeFile.getValue(), regDate);
    }

    /**
     * Order matters: visibility and numerator are updated first, then number access; the
     * correspondent components are refilled and the office file is cleared last, because the file
     * list depends on the new kind.
     */
    protected void docOfficeKindChanged(Object prevValue, DocOfficeDocKind doDocKind) {
        setResponsePlanDateVisible(doDocKind);
        // When post tracking is not allowed, its components keep the visibility initPostTracking
        // gave them.
        if (accessData.isPostTrackingAllowed()) {
            setPostTrackingVisible(getPostTrackingVisibleDocOfficeDocKinds().contains(doDocKind));
        }
        updateNumeratorValue();
        // Any kind change drops the response-to document, which also triggers the office data's
        // own change handling.
        responseToDoc.setValue(null);

        if (officeDataFrame.getNumbersVisibilityProcessingAllowed()) {
            if (isNumberDuplicated()) {
                if (doDocKind == DocOfficeDocKind.OUTCOME) {
                    showOutcomeNoError();
                } else {
                    // The income error is shown for any non-null kind other than outgoing, so
                    // internal cards use the income label as well.
                    if (doDocKind != null) {
                        showIncomeNoError();
                    }
                }
                isDuplicateDocNo = true;
            } else {
                incomeNoError.setVisible(false);
                outcomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }

            // Passing the previous kind makes docKindChanged true here, unlike at init, so numbers
            // may be cleared and dates defaulted.
            setNumbersComponentsAccess(doDocKind, (DocOfficeDocKind) prevValue);
        }
        // Offers to link a parent income document only for a new outgoing child that has no
        // response-to document yet.
        if (DocOfficeDocKind.OUTCOME.equals(doDocKind) && doc.getParentCard() != null && docOfficeData.getResponseToDoc() == null) {
            checkForParentIncomeDocument();
        }
        refillCorrespondentComponents(prevValue, doDocKind);
        // The old office file may not fit the new kind, so it is dropped and the list is rebuilt.
        docOfficeData.setOfficeFile(null);
        updateOfficeFileDs(Maps.<String, Object>newHashMap());
    }

    /**
     * Switching between incoming and outgoing swaps the sender and addressee roles, so both are
     * cleared. Switching to internal from incoming clears only the sender, and from outgoing only
     * the addressees.
     */
    protected void refillCorrespondentComponents(Object prevValue, DocOfficeDocKind doDocKind) {
        if (DocOfficeDocKind.OUTCOME.equals(doDocKind) && DocOfficeDocKind.INCOME.equals(prevValue) ||
                DocOfficeDocKind.OUTCOME.equals(prevValue) && DocOfficeDocKind.INCOME.equals(doDocKind)) {
            cleanAddressees();
            repaintAddressees();
            docOfficeData.setSender(null);
            initCorrespondentOptionDatasource(sender, null, doDocKind, new HashMap<String, Object>());
        } else if (DocOfficeDocKind.INTERNAL.equals(doDocKind)) {
            if (DocOfficeDocKind.INCOME.equals(prevValue)) {
                docOfficeData.setSender(null);
                initCorrespondentOptionDatasource(sender, null, doDocKind, new HashMap<String, Object>());
            } else if (DocOfficeDocKind.OUTCOME.equals(prevValue)) {
                cleanAddressees();
                repaintAddressees();
            } else if (prevValue == null) {
                // From no kind to internal, the existing addressees are only repainted, and the
                // sender picker gets the employee option list.
                repaintAddressees();
                initCorrespondentOptionDatasource(sender, null, doDocKind, new HashMap<String, Object>());
            }
        } else {
            // Covers every other transition, such as none to incoming or outgoing, internal to
            // incoming or outgoing, or any kind to none: addressees are cleared and the sender
            // picker is emptied.
            cleanAddressees();
            repaintAddressees();
            sender.setValue(null);
            if (doDocKind != null) {
                // Re-chooses the options for the new kind, passing whatever sender the office data
                // still holds.
                initCorrespondentOptionDatasource(sender, (Object) docOfficeData.getSender(), doDocKind, new HashMap<String, Object>());
            } else {
                // With no kind there is nothing to choose from, so a lookup-picker sender loses
                // its options list.
                if (sender instanceof LookupPickerField) {
                    ((LookupPickerField) sender).setOptionsDatasource(null);
                }
            }
        }
    }

    protected void cleanAddressees() {
        addresseesFrame.cleanAddressees();
    }

    protected void repaintAddressees() {
        addresseesFrame.repaintAddressees();
    }

    /**
     * Example: a numerator named with 40 characters is shown as the "numerator" caption, a space
     * and its first 22 characters followed by "...", since abbreviate caps the name at 25
     * characters.
     */
    protected void updateNumeratorValue() {
        Numerator num = getNumerator();
        if (num != null) {
            numerator.setValue(getMessage("numerator") + " " + StringUtils.abbreviate(num.getLocName().getLocalizedCaption(), getAbbreviatedNumeratorLength()));
        } else {
            // An empty caption is shown when no numerator applies, such as a card with no office
            // file numerator and no kind.
            numerator.setValue("");
        }
    }

    /**
     * Hook for the maximum length of the numerator name in the caption.
     */
    protected int getAbbreviatedNumeratorLength() {
        return 25;
    }

    public Numerator getNumerator() {
        Numerator ofNumerator = null;
        // The office file's numerator takes precedence; otherwise the configured default for the
        // kind is used, and null is returned when no kind is set.
        if ((docOfficeData.getOfficeFile() != null) && (docOfficeData.getOfficeFile().getNumerator() != null)) {
            ofNumerator = docOfficeData.getOfficeFile().getNumerator();
        } else {
            // The numerators list is reloaded before the default is read from the cached client
            // configuration.
            numeratorsDs.refresh();
            DefaultEntityConfig defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);

            if (DocOfficeDocKind.INCOME.equals(doc.getDocOfficeDocKind())) {
                return defaultEntityConfig.getIncomeNumeratorDefault();
            } else if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind())) {
                return defaultEntityConfig.getOutcomeNumeratorDefault();
            } else if (DocOfficeDocKind.INTERNAL.equals(doc.getDocOfficeDocKind())) {
                return defaultEntityConfig.getInternalNumeratorDefault();
            }
        }

        return ofNumerator;
    }

    /**
     * oldDocKind may equal doDocKind during initial setup, so docKindChanged is false then and
     * existing numbers and dates are kept.
     */
    protected void setNumbersComponentsAccess(DocOfficeDocKind doDocKind, DocOfficeDocKind oldDocKind) {
        // With no kind, only both error labels are hidden; visibility, editability and required
        // flags stay as they were.
        if (doDocKind == null) {
            incomeNoError.setVisible(false);
            outcomeNoError.setVisible(false);
            return;
        }

        String incomeNoCaption = getMessage("incomeNo");
        String internalNoCaption = getMessage("internalNo");

        boolean numbersRequirementProcessingAllowed = officeDataFrame.getNumbersRequirementProcessingAllowed();
        // Enum identity comparison; at init the same kind is passed twice, which gives false.
        boolean docKindChanged = doDocKind != oldDocKind;

        switch (doDocKind) {
            case INCOME:
                incomeNoLabel.setValue(incomeNoCaption);
                reCreateIncomeNoVoiceCompanion();

                // Incoming cards show both the income box and the outcome box, since they record
                // the sender's outgoing number as well.
                setIncomeBoxVisible(true);
                setOutcomeBoxVisible(true);
                // Dates are forced to now only when requirement processing is on and the kind
                // actually changed; otherwise an empty date is filled only on a kind change.
                setIncomeDefaultDate(doDocKind, docKindChanged, numbersRequirementProcessingAllowed && docKindChanged);
                setOutcomeDefaultDate(doDocKind, (docKindChanged), numbersRequirementProcessingAllowed && docKindChanged);
                // Under requirement processing, the income number and date, the outcome number and
                // date, and the sender all become required. Numbers are wiped only on a real kind
                // change, and the income box is forced visible with its error hidden.
                if (numbersRequirementProcessingAllowed) {
                    incomeNo.setRequired(true);
                    incomeNo.setRequiredMessage(getMessage("incomingNumber.requirementMessage"));
                    incomeDate.setRequired(true);
                    incomeDate.setRequiredMessage(getMessage("incomingDate.requirementMessage"));
                    outcomeNo.setRequired(true);
                    outcomeDate.setRequired(true);
                    sender.setRequired(true);
                    if (docKindChanged) {
                        outcomeNo.setValue(null);
                        incomeNo.setValue(null);
                    }
                    incomeNo.setVisible(true);
                    incomeNoError.setVisible(false);
                    incomeNoLabel.setVisible(true);
                    incomeAtLabel.setVisible(true);
                    incomeDate.setVisible(true);
                } else if (!userSessionTools.isCurrentUserAdministrator()) {
                    setIncomeBoxEditable(false);
                    setOutcomeBoxEditable(true);
                }

                // Captured before the default dates are applied, so that filling an empty editable
                // date on an unmodified card does not mark the card as modified.
                boolean isModified = cardDs.isModified();
                // The cast requires cardDs to be a DatasourceImplementation, the type that offers
                // setModified.
                DatasourceImplementation<Doc> cardDsImpl = (DatasourceImplementation<Doc>) cardDs;
                // Either condition alone resets the modified flag; both check the same
                // pre-captured isModified.
                if (incomeDate.getValue() == null && incomeDate.isEditable() && !isModified) {
                    cardDsImpl.setModified(false);
                }
                if (outcomeDate.getValue() == null && outcomeDate.isEditable() && !isModified) {
                    cardDsImpl.setModified(false);
                }

                break;

            case OUTCOME:
                incomeNoLabel.setValue(incomeNoCaption);
                reCreateIncomeNoVoiceCompanion();
                // The income box's visibility is not set in this branch: it is hidden only below,
                // under requirement processing, and otherwise keeps its current state.
                setOutcomeBoxVisible(true);
                // Unlike the other branches, force here ignores docKindChanged, so the income date
                // is reset to now whenever requirement processing is on.
                setIncomeDefaultDate(doDocKind, docKindChanged, numbersRequirementProcessingAllowed);
                setOutcomeDefaultDate(doDocKind, docKindChanged, numbersRequirementProcessingAllowed && docKindChanged);
                if (numbersRequirementProcessingAllowed) {
                    incomeNo.setRequired(false);
                    incomeDate.setRequired(false);
                    // For outgoing documents under requirement processing, the income number is
                    // always cleared, not only on a kind change.
                    incomeNo.setValue(null);
                    sender.setRequired(false);
                    outcomeNo.setRequired(true);
                    outcomeDate.setRequired(true);
                    setIncomeBoxVisible(false);
                    if (docKindChanged) {
                        outcomeNo.setValue(null);
                    }
                } else {
                    // Without requirement processing, editability is the reverse of the incoming
                    // case for non-administrators: the income box is editable, the outcome box is
                    // not.
                    if (!userSessionTools.isCurrentUserAdministrator()) {
                        setIncomeBoxEditable(true);
                        setOutcomeBoxEditable(false);
                    }
                }
                break;

            case INTERNAL:
                incomeNoLabel.setValue(internalNoCaption);
                reCreateIncomeNoVoiceCompanion();
                if (!userSessionTools.isCurrentUserAdministrator()) {
                    // For non-administrators, internal number fields are editable only when
                    // requirement processing is on.
                    setIncomeBoxEditable(numbersRequirementProcessingAllowed);
                }
                setIncomeDefaultDate(doDocKind, docKindChanged, numbersRequirementProcessingAllowed && (docKindChanged));
                if (numbersRequirementProcessingAllowed) {
                    incomeNo.setRequired(true);
                    incomeNo.setRequiredMessage(getMessage("internalNumber.requirementMessage"));
                    incomeDate.setRequired(true);
                    incomeDate.setRequiredMessage(getMessage("internalDate.requirementMessage"));
                    // Internal documents have no outcome part, so its number and date are cleared
                    // and the outcome box is hidden.
                    outcomeNo.setValue(null);
                    outcomeDate.setValue(null);
                    sender.setRequired(false);
                    incomeNo.setVisible(true);
                    incomeNoLabel.setVisible(true);
                    incomeAtLabel.setVisible(true);
                    incomeDate.setVisible(true);
                    if (docKindChanged) {
                        incomeNo.setValue(null);
                    }
                }
                // Hidden on every internal card, with or without requirement processing, which
                // also hides the outcome error label.
                setOutcomeBoxVisible(false);

                break;
        }
    }

    /**
     * Voice companions are rebuilt because the income number label and the income date command
     * differ between internal and other kinds.
     */
    protected void reCreateIncomeNoVoiceCompanion(){
        // Each component's voice companion is rebuilt before initVoiceControl sets the commands
        // again.
        VoiceCompanionsRepository.getInstance().reCreate(incomeNo);
        VoiceCompanionsRepository.getInstance().reCreate(incomeDate);
        initVoiceControl();
    }

    /**
     * The frame's own editability caps the result, so a read-only frame keeps both fields
     * read-only even when isEditable is true.
     */
    protected void setOutcomeBoxEditable(boolean isEditable) {
        outcomeNo.setEditable(officeDataFrame.isEditable() && isEditable);
        outcomeDate.setEditable(officeDataFrame.isEditable() && isEditable);
    }

    /**
     * Hiding the box also hides its error label; showing it leaves the error label as it was.
     */
    protected void setOutcomeBoxVisible(boolean visible) {
        outcomeNo.setVisible(visible);
        outcomeNoLabel.setVisible(visible);
        outcomeDate.setVisible(visible);
        outcomeAtLabel.setVisible(visible);

        if (!visible) {
            outcomeNoError.setVisible(false);
        }
    }

    /**
     * Same as setOutcomeBoxVisible, applied to the income number and date and the income error
     * label.
     */
    protected void setIncomeBoxVisible(boolean visible) {
        incomeNo.setVisible(visible);
        incomeNoLabel.setVisible(visible);
        incomeDate.setVisible(visible);
        incomeAtLabel.setVisible(visible);

        if (!visible) {
            incomeNoError.setVisible(false);
        }
    }

    /**
     * As with the outcome box, the fields become editable only if the frame is editable too.
     */
    protected void setIncomeBoxEditable(boolean isEditable) {
        incomeNo.setEditable(officeDataFrame.isEditable() && isEditable);
        incomeDate.setEditable(officeDataFrame.isEditable() && isEditable);
    }

    /**
     * force overwrites any existing value with the current timestamp; without it a date is filled
     * only when it is empty and the kind changed.
     */
    protected void setDefaultDate(String field, boolean officeDocKindChanged, boolean force) {
        // Looks the date component up by id, and getComponentNN requires it to exist. Example: an
        // existing date with force off is kept, an empty date after a kind change gets the current
        // timestamp, and force sets the current timestamp regardless.
        DateField dateField = (DateField) officeDataFrame.getComponentNN(field);
        if (force || (dateField.getValue() == null && officeDocKindChanged)) {
            dateField.setValue(timeSource.currentTimestamp());
        }
    }

    protected void setIncomeDefaultDate(DocOfficeDocKind doDocKind, boolean officeDocKindChanged, boolean force) {
        // Applies the defaulting rule to the "incomeDate" component.
        setDefaultDate("incomeDate", officeDocKindChanged, force);
    }

    protected void setOutcomeDefaultDate(DocOfficeDocKind doDocKind, boolean officeDocKindChanged, boolean force) {
        // Applies the defaulting rule to the "outcomeDate" component.
        setDefaultDate("outcomeDate", officeDocKindChanged, force);
    }

    /**
     * Builds a confirmation text from the parent's number, dates formatted as dd.mm.yyyy, its
     * addressees joined by ", " and its sender. Templates are never offered the link.
     */
    protected void checkForParentIncomeDocument() {
        // The service searches the hierarchy starting from the parent card for an incoming office
        // document.
        Doc parentIncomeDoc = docService.getIncomeOfficeDocFromHierarchy(doc.getParentCard());
        if (parentIncomeDoc != null && !doc.getTemplate()) {
            List<DocOfficeDataAddressee> addressees = parentIncomeDoc.getDocOfficeData().getDocOfficeDataAddressees();
            StringBuilder addresseeString = new StringBuilder();
            if (!addressees.isEmpty()) {
                for (DocOfficeDataAddressee addressee : addressees) {
                    // Addressees with a blank name are skipped, so for addressees "A", " " and "B"
                    // the text becomes "A, B".
                    if (StringUtils.isNotBlank(addressee.getAddressee().getName())) {
                        addresseeString.append(addressee.getAddressee().getName()).append(", ");
                    }
                }
                if (addresseeString.length() > 0) {
                    // Drops the trailing ", " left after the last name; for example "A, B, "
                    // becomes "A, B".
                    addresseeString = new StringBuilder(addresseeString.substring(0, addresseeString.length() - 2));
                }
            }

            // The head message receives the parent's entity caption, its formatted income number
            // (empty when blank) and its income date (empty when null).
            String dialogMessage = messages.formatMessage(getClass(), "dialogs.Confirmation.headMsg",
                    messages.getTools().getEntityCaption((parentIncomeDoc).getMetaClass()),
                    (StringUtils.isBlank(parentIncomeDoc.getIncomeNo()) ? "" : formatMessage("dialogs.Confirmation.number", (parentIncomeDoc).getIncomeNo())),
                    (parentIncomeDoc.getIncomeDate() == null ? "" : String.format("%1$td.%1$tm.%1$tY", parentIncomeDoc.getIncomeDate()))
            );
            // The parent's outgoing number and date are appended only when the parent is
            // registered.
            if (parentIncomeDoc.getRegistered()) {
                dialogMessage += " " + messages.formatMessage(getClass(), "dialogs.Confirmation.incomeReg",
                        (StringUtils.isBlank(parentIncomeDoc.getOutcomeNo()) ? "" : parentIncomeDoc.getOutcomeNo()),
                        (parentIncomeDoc.getOutcomeDate() == null ? "" : String.format("%1$td.%1$tm.%1$tY", parentIncomeDoc.getOutcomeDate())));
            }
            // The addressee names and the parent's sender name are appended with no separating
            // space; a missing sender becomes an empty string.
            dialogMessage += messages.formatMessage(getClass(), "dialogs.Confirmation.incomeInfo",
                    addresseeString.toString(),
                    (parentIncomeDoc.getDocOfficeData().getSender() == null ? "" : parentIncomeDoc.getDocOfficeData().getSender().getName())
            );

            // Carries the parent document to the dialog through the params map under
            // "responseToDoc".
            showDialogDocOfficeDocKindValueChangeProcess(getMessage("dialogs.Confirmation.title"), dialogMessage, Collections.<String, Object>singletonMap("responseToDoc", parentIncomeDoc));
        }
    }

    protected void showDialogDocOfficeDocKindValueChangeProcess(String title, String dialogMessage, Map<String, Object> params) {
        Doc responseToDoc = (Doc) params.get("responseToDoc");
        // YES (the default action) links the parent as the response-to document; NO leaves the
        // card unchanged.
        officeDataFrame.showOptionDialog(
                getMessage(title),
                dialogMessage,
                Frame.MessageType.CONFIRMATION,
                new Action[]{
                        new DialogAction(DialogAction.Type.YES, true) {
                            @Override
                            public void actionPerform(Component component) {
                                setResponseToDoc(responseToDoc);
                            }
                        },
                        new DialogAction(DialogAction.Type.NO) {
                            @Override
                            public void actionPerform(Component component) {
                            }
                        }
                }
        );
    }

    /**
     * Reuses the single existing addressee row if there is exactly one, otherwise adds a new row
     * with the response document's sender and executor.
     */
    public void setResponseToDoc(Doc responseToDoc) {
        // The link is stored even when the response document has no sender, in which case the
        // addressees stay untouched.
        docOfficeData.setResponseToDoc(responseToDoc);

        Correspondent sender = responseToDoc.getDocOfficeData().getSender();
        if (sender != null) {
            // Example: with exactly one addressee row, that row's correspondent and contact person
            // are overwritten; with none or with two, a new row is created through the addresses
            // frame.
            if (docOfficeDataAddresseesDs.getItemIds().size() == 1) {
                DocOfficeDataAddressee firstAddressee = docOfficeDataAddresseesDs.getItems().iterator().next();
                firstAddressee.setAddressee(sender);
                firstAddressee.setOfficeContactPersonTo(responseToDoc.getDocOfficeData().getOfficeExecutor());
            } else {
                createDocOfficeDataAddressee(sender, responseToDoc.getDocOfficeData().getOfficeExecutor());
            }

            // Afterwards the addresses frame's removal and repaint run, so the shown rows match
            // the datasource.
            removeAddressees();
            repaintAddressees();
        }
    }

    protected DocOfficeDataAddressee createDocOfficeDataAddressee(Correspondent addressee, ContactPerson officeContactPersonTo) {
        return addresseesFrame.createDocOfficeDataAddressee(addressee, officeContactPersonTo);
    }

    protected void removeAddressees() {
        addresseesFrame.removeAddressees();
    }

    /**
     * The response plan date applies only to incoming non-template documents; hiding it also
     * clears the stored value, but only when the label is present.
     */
    protected void setResponsePlanDateVisible(DocOfficeDocKind docKind) {
        // Templates never show the plan date, whatever their kind.
        boolean visible = DocOfficeDocKind.INCOME == docKind;

        if (doc.getTemplate()) {
            visible = false;
        }

        if (responsePlanDate != null) {
            responsePlanDate.setVisible(visible);

            // A visible plan date becomes read-only when office data is not editable; otherwise
            // its editability is left unchanged.
            if (visible && !accessData.getOfficeEditable()) {
                responsePlanDate.setEditable(false);
            }
        }
        if (responsePlanDateLabel != null) {
            responsePlanDateLabel.setVisible(visible);
            if (!visible) {
                // The value is cleared on the office data item, so a hidden plan date is never
                // kept.
                docOfficeDataDs.getItem().setResponsePlanDate(null);
            }
        }
    }

    public void initOfficeFilesDs() {
        // Item changes of the office file datasource, such as a new selection, go to
        // officeFileChanged.
        officeFilesDs.addItemChangeListener(e -> officeFileChanged(e));
    }

    protected void officeFileChanged(Datasource.ItemChangeEvent<OfficeFile> e) {
        DocOfficeDocKind odk = doc.getDocOfficeDocKind();

        // An item change with the same office file is ignored, so the numerator and duplicate
        // check are not recomputed needlessly.
        if (ObjectUtils.equals(e.getPrevItem(), e.getItem())) {
            return;
        }
        // The numerator may come from the new office file, so the caption is recomputed first.
        updateNumeratorValue();

        // Incoming and internal cards re-check their income number against the new file, and only
        // when an income date is set.
        if ((odk == DocOfficeDocKind.INCOME || odk == DocOfficeDocKind.INTERNAL) && doc.getIncomeDate() != null) {
            if (isDocNumExists(doc.getIncomeNo(), doc.getDocOfficeDocKind(), e.getItem(), doc.getIncomeDate())) {
                showIncomeNoError();
                isDuplicateDocNo = true;
            } else {
                incomeNoError.setVisible(false);
                outcomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        } else if (odk == DocOfficeDocKind.OUTCOME && doc.getIncomeDate() != null) {
            // The outgoing branch tests and passes the income date, not the outcome date, so the
            // check depends on whether incomeDate is set.
            if (isDocNumExists(doc.getOutcomeNo(), doc.getDocOfficeDocKind(), e.getItem(), doc.getIncomeDate())) {
                showOutcomeNoError();
                isDuplicateDocNo = true;
            } else {
                incomeNoError.setVisible(false);
                outcomeNoError.setVisible(false);
                isDuplicateDocNo = false;
            }
        }
    }

    protected void initDocNumberButton() {
        // Any kind change re-enables the registration number button.
        addDocOfficeDocKindListener();
        // Setting the action can change the button's visibility, so the visibility is saved first
        // and restored afterwards.
        boolean visible = docNumButton.isVisible();
        // The action is created as a prototype bean that receives this companion.
        docNumButton.setAction((Action) AppBeans.getPrototype("thesis_getRegistrationNumberAction", new Object[]{this})
        );
        docNumButton.setVisible(visible);
    }

    protected void addDocOfficeDocKindListener() {
        docOfficeDocKind.addValueChangeListener(e -> docNumButton.setEnabled(true));
    }

    protected void initDocOfficeDataDsListener() {
        docOfficeDataDs.addItemPropertyChangeListener(e -> docOfficeDataPropertyChanged(e.getProperty(), e.getPrevValue(), e.getValue()));
    }

    /**
     * A new sender invalidates the contact persons chosen for the old one. The employee executor
     * is kept when the sender becomes null or is an employee.
     */
    protected void docOfficeDataPropertyChanged(String property, Object prevValue, Object value) {
        if ("officeFile".equals(property)) {
            // A new office file can change the numerator, so the registration number button is
            // enabled again.
            docNumButton.setEnabled(true);
        } else if ("sender".equals(property)) {
            if (fieldIsVisible(officeSignedBy)) {
                officeSignedBy.setValue(null);
            }
            if (fieldIsVisible(officeExecutor)) {
                officeExecutor.setValue(null);
            }
            // Example: a sender change from a company to an individual clears the signer, the
            // executor and the employee executor and hides both groups. A change from a company to
            // null clears the signer and executor but keeps the employee executor.
            if (value != null && !(value instanceof Employee)) {
                employeeExecutor.setValue(null);
            }
            setContactPersonsVisible(value instanceof Company);
            setEmployeePersonsVisible(value instanceof Employee);
            if (value instanceof Company) {
                // A company sender needs its own contact persons as options, loaded under the
                // "sender" parameter.
                contactPersonsDs.refresh(Collections.singletonMap("sender", value));
            }
        }
    }

    protected void initPostTracking() {
        // The search action is attached only when the button is present on the frame.
        if (searchPostTrackingButton != null) {
            searchPostTrackingButton.setAction(new AbstractAction("searchPostTracking") {
                @Override
                public void actionPerform(Component component) {
                    searchPostTracking();
                }
            });
        }
        // Visible only when post tracking is allowed and the card's kind is in the post-tracking
        // set, which by default holds only outgoing.
        setPostTrackingVisible(accessData.isPostTrackingAllowed() && getPostTrackingVisibleDocOfficeDocKinds().contains(cardDs.getItem().getDocOfficeDocKind()));
    }

    /**
     * Hook for the kinds that show post tracking; a new set is built on each call.
     */
    protected Collection<DocOfficeDocKind> getPostTrackingVisibleDocOfficeDocKinds() {
        return Sets.newHashSet(DocOfficeDocKind.OUTCOME);
    }

    protected void setPostTrackingVisible(boolean visible) {
        if (postTrackingNumberLabel != null) {
            postTrackingNumberLabel.setVisible(visible);
        }
        if (postTrackingNumber != null) {
            postTrackingNumber.setVisible(visible);
        }
        if (searchPostTrackingButton != null) {
            searchPostTrackingButton.setVisible(visible);
        }
        // Hiding post tracking also discards any tracking number already entered on the card.
        if (!visible && cardDs != null && cardDs.getItem() != null) {
            cardDs.getItem().setPostTrackingNumber(null);
        }
    }

    /**
     * Blank numbers never reach the service. A null result counts as not found; loader errors show
     * their message, while any other exception shows only the generic text.
     */
    public void searchPostTracking() {
        final String trackingNumber = postTrackingNumber.getValue();
        if (StringUtils.isNotBlank(trackingNumber)) {
            try {
                // A result opens "postTrackingWindow" in the current tab with the result under
                // "postTrackerResult".
                PostTrackerSearchResult data = russianPostLoaderService.loadPostTrackInfo(trackingNumber);
                if (data != null) {
                    Map<String, Object> params = new HashMap<>();
                    params.put("postTrackerResult", data);

                    WindowManager manager = App.getInstance().getWindowManager();
                    WindowInfo windowInfo = AppBeans.get(WindowConfig.class).getWindowInfo("postTrackingWindow");

                    manager.openWindow(windowInfo, WindowManager.OpenType.THIS_TAB, params);
                } else {
                    officeDataFrame.showNotification(getMessage("postTrack.NotFound"), Frame.NotificationType.ERROR);
                }
            } catch (RussianPostLoaderException e) {
                // The loader's own error text follows the generic message after " : ".
                officeDataFrame.showNotification(getMessage("postTrack.ErrorMessage") + " : " + e.getMessage(), Frame.NotificationType.ERROR);
            } catch (Exception e) {
                officeDataFrame.showNotification(getMessage("postTrack.ErrorMessage"), Frame.NotificationType.ERROR);
            }
        } else {
            officeDataFrame.showNotification(getMessage("postTrack.EmptyTrackingNumber"), Frame.NotificationType.HUMANIZED);
        }
    }

    /**
     * Builds a lookup that uses the addressee parameter key and caption.
     */
    public CorrespondentLookupAction getCorrespondentLookupAction(PickerField field) {
        return new CorrespondentLookupAction(field);
    }

    /**
     * Choosing one correspondent sets the picker. With several, the first goes to the picker and
     * each remaining one becomes an extra addressee row.
     */
    public class CorrespondentLookupAction extends PickerField.LookupAction {
        public CorrespondentLookupAction(PickerField pickerField) {
            super(pickerField);
        }

        @Override
        public void actionPerform(Component component) {
            if (correspondentLookupAllowed()) {
                // Example: selecting A, B and C puts A on the picker via
                // initCorrespondentOptionDatasource, and B and C become new addressee rows with no
                // contact person. An empty selection changes nothing.
                officeDataFrame.openLookup("df$Correspondent.lookup", items -> {
                    if (items.size() == 1) {
                        Object entity = items.iterator().next();
                        initCorrespondentOptionDatasource(pickerField, entity, doc.getDocOfficeDocKind(), new HashMap<String, Object>());
                    } else if (items.size() > 1) {
                        Iterator it = items.iterator();
                        Object entity = it.next();
                        initCorrespondentOptionDatasource(pickerField, entity, doc.getDocOfficeDocKind(), new HashMap<String, Object>());
                        while (it.hasNext()) {
                            createAddressee((Correspondent) it.next());
                        }
                    }
                }, WindowManager.OpenType.THIS_TAB, getScreenParams());
            }
        }

        /**
         * In dialog mode the correspondent lookup is sized 750 by 600.
         */
        @Override
        public WindowManager.OpenType getLookupScreenOpenType() {
            if (WindowManager.OpenType.DIALOG.equals(officeDataFrame.getLookupOpenType())) {
                WindowManager.OpenType openType = new WindowManager.OpenType(OpenMode.DIALOG);
                openType.setWidth(750f);
                openType.setHeight(600f);
                return openType;
            } else {
                return super.getLookupScreenOpenType();
            }
        }

        /**
         * The sender action overrides this to use "correspondent" and "senderSelect" instead.
         */
        protected Map<String, Object> getScreenParams() {
            return getCorrespondentLookupParams(pickerField, "addressee", "addresseeSelect");
        }

        @Override
        public String getCaption() {
            // The action supplies no caption text.
            return null;
        }
    }

    protected PickerField.OpenAction createSenderOpenAction(PickerField sender) {
        return new SenderOpenAction(sender);
    }

    public class SenderOpenAction extends PickerField.OpenAction {
        public SenderOpenAction(PickerField pickerField) {
            super(pickerField);

            // The sender opens its edit screen the same way the frame opens lookups.
            setEditScreenOpenType(officeDataFrame.getLookupOpenType());
        }

        /**
         * Committing the opened sender fires a sender change that clears the executor and signer
         * fields, so their values are saved before the commit and restored afterwards.
         */
        @Override
        protected void afterCommitOpenedEntity(Entity item) {
            ContactPerson oldOfficeExecutor = officeExecutor != null ?
                    (ContactPerson) officeExecutor.getValue() : null;
            Employee oldExecutor = employeeExecutor != null ?
                    (Employee) employeeExecutor.getValue() : null;
            ContactPerson oldOfficeSignedBy = officeSignedBy != null ?
                    (ContactPerson) officeSignedBy.getValue() : null;
            // The executor, employee executor and signer values are put back after the inherited
            // commit handling has run.
            super.afterCommitOpenedEntity(item);
            officeExecutor.setValue(oldOfficeExecutor);
            employeeExecutor.setValue(oldExecutor);
            officeSignedBy.setValue(oldOfficeSignedBy);
        }
    }

    /**
     * One listener per picker keeps the last map returned for it in sync with the picker, so a
     * lookup opened later receives the current value rather than the value at creation.
     */
    public Map<String, Object> getCorrespondentLookupParams(PickerField<Entity> pickerField, final String property, String caption) {
        HashMap<String, Object> params = new HashMap<>();
        ThesisScreenParameters.CAPTION.set(params, caption);
        ThesisScreenParameters.OPEN_TYPE.set(params, officeDataFrame.getLookupOpenType());
        ThesisScreenParameters.DOC_OFFICE_DOC_KIND.set(params, docOfficeDocKind.getValue());
        ThesisScreenParameters.ORGANIZATION.set(params, doc.getOrganization());
        ThesisScreenParameters.CSV_IMPORT_BUTTON_VISIBLE.set(params, false);
        // The current value is stored under the caller's key, for example "correspondent" for the
        // sender.
        params.put(property, pickerField.getValue());
        // The lookup screen is asked for single selection.
        WindowParams.MULTI_SELECT.set(params, false);

        // Example: the first call for the sender picker adds the listener; a later call replaces
        // the stored map. The listener looks the map and key up on each change, so it always
        // updates the newest map.
        boolean listenerAdded = correspondentLookupParamsByField.containsKey(pickerField);
        correspondentLookupParamsByField.put(pickerField, params);
        correspondentLookupPropertyByField.put(pickerField, property);
        if (!listenerAdded) {
            pickerField.addValueChangeListener(e -> correspondentLookupParamsByField.get(pickerField)
                    .put(correspondentLookupPropertyByField.get(pickerField), pickerField.getValue()));
        }

        return params;
    }

    protected void createAddressee(Correspondent item) {
        // The new row has the given correspondent and no contact person.
        DocOfficeDataAddressee addressee = createDocOfficeDataAddressee(item, null);
        insertDocOfficeDataAddresseeRow(addressee);
    }

    protected void insertDocOfficeDataAddresseeRow(DocOfficeDataAddressee docOfficeDataAddressee) {
        // Insertion is delegated to the addresses frame.
        addresseesFrame.insertDocOfficeDataAddresseeRow(docOfficeDataAddressee);
    }

    public OfficeDataFrame<T> getOfficeDataFrame() {
        return officeDataFrame;
    }

    public DefaultDocAccessData<Doc> getAccessData() {
        return accessData;
    }

    public void setAccessData(DefaultDocAccessData<Doc> accessData) {
        this.accessData = accessData;
    }

    public boolean isDuplicateDocNo() {
        return isDuplicateDocNo;
    }

    public boolean isReservationNumber() {
        return isReservationNumber;
    }

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public DocOfficeData getDocOfficeData() {
        return docOfficeData;
    }

    public void setDocOfficeData(DocOfficeData docOfficeData) {
        this.docOfficeData = docOfficeData;
    }

    /**
     * Messages are resolved against the frame's messages pack, not this class's package.
     */
    protected String getMessage(String key) {
        return messages.getMessage(officeDataFrame.getMessagesPack(), key);
    }

    protected String formatMessage(String key, Object... properties) {
        // Like getMessage, but fills the message's placeholders with the given values.
        return messages.formatMessage(officeDataFrame.getMessagesPack(), key, properties);
    }

    /**
     * Reports false here; a subclass can override it.
     */
    public boolean isResponseToDocShouldBeUpdated() {
        return false;
    }

    /**
     * Passes the office data's value of the given property, the sender in this file, to the
     * contact-person lookup as "company", and reloads the picker's options after the lookup
     * closes.
     */
    protected class ContactPersonLookupAction extends PickerField.LookupAction {
        protected String property;

        public ContactPersonLookupAction(LookupPickerField pickerField, String property) {
            super(pickerField);
            this.property = property;
        }

        @Override
        public void actionPerform(Component component) {
            super.actionPerform(component);
        }

        @Nullable
        @Override
        public Map<String, Object> getLookupScreenParams() {
            // Without office data, no screen parameters are passed.
            return OfficeDataFrameImpl.this.docOfficeData != null ?
                    Collections.<String, Object>singletonMap("company", OfficeDataFrameImpl.this.docOfficeData.getValueEx(property)) : null;
        }

        @Override
        public WindowManager.OpenType getLookupScreenOpenType() {
            // Opens the lookup the same way the frame does.
            return officeDataFrame.getLookupOpenType();
        }

        public void afterCloseLookup(String actionId) {
            // Pickers with no options datasource are skipped.
            CollectionDatasource ds = ((LookupPickerField) pickerField).getOptionsDatasource();
            if (ds != null) {
                ds.refresh();
            }
        }
    }
}

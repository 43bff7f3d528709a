/*
 * A dialog that registers a document card. It reloads the card, fills in registration dates, and
 * on OK runs a chain of checks before saving. The checks run in this order: office-data frame
 * validity, double registration, concurrent registration, closed office file, then custom
 * validators. Double registration opens a validation form and re-enters doCommit once confirmed.
 * Validator failures are shown together in a confirmation dialog that the user may override. The
 * document, its office data, addressees and role changes are then saved in a single commit. A
 * portal notification may follow, and the form closes with "commit", optionally reopening the card
 * editor through a callable from the frame context.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.ActionsHolder;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.PickerField;
import com.telsaria.cuba.gui.components.ValidationException;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.gui.data.impl.CollectionPropertyDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImplementation;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.app.PortalIntegrationService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.DocOfficeDataAddressee;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.web.ui.docoffice.DocOfficeDataFrame;
import com.telsaria.thesis.web.ui.docoffice.basic.OfficeDataFrameImpl;
import com.telsaria.thesis.web.ui.forms.validators.Validator;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.gui.base.action.AbstractForm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

public class RegistrationForm extends AbstractForm {

    @Inject
    protected Datasource<Doc> cardDs;

    @Inject
    protected CollectionPropertyDatasourceImpl<CardRole, UUID> cardRolesDs;

    @Inject
    protected Datasource<DocOfficeData> docOfficeDataDs;

    @Inject
    protected DocOfficeDataFrame docOfficeDataFrame;

    @Inject
    protected DataService dataService;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected OfficeDataService officeDataService;

    protected Doc doc;
    protected Card card;
    /**
     * A HashSet, so the validators run in no guaranteed order, and doCommit collects every failure
     * instead of stopping at the first.
     */
    protected Set<Validator> validators = new HashSet<>();

    /**
     * When true, the current or substituted user is passed to the portal notification; otherwise
     * null is passed.
     */
    protected boolean registrationWithoutProcStart;
    protected boolean reopenEditor;

    @SuppressWarnings("unchecked")
    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        getDialogOptions().setWidth(585);

        // A missing or null parameter counts as false.
        registrationWithoutProcStart = BooleanUtils.isTrue(((Boolean) params.get("registrationWithoutProcStart")));
        card = (Card) params.get("card");
        // Expects a String; Boolean.valueOf yields true only for "true" in any letter case, and a
        // missing key gives false.
        reopenEditor = params.containsKey("reopenEditor") ?
                Boolean.valueOf((String) params.get("reopenEditor")) : false;

        // Edits a freshly loaded copy; its registered flag is the baseline that
        // isDocCurrentlyRegistered later compares against.
        doc = reloadCard(card);
        cardDs.setItem(doc);

        if (docOfficeDataFrame != null) {
            docOfficeDataFrame.init(doc);
        }

        // Removes the picker's open action from the office file field, so the file can be chosen
        // here but not opened.
        ActionsHolder officeFileLookup = docOfficeDataFrame == null ? null : (ActionsHolder) docOfficeDataFrame.getComponent("officeFile");
        if (officeFileLookup != null) {
            Action action = officeFileLookup.getAction(PickerField.ActionType.OPEN.getId());
            if (action != null) {
                officeFileLookup.removeAction(action);
            }
        }

        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                doCommit();
            }

            @Override
            public String getCaption() {
                return RegistrationForm.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                close("close", true);
            }

            @Override
            public String getCaption() {
                return RegistrationForm.this.messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");
            }
        });

        addValidator(new Validator() {
            @Override
            public void validate() throws ValidationException {
                // A duplicate number is accepted when it is a reserved number; the message shows
                // the outcome number for OUTCOME documents and the income number for all other
                // kinds.
                if (docOfficeDataFrame.isDuplicateDocNo() && !docOfficeDataFrame.isReservationNumber()) {
                    String duplicateDocNum = (doc.getDocOfficeDocKind() == DocOfficeDocKind.OUTCOME) ?
                            doc.getOutcomeNo() : doc.getIncomeNo();
                    throw new ValidationException(messages.formatMessage(getClass(), "duplicateDocNum.body",
                            duplicateDocNum));
                }
            }
        });

        updateDocDates();
    }

    /**
     * Sets income and/or outcome dates to the current time depending on the doc kind
     */
    protected void updateDocDates() {
        final Date currentDate = timeSource.currentTimestamp();
        // Without a kind, each date is filled only when its matching number is still empty, e.g.
        // an income number with no outcome number sets just the outcome date. OUTCOME and any kind
        // other than INTERNAL or INCOME get the outcome date.
        if (doc.getDocOfficeDocKind() == null) {
            if (doc.getIncomeNo() == null) {
                doc.setIncomeDate(currentDate);
            }
            if (doc.getOutcomeNo() == null) {
                doc.setOutcomeDate(currentDate);
            }
        } else if (doc.getDocOfficeDocKind().equals(DocOfficeDocKind.INTERNAL)
                || doc.getDocOfficeDocKind().equals(DocOfficeDocKind.INCOME)) {
            doc.setIncomeDate(currentDate);
        } else {
            doc.setOutcomeDate(currentDate);
        }
    }

    /**
     * Loads by id with the datasource's meta class and view, so the result has the same attributes
     * the form shows.
     */
    protected Doc reloadCard(Card card) {
        LoadContext<? extends Doc> ctx = new LoadContext(cardDs.getMetaClass());
        ctx.setId(card.getId()).setView(cardDs.getView());
        return (Doc) cardDs.getDataSupplier().load(ctx);
    }

    protected boolean isDocCurrentlyRegistered() {
        Doc reloadedDoc = reloadCard(card);
        // True when the stored flag differs from the one loaded at init, e.g. loaded false and now
        // true because another session registered it. doc itself is only set registered later, in
        // fillCommitContextCollections.
        return !Objects.equals(reloadedDoc.getRegistered(), doc.getRegistered());
    }

    protected boolean isOfficeFileIsClosed() {
        // State ids are compared numerically, so any state at or above CLOSED blocks registration.
        return docOfficeDataFrame.getDocOfficeData().getOfficeFile() != null &&
                docOfficeDataFrame.getDocOfficeData().getOfficeFile().getState().getId() >= OfficeFileState.CLOSED.getId();
    }

    protected void openRegistrationValidationForm() {
        docOfficeDataFrame.openRegistrationValidationForm(new OfficeDataFrameImpl.RegistrationValidationFormCloseListener() {
            @Override
            public void windowClosed(String actionId) {
                if (window.isRegistreted()) {
                    // Setting the flag makes isDoubleRegistered return false when doCommit
                    // re-runs, so the validation form is not shown again.
                    doc.setDoubleRegistered(true);
                    doCommit();
                }
            }
        });
    }

    protected void doCommit() {
        // Each failed check shows a notification and returns without committing; the form stays
        // open.
        if (!docOfficeDataFrame.isValid()) {
            showNotification(getMessage("validationFail.caption"), docOfficeDataFrame.getMessage(), NotificationType.TRAY);
            return;
        }

        if (isDoubleRegistered()) {
            openRegistrationValidationForm();
            return;
        }

        if (isDocCurrentlyRegistered()) {
            showNotification(getMessage("docConcurrentlyRegistered.caption"), NotificationType.ERROR);
            return;
        }

        if (isOfficeFileIsClosed()) {
            showNotification(getMessage("docsOfficeFileIsClosed"), NotificationType.ERROR);
            return;
        }

        List<ValidationException> exceptions = new ArrayList<>();
        for (Validator validator : validators) {
            try {
                validator.validate();
            } catch (ValidationException e) {
                exceptions.add(e);
            }
        }

        // Choosing YES registers despite the validator failures; NO only dismisses the dialog and
        // leaves the form open.
        if (!exceptions.isEmpty()) {
            // it is possible more then one exception, so we add <hr> to separate exceptions from each other
            final StringBuilder message = new StringBuilder();
            for (ValidationException exception : exceptions) {
                message.append(exception.getMessage()).append("<hr>");
            }
            // deleting last <hr>
            message.delete(message.length() - 4, message.length());
            message.append("\n").append(getMessage("duplicateDocNum.message"));

            showOptionDialog(
                    messages.getMessage(getClass(), "duplicateDocNum.title"),
                    message.toString(),
                    MessageType.CONFIRMATION,
                    new Action[]{
                            new DialogAction(DialogAction.Type.YES, true) {
                                @Override
                                public void actionPerform(Component component) {
                                    makeRegistration();
                                }
                            },
                            new DialogAction(DialogAction.Type.NO)
                    }
            );
        } else {
            makeRegistration();
        }
    }

    protected boolean isDoubleRegistered() {
        // Once the user has confirmed a double registration, the service is not asked again.
        return !doc.getDoubleRegistered() && officeDataService.checkDoubleRegistered(doc, docOfficeDataFrame
                .getDocOfficeData().getSender());
    }

    /**
     * Everything is committed in one context; the notification runs after the commit so its query
     * reads the stored document.
     */
    protected void makeRegistration() {
        List<Entity> toCommit = new ArrayList<>();
        List<Entity> toRemove = new ArrayList<>();

        fillCommitContextCollections(toCommit, toRemove);

        CommitContext commitContext = new CommitContext(toCommit, toRemove);
        dataService.commit(commitContext);

        sendPortalEmailNotificationIfNeeded();

        close("commit", true);
    }

    protected void fillCommitContextCollections(List<Entity> toCommit, List<Entity> toRemove) {
        // Internal documents carry no outcome number or date, so both are cleared before saving.
        if (doc.getDocOfficeDocKind() == DocOfficeDocKind.INTERNAL) {
            doc.setOutcomeNo(null);
            doc.setOutcomeDate(null);
        }
        doc.setRegistered(true);

        final DatasourceImplementation addresseesDs = (DatasourceImplementation) getDsContext().get("docOfficeDataAddresseesDs");
        final DocOfficeData docOfficeData = docOfficeDataDs != null ? docOfficeDataDs.getItem() : null;

        toCommit.add(doc);

        Doc responseTo = null;
        // An outgoing document that answers an incoming one stamps the current time as the
        // incoming document's response date.
        if (DocOfficeDocKind.OUTCOME.equals(doc.getDocOfficeDocKind()) && docOfficeData != null) {
            responseTo = docOfficeData.getResponseToDoc();
        }
        if (responseTo != null && DocOfficeDocKind.INCOME.equals(responseTo.getDocOfficeDocKind())) {
            DocOfficeData responseOfficeData = responseTo.getDocOfficeData();
            if (responseOfficeData == null) {
                // When the related office data is not loaded, it is reloaded with a view holding
                // only responseDate.
                View view = new View(Doc.class).addProperty("docOfficeData",
                        new View(DocOfficeData.class).addProperty("responseDate"));
                responseOfficeData = getDsContext().getDataSupplier().reload(responseTo, view).getDocOfficeData();
            }
            responseOfficeData.setResponseDate(timeSource.currentTimestamp());
            toCommit.add(responseOfficeData);
        }

        if (docOfficeData != null) {
            if (docOfficeData.getDocOfficeDataAddressees() != null) {
                List<DocOfficeDataAddressee> addressesToRemove = new ArrayList<>();
                for (DocOfficeDataAddressee addressee : docOfficeData.getDocOfficeDataAddressees()) {
                    // Addressee rows with neither an addressee nor a contact person are dropped
                    // from the collection before saving.
                    if ((addressee.getAddressee() == null) && (addressee.getOfficeContactPersonTo() == null)) {
                        addressesToRemove.add(addressee);
                    }
                }
                docOfficeData.getDocOfficeDataAddressees().removeAll(addressesToRemove);
            }
            toCommit.add(docOfficeData);
            if (docOfficeData.getDocOfficeDataAddressees()!=null) {
                for(DocOfficeDataAddressee addressee : docOfficeData.getDocOfficeDataAddressees()) {
                    if ((addressee.getAddressee() == null) && (addressee.getOfficeContactPersonTo() == null)) {
                        continue;
                    }
                    toCommit.add(addressee);
                }
            }

            // Pending role creations and updates are saved and role deletions removed, but only
            // when office data exists.
            if (cardRolesDs != null) {
                toCommit.addAll(cardRolesDs.getItemsToCreate());
                toCommit.addAll(cardRolesDs.getItemsToUpdate());

                toRemove.addAll(cardRolesDs.getItemsToDelete());
            }

            // Deletions tracked by the addressees datasource are removed in the same commit.
            if (addresseesDs != null) {
                toRemove.addAll(addresseesDs.getItemsToDelete());
            }
        }
    }

    /**
     * Sends portal registration finished notification if SimpleDoc#fromPortal.
     */
    private void sendPortalEmailNotificationIfNeeded() {
        // Only SimpleDoc can come from the portal; it is reloaded by id, skipping soft-deleted
        // rows, with a view meant for this notification.
        if (doc instanceof SimpleDoc) {
            LoadContext<SimpleDoc> ctx = new LoadContext<>(SimpleDoc.class);
            ctx.setView("registration-portal-notification");
            ctx.setQueryString("select s from df$SimpleDoc s where s.id = :docId and s.deleteTs is null order by s.createTs desc")
                    .setParameter("docId", doc.getId());
            SimpleDoc simpleDoc = dataService.load(ctx);

            // Sent only when the stored fromPortal flag is true; a null flag counts as false.
            if (simpleDoc != null && BooleanUtils.isTrue(simpleDoc.getFromPortal())) {
                PortalIntegrationService portalIntegrationService = AppBeans.get(PortalIntegrationService.class);
                User currentUser = null;
                if (registrationWithoutProcStart) {
                    UserSessionSource userSessionSource = (UserSessionSource) AppBeans.get(UserSessionSource.NAME);
                    if (null != userSessionSource) {
                        currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
                    }
                }
                portalIntegrationService.sendRegistrationFinishedNotification(simpleDoc, true, currentUser);
            }
        }
    }

    public String getComment() {
        // Always null.
        return null;
    }

    @Override
    public boolean close(String actionId, boolean force) {
        // A "commit" close is always forced, whatever the force argument says, and the editor is
        // reopened only if the close succeeded and reopening was requested.
        if (actionId.equals("commit")) {
            boolean close = super.close(actionId, true);
            if (close && reopenEditor) {
                reopenEditor();
            }
            return close;
        } else {
            return super.close(actionId, force);
        }
    }

    protected void addValidator(Validator validator) {
        validators.add(validator);
    }

    protected void reopenEditor() {
        // Runs the "reopenCardEditorCallable" from the context if one is present.
        Callable callable = (Callable) frame.getContext().getParamValue("reopenCardEditorCallable");
        if (callable != null) {
            try {
                callable.call();
            } catch (Exception e) {
                // The new exception carries the stack trace text as its message but has no cause
                // attached.
                throw new RuntimeException(ExceptionUtils.getStackTrace(e));
            }
        }
    }
}

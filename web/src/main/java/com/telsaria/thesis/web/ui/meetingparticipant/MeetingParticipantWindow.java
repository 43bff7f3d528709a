/*
 * Edits the participants of a meeting document on a working copy and then writes the result back
 * into the caller's datasource. init takes the parent datasource and the document from the params,
 * fills the chairman and secretary labels, and builds the remove, outer and email columns. It then
 * wires the add actions and loads copies of the parent items into the local datasource. Employees,
 * contact persons, individuals or blank outer entries can be added, and linked entries skip
 * duplicates. On commit, outer participants are validated, then the parent is made to match the
 * local list by removals, additions and a copy of name and email.
 */
package com.telsaria.thesis.web.ui.meetingparticipant;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractWindow;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Field;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.ValidationErrors;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.components.validators.EmailValidator;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.screen.ScreenValidation;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.entity.ContactPerson;
import com.telsaria.thesis.core.entity.Contractor;
import com.telsaria.thesis.core.entity.Individual;
import com.telsaria.thesis.core.entity.MeetingDoc;
import com.telsaria.thesis.core.entity.MeetingParticipant;
import com.telsaria.thesis.core.entity.MeetingParticipantTypes;
import com.telsaria.thesis.web.ui.meetingparticipant.contractor.ContractorWindow;
import com.telsaria.workflow.gui.app.usergroup.UserGroupAdd;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;
import javax.persistence.Column;

import org.apache.commons.lang.StringUtils;
import org.dom4j.tree.BaseElement;

public class MeetingParticipantWindow extends AbstractWindow implements Window.Committable {

    @Inject
    protected Table meetingParticipantsTable;

    @Inject
    protected CollectionDatasource<MeetingParticipant, UUID> meetingParticipantsDs;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected Metadata metadata;

    @Inject
    protected Label chairman;

    @Inject
    protected Label chairmanLabel;

    @Inject
    protected Label secretary;

    @Inject
    protected Label secretaryLabel;

    @Inject
    protected Button fastAdd;

    /**
     * Looked up in init instead of injected, so it stays null when the layout has no such
     * component.
     */
    protected PopupButton addBtn;

    /**
     * Caller's datasource. It receives changes only in commitAndClose, and matching between it and
     * the local list is done by participant id.
     */
    protected CollectionDatasource<MeetingParticipant, UUID> parentDs;
    /**
     * Document that every participant created in this window is attached to.
     */
    protected MeetingDoc meetingDoc;

    @Override
    public void init(Map<String, Object> params) {
        getDialogOptions()
                .setHeight(400f)
                .setWidth(600f);
        super.init(params);

        // Both params are needed in practice: meetingDoc is dereferenced when the labels are set
        // up, and parentDs is iterated when the local datasource is loaded.
        parentDs = (CollectionDatasource) params.get("parentDs");
        meetingDoc = (MeetingDoc) params.get("meetingDoc");

        initChairManAndSecretaryLables(params);

        // Each column helper first removes a generated column with the same id, so calling them
        // again does not stack duplicate columns.
        addRemoveGeneratedColumns();
        addColumn("outer");
        addColumn("email");

        // When addBtn is absent, only the quick employee add on fastAdd is left.
        addBtn = (PopupButton) getComponent("addBtn");
        if (addBtn != null) {
            addBtn.addAction(new AddEmployeeAction("addEmployee"));
            addBtn.addAction(new AddContactPersonsAction("addContractor"));
            // A blank outer entry has no user, contact person or contractor, so createField gives
            // it editable text fields for name and email.
            addBtn.addAction(new AbstractAction("addOuter") {
                @Override
                public void actionPerform(Component component) {
                    MeetingParticipant meetingParticipant = metadata.create(MeetingParticipant.class);
                    meetingParticipant.setMeetingDoc(meetingDoc);
                    meetingParticipantsDs.addItem(meetingParticipant);
                }
            });
        }
        fastAdd.setAction(new AddEmployeeAction("fastAddEmployee"));
        // Fills the local datasource with copies, so edits in this window don't touch the parent's
        // entities until commit.
        initMeetingParticipantsDs();

        initWindowActions();
    }

    /**
     * Shows the passed chairman and secretary names. An empty or missing name is replaced by the
     * not-selected message in the error style. Each value label is hidden together with its
     * caption label when the document kind marks that field invisible.
     */
    protected void initChairManAndSecretaryLables(Map<String, Object> params) {
        String chairmanStr = (String) params.get("chairman");
        if (StringUtils.isNotEmpty(chairmanStr)) {
            chairman.setValue(chairmanStr);
        } else {
            chairman.setStyleName("thesis-error");
            chairman.setValue(getMessage("notSelected"));
        }

        String secretaryStr = (String) params.get("secretary");
        if (StringUtils.isNotEmpty(secretaryStr)) {
            secretary.setValue(secretaryStr);
        } else {
            secretary.setStyleName("thesis-error");
            secretary.setValue(getMessage("notSelected"));
        }


        if (!meetingDoc.getDocKind().getField("secretary").getVisible()){
            secretary.setVisible(false);
            secretaryLabel.setVisible(false);
        }

        if (!meetingDoc.getDocKind().getField("chairman").getVisible()){
            chairman.setVisible(false);
            chairmanLabel.setVisible(false);
        }

    }

    /**
     * Rebuilds the remove column. Each row gets an icon-only link button that removes the
     * participant from the local datasource only, and the parent is updated at commit. Rows for
     * which isNeededToAddRemoveRow returns false get no component.
     */
    public void addRemoveGeneratedColumns() {
        if (meetingParticipantsTable.getColumn("removeColumn") != null) {
            meetingParticipantsTable.removeGeneratedColumn("removeColumn");
        }
        meetingParticipantsTable.addGeneratedColumn("removeColumn", (entity) -> {
            if (isNeededToAddRemoveRow(entity)) {
                Button removeRow = componentsFactory.createComponent(Button.class);
                removeRow.setIcon("icons/remove.png");
                removeRow.setStyleName("link");
                removeRow.setAction(new AbstractAction("removeRow") {
                    @Override
                    public void actionPerform(Component component) {
                        meetingParticipantsDs.removeItem((MeetingParticipant) entity);
                    }

                    @Override
                    public String getCaption() {
                        // An empty caption leaves only the icon visible.
                        return "";
                    }
                });
                return removeRow;
            } else {
                return null;
            }
        });
        // The caption is set after adding because the column exists only from that point.
        meetingParticipantsTable.getColumn("removeColumn").setCaption(getMessage("actions.remove"));

    }

    /**
     * Returns true here, so every row gets a remove button unless a subclass overrides it.
     */
    protected boolean isNeededToAddRemoveRow(Entity entity) {
        return true;
    }

    protected void addColumn(final String propertyName) {
        if (meetingParticipantsTable.getColumn(propertyName) != null) {
            meetingParticipantsTable.removeGeneratedColumn(propertyName);
        }
        meetingParticipantsTable.addGeneratedColumn(propertyName, (entity) ->
                createField(propertyName, (MeetingParticipant) entity)
        );
    }

    /**
     * Participants linked to a user, contact person or contractor get a read-only label. Others
     * get an editable text field with the id property plus underscore plus entity id, for example
     * email_ followed by the id. getOrCreateComponent finds the field at commit by that id. A null
     * entity yields no component.
     */
    protected Component createField(final String propertyName, final MeetingParticipant entity) {
        if (entity == null) {
            return null;
        }
        Component field;
        if (entity.getUser() == null && entity.getContactPerson() == null && entity.getContractor() == null) {
            TextField<String> textField = componentsFactory.createComponent(TextField.class);
            textField.setId(propertyName + "_" + (entity.getId()));
            textField.setValue((String) entity.getValue(propertyName));
            // Edits are written straight to the entity property, which is the local copy and not
            // the parent item.
            textField.addValueChangeListener((e) -> entity.setValue(propertyName, e.getValue()));
            if ("email".equals(propertyName)) {
                // The email validator takes its alert message key from a caption element built
                // here, resolved through the screen's messages pack.
                BaseElement baseElement = new BaseElement("caption");
                baseElement.addAttribute("message", "msg://email.alert");
                textField.addValidator(createEmailValidator(baseElement));
            } else if ("outer".equals(propertyName)) {
                // An outer participant must have a name, so an empty outer field fails validation
                // at commit.
                textField.setRequired(true);
                textField.setRequiredMessage(getMessage("outer.required"));
            }
            textField.setWidth("100%");
            textField.setHeight("100%");
            // The limit comes from the JPA Column length of the property, so the property must
            // carry a Column annotation; otherwise getAnnotation returns null and this call fails.
            textField.setMaxLength(entity.getMetaClass().getProperty(propertyName).getAnnotatedElement().getAnnotation(Column.class).length());
            field = textField;
        } else {
            Label infoLabel = componentsFactory.createComponent(Label.class);
            if ("email".equals(propertyName)) {
                // Linked participants show the email derived by getActualEmail and not the stored
                // email property.
                infoLabel.setValue(entity.getActualEmail());
            } else if ("outer".equals(propertyName)) {
                if (entity.getContactPerson() != null) {
                    // A contact person is shown as the first valid name followed by the company
                    // name in parentheses, in the form name (company).
                    infoLabel.setValue(entity.getContactPerson().getFirstValidName() + " (" + entity.getContactPerson().getCompany().getName() + ")");
                } else {
                    infoLabel.setValue(entity.getName());
                }
            } else {
                infoLabel.setValue(entity.getValue(propertyName));
            }
            field = infoLabel;
        }
        return field;
    }

    protected Field.Validator createEmailValidator(BaseElement baseElement) {
        return new EmailValidator(baseElement, getMessagesPack());
    }

    /**
     * Registers the save and close window actions. Save goes through commitAndClose, while close
     * uses the plain close action id and writes nothing back.
     */
    private void initWindowActions() {
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                commitAndClose();
            }

            @Override
            public String getCaption() {
                return getMessage("actions.save");
            }
        });
        addAction(new AbstractAction("windowClose") {
            @Override
            public void actionPerform(Component component) {
                MeetingParticipantWindow.this.close("close");
            }

            @Override
            public String getCaption() {
                return getMessage("actions.close");
            }
        });
    }

    @Override
    public boolean isModified() {
        // A missing DsContext counts as unmodified.
        return getDsContext() != null && getDsContext().isModified();
    }

    @Override
    public void commitAndClose() {
        if (parentDs != null) {
            // Only outer participants are validated. The first invalid one stops the whole commit,
            // so the parent stays untouched and the window stays open.
            for (MeetingParticipant item : meetingParticipantsDs.getItems()) {
                if (MeetingParticipantTypes.OUTER.equals(item.getType())) {
                    List<Component> components = new ArrayList<>();
                    // Components are looked up by their generated id. When one isn't found, a new
                    // field is built from the entity only so that validation still runs.
                    components.add(getOrCreateComponent("email", item.getId(), item));
                    components.add(getOrCreateComponent("outer", item.getId(), item));
                    if (!validateComponents(components)) {
                        return;
                    }
                }
            }

            // Removals are collected first and applied afterwards, so parentDs is not changed
            // while its items are being iterated.
            List<MeetingParticipant> removedItems = new ArrayList<>();
            for (Object item : parentDs.getItems()) {
                if (!meetingParticipantsDs.containsItem(((MeetingParticipant) item).getId())) {
                    removedItems.add((MeetingParticipant) item);
                }
            }
            for (MeetingParticipant item : removedItems) {
                parentDs.removeItem(item);
            }

            // The local copies keep the parent ids, so existing parent items stay in place. Only
            // participants created in this window are added, as the local instances themselves.
            for (MeetingParticipant item : meetingParticipantsDs.getItems()) {
                if (!parentDs.containsItem(item.getId())) {
                    parentDs.addItem(item);
                }
            }
            // Each matched parent item, including items just added, gets outer from the local
            // item's name and email from its actual email. Other edits to copies of existing items
            // are not copied back.
            for (MeetingParticipant item : meetingParticipantsDs.getItems()) {
                if (parentDs.containsItem(item.getId())) {
                    MeetingParticipant meetingParticipant = parentDs.getItemNN(item.getId());
                    meetingParticipant.setOuter(item.getName());
                    meetingParticipant.setEmail(item.getActualEmail());
                }
            }
        }
        // The window closes even when parentDs is null, and then nothing is written back.
        close("close", true);
    }

    /**
     * Runs the cuba_ScreenValidation bean over the components, lets validateAdditionalRules add
     * its own errors, and returns the handleValidationErrors result. commitAndClose goes on only
     * when that result is true.
     */
    public boolean validateComponents(Collection<Component> components) {
        ScreenValidation screenValidation = (ScreenValidation) getBeanLocator().get("cuba_ScreenValidation");
        ValidationErrors errors = screenValidation.validateUiComponents(components);

        validateAdditionalRules(errors);

        return handleValidationErrors(errors);
    }

    /**
     * Uses the same name_id scheme as createField. A field built here is not placed in the layout
     * and serves only for validation.
     */
    protected Component getOrCreateComponent(String name, Object id, MeetingParticipant entity) {
        return getComponent(name + "_" + id) != null ? getComponent(name + "_" + id) : createField(name, entity);
    }

    /**
     * Parameters for the user-group picker. This version passes none.
     */
    protected Map<String, Object> getUserGroupAddWindowParams() {
        return new HashMap<>();
    }

    /**
     * Links the participant by the entity's type: a User as user, a ContactPerson as contact
     * person, and an Individual as contractor. A null or other entity leaves all three links
     * empty, which makes the participant an outer row.
     */
    protected MeetingParticipant createMeetingParticipant(Entity participant, MeetingDoc meetingDoc) {
        MeetingParticipant meetingParticipant = metadata.create(MeetingParticipant.class);
        if (participant != null) {
            if (participant instanceof User) {
                meetingParticipant.setUser((User) participant);
            } else if (participant instanceof ContactPerson) {
                meetingParticipant.setContactPerson((ContactPerson) participant);
            } else if (participant instanceof Individual) {
                meetingParticipant.setContractor((Contractor) participant);
            }
        }
        meetingParticipant.setMeetingDoc(meetingDoc);
        return meetingParticipant;
    }

    /**
     * Each parent item is copied into a new entity that keeps the same id, so the local list can
     * be edited freely and matched to the parent at commit. The copies are passed to the
     * datasource under the loadedMembers refresh parameter.
     */
    protected void initMeetingParticipantsDs(){

        List<MeetingParticipant> copyItems = new ArrayList();

        for (MeetingParticipant meetingParticipant : parentDs.getItems()){
            MeetingParticipant mp = metadata.create(MeetingParticipant.class);
            mp.copyFrom(meetingParticipant);
            mp.setId(meetingParticipant.getId());
            copyItems.add(mp);
        }

        Map paramsMap = new HashMap();
        paramsMap.put("loadedMembers",copyItems);
        meetingParticipantsDs.refresh(paramsMap);
    }

    protected class AddEmployeeAction extends AbstractAction {

        protected AddEmployeeAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            // Opens the user-group picker as a dialog. When it commits, each selected user is
            // added unless a participant already has that user, compared with equals. For example,
            // selecting users A and B while A is listed adds only B.
            Window window = frame.openWindow("wf$UserGroup.add", WindowManager.OpenType.DIALOG, getUserGroupAddWindowParams());
            window.addListener((actionId) -> {
                if ("commit".equals(actionId)) {
                    UserGroupAdd userGroup = (UserGroupAdd) window;
                    for (User selectedUser : userGroup.getSelectedUsers()) {
                        boolean isDublicate = false;
                        for (MeetingParticipant meetingParticipant : meetingParticipantsDs.getItems()) {
                            if (selectedUser.equals(meetingParticipant.getUser())) {
                                isDublicate = true;
                                break;
                            }
                        }
                        if (!isDublicate) {
                            meetingParticipantsDs.addItem(createMeetingParticipant(selectedUser, meetingDoc));
                        }
                    }
                }
            });
        }
    }

    protected class AddContactPersonsAction extends AbstractAction {

        protected AddContactPersonsAction(String id) {
            super(id);
        }

        @Override
        public void actionPerform(Component component) {
            Map<String, Object> params = new HashMap();
            // These parameters ask the contractor dialog to allow one company at most and several
            // individuals.
            params.put("isCompanyMultiSelectAllowed", false);
            params.put("isIndividualMultiSelectAllowed", true);
            Window window = frame.openWindow("contractorWindow", WindowManager.OpenType.DIALOG, params);
            window.addListener((actionId) -> {
                if ("commit".equals(actionId)) {
                    ContractorWindow contractorAdd = (ContractorWindow) window;
                    // Contact persons are checked against existing contact-person links, so a
                    // person already listed is skipped.
                    for (ContactPerson contactPerson : contractorAdd.getSelectedContactPersons()) {
                        boolean isDublicate = false;
                        for (MeetingParticipant meetingParticipant : meetingParticipantsDs.getItems()) {
                            if (contactPerson.equals(meetingParticipant.getContactPerson())) {
                                isDublicate = true;
                                break;
                            }
                        }
                        if (!isDublicate) {
                            meetingParticipantsDs.addItem(createMeetingParticipant(contactPerson, meetingDoc));
                        }
                    }

                    // Individuals are checked against the contractor link, because that is where
                    // createMeetingParticipant stores them.
                    for (Individual individual : contractorAdd.getSelectedIndividuals()) {
                        boolean isDublicate = false;
                        for (MeetingParticipant meetingParticipant : meetingParticipantsDs.getItems()) {
                            if (individual.equals(meetingParticipant.getContractor())) {
                                isDublicate = true;
                                break;
                            }
                        }
                        if (!isDublicate) {
                            meetingParticipantsDs.addItem(createMeetingParticipant(individual, meetingDoc));
                        }
                    }
                }
            });
        }
    }
}

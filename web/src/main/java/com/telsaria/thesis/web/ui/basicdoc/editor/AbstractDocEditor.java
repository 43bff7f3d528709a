package com.telsaria.thesis.web.ui.basicdoc.editor;

import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.enums.OfficeFileState;
import com.telsaria.thesis.gui.processaction.doc.DefaultDocAccessData;
import com.telsaria.thesis.web.app.ThesisPrintManager;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.thesis.web.ui.doctransferlog.DocTransferLogFrame;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Card;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.BooleanUtils;

/**
 * Base editor of documents: on top of the card editor it builds the document header, the
 * organization field, the print button's report actions and the registration button, adjusts the
 * screen for templates and versions, and passes the document's property changes to
 * {@link #cardPropertyChanged}.
 */
public class AbstractDocEditor<T extends Doc> extends AbstractCardEditor<T> {

    @Inject
    protected DocService docService;
    @Inject
    protected ThesisPrintManager printManager;

    /** May be null: then the document has no print actions. */
    @Inject
    protected PopupButton printButton;
    /** May be null. */
    @Inject
    protected Button createFromPatternButton;
    /** May be null. */
    @Inject
    protected Button registrationButton;
    @Inject
    protected Component date;
    @Inject
    protected Label dateLabel;
    @Inject
    protected DocTransferLogFrame docTransferLogFrame;

    protected DefaultEntityConfig defaultEntityConfig;
    /** The template the document was created from, if any (screen parameter "initialTemplate"). */
    protected Doc initialTemplate;
    protected boolean printActionsAlreadyInited;
    /** The user's registration step, taken out of the actions frame while the registration button offers it. */
    protected Action registrationStep;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);
        defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);
        initialTemplate = (Doc) params.get("initialTemplate");
        cardDs.addItemPropertyChangeListener(e -> cardPropertyChanged(e.getProperty(), e.getPrevValue(), e.getValue()));
    }

    @Override
    public void setItem(Entity item) {
        super.setItem(item);
        Doc doc = (Doc) getItem();
        if (isDocOfficeFunctionalityEnabled())
            initDocOfficeData(doc);
        initDocHeader(doc);
        initOrganizationField(doc);
        adjustForTemplate(doc);
        adjustForVersion();
        initPrintActions(doc);
        if (registrationButton != null) {
            initRegistrationButtonAction();
            registrationButton.setVisible(isInitRegistrationButton() && (!(getAccessData() instanceof DefaultDocAccessData)
                    || ((DefaultDocAccessData) getAccessData()).getRegistrationButtonVisible()));
            // Register shows once: the button, not the actions frame's step too
            registrationStep = registrationButton.isVisible() && actionsFrame != null
                    ? actionsFrame.removeButtonAction("Registration.Ok") : null;
        }
    }

    /**
     * The registration button registers the document: the user's registration step of its process (the registration
     * form, then the step is finished), else the registration form alone.
     */
    protected void initRegistrationButtonAction() {
        String caption = registrationButton.getCaption();
        registrationButton.setAction(new AbstractAction("registration") {
            @Override
            public void actionPerform(Component component) {
                Action step = registrationStep != null ? registrationStep
                        : actionsFrame == null ? null : actionsFrame.getButtonAction("Registration.Ok");
                if (step != null) {
                    step.actionPerform(component);
                } else if (commit()) {
                    Window form = openWindow("registration.form", WindowManager.OpenType.DIALOG,
                            Collections.singletonMap("card", getItem()));
                    form.addCloseListener(actionId -> {
                        if ("commit".equals(actionId))
                            close(COMMIT_ACTION_ID, true);
                    });
                }
            }
        });
        registrationButton.setCaption(caption);
    }

    /** Documents of editors with the office functionality get their registration (office) data when they have none. */
    protected boolean isDocOfficeFunctionalityEnabled() {
        return false;
    }

    protected void initDocOfficeData(Doc doc) {
        if (doc.getDocOfficeData() == null && isNewItem((T) doc)) {
            DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
        }
    }

    /** Builds the header of the document; subclasses show or hide its parts. */
    protected void initDocHeader(Doc doc) {
    }

    /** Shows or hides a component of the header together with the box that holds it. */
    protected void setHeaderComponentVisible(String componentId, boolean visible) {
        Component component = getComponent(componentId);
        if (component != null) {
            component.setVisible(visible);
            if (component.getParent() != null)
                component.getParent().setVisible(visible);
        }
    }

    /** A new document without an organization gets the default one. */
    protected void initOrganizationField(Doc doc) {
        if (doc.getOrganization() == null && isNewItem((T) doc) && !BooleanUtils.isTrue(doc.getTemplate()))
            doc.setOrganization(defaultEntityConfig.getOrganizationDefault());
    }

    /** The state of the office file the document is filed in; null when it is in none. */
    protected OfficeFileState getOfficeFileState() {
        Doc doc = (Doc) getItem();
        if (doc.getDocOfficeData() != null && doc.getDocOfficeData().getOfficeFile() != null)
            return doc.getDocOfficeData().getOfficeFile().getState();
        return null;
    }

    /** The registration button is offered while the document waits for registration. */
    protected boolean isInitRegistrationButton() {
        return WfUtils.isCardInState((Doc) getItem(), "Registration");
    }

    /** Called on every change of a property of the document. */
    protected void cardPropertyChanged(String property, Object prevValue, Object value) {
        if ("parentCard".equals(property))
            parentCardChange((Card) value, (Doc) getItem());
    }

    /** Called when the document gets another parent card. */
    protected void parentCardChange(Card parentCard, final Doc doc) {
    }

    /** A template has no registration data: the registration button is hidden. */
    protected void adjustForTemplate(Doc doc) {
        if (BooleanUtils.isTrue(doc.getTemplate()) && registrationButton != null)
            registrationButton.setVisible(false);
    }

    /** A version of a document is read only: it cannot be saved or made a template of. */
    protected void adjustForVersion() {
        Doc doc = (Doc) getItem();
        if (doc.getVersionOf() != null && createFromPatternButton != null)
            createFromPatternButton.setVisible(false);
    }

    protected void initPrintActions(Doc doc) {
        if (!printActionsAlreadyInited) {
            addPrintDocActions();
            printActionsAlreadyInited = true;
        }
    }

    /** Adds the reports of this screen to the print button, each saving the document before printing. */
    protected void addPrintDocActions() {
        if (printButton == null)
            return;
        printManager.addReportActionToEditor(printButton, this, getId(), getExcludedReportCodes());
        printManager.displayReportButton(printButton);
    }

    protected List<String> getExcludedReportCodes() {
        return Collections.emptyList();
    }

    /** Shows or hides the envelope print actions (ids starting with the translit of the "printEnvelope" caption). */
    protected void setPrintEnvelopeActionsVisible(boolean visible) {
        if (printButton == null)
            return;
        String prefix = WfUtils.Translit.toTranslit(getMessage("printEnvelope").toLowerCase().trim()).replace(" ", "_");
        for (Action action : printButton.getActions()) {
            if (action.getId() != null && action.getId().startsWith(prefix))
                action.setVisible(visible);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getItem() {
        return super.getItem();
    }

    /** Whether the office (registration data) tab has been built: its datasource docOfficeDataDs exists then. */
    public boolean isOfficeTabInited() {
        return getDsContext().get("docOfficeDataDs") != null;
    }
}

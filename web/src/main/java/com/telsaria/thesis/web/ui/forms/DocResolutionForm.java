/*
 * Shows a resolution dialog for a document and, on OK, records the resolution and sets the
 * workflow process variable "move" to "Ok". The form edits a copy of the document bound to cardDs,
 * and the user types a resolution (optionally by voice recognition) or inserts a typical one. A
 * resolution-type radio group switches between the resolution fields and the create and
 * start-process buttons. When a cardAssignmentInfoMap parameter is passed, the dialog works in
 * batch mode: the type switch is locked, and commit copies the resolution and planned finish date
 * onto each card in the map and commits them together instead of the single document.
 */
package com.telsaria.thesis.web.ui.forms;

import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.OptionsGroup;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.data.Datasource;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.TypicalResolution;
import com.telsaria.thesis.web.gui.components.recognition.RecognitionTextArea;
import com.telsaria.workflow.core.app.WfService;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.AssignmentInfo;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class DocResolutionForm extends AbstractResolutionForm{

    protected static final String NOT_OK_ID = "NotOk";

    /**
     * All fields of the form are bound to this copy, so doc itself changes only when doCommit
     * copies the edits back; closing with Cancel leaves doc as it was.
     */
    protected Doc docCopy;

    protected Datasource cardDs;

    /**
     * Component ids that are shown while the text resolution option is selected and hidden
     * otherwise; fieldsInvisible holds the ids handled the opposite way.
     */
    protected String[] fieldsVisible = {
            "windowActions.windowCommit",
            "resolutionLabel",
            "resolution",
            "finishDatePlanLabel",
            "finishDatePlan",
    };
    protected String[] fieldsInvisible = {
            "createButton",
            "startProcessButton",
    };

    /**
     * String value of the text resolution option; it is also the initial selection, and the
     * listener compares the selected value against it with equals.
     */
    protected String defaultValue = "true";

    /**
     * Set once in initTypicalResolutions to whether any typical resolution exists; it keeps the
     * popup hidden when switching back to text mode if there is nothing to pick.
     */
    protected boolean visibleTypicalResolution;

    /**
     * Null in single-document mode; otherwise its keys are the cards that commit updates and
     * saves.
     */
    protected Map<Card, AssignmentInfo> cardAssignmentInfoMap;
    
    @Inject
    protected RecognitionTextArea<String> resolution;

    @Inject
    protected OptionsGroup<String, Object> resolutionType;
    
    @Inject
    protected PopupButton typicalResolution;

    @Inject
    protected WfService wfService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TaskmanService taskmanService;

    @Inject
    protected UserSessionTools userSessionTools;

    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        cardDs = getDsContext().get("cardDs");

        // create copy
        docCopy = (Doc) InstanceUtils.copy(doc);
        // With the copy as the datasource item, the resolution and date fields write into docCopy,
        // which getComment and doCommit then read.
        cardDs.setItem(docCopy);

        cardAssignmentInfoMap = (Map<Card, AssignmentInfo>) getContext().getParamValue("cardAssignmentInfoMap");

        initResolutionField();
        initTypicalResolutions();
        initResolutionTypeComponent();
        initCreateButton();
        addWindowActions();

    }

    protected void initResolutionField() {
        // Voice input is turned on only when the ThesisConfig voice resolution setting is enabled.
        resolution.setRecognitionEnabled(
                configuration.getConfig(ThesisConfig.class).getVoiceResolutionEnabled());
    }

    protected void addWindowActions() {
        // OK goes through commit, so a blank resolution only shows a warning and the dialog stays
        // open.
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                commit();
            }

            @Override
            public String getCaption() {
                return messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        addAction(new AbstractAction("windowClose"){
            @Override
            public void actionPerform(Component component) {
                // Cancel removes any "move" variable from the document's process variables, so no
                // transition value is left set, then closes with the "cancel" outcome.
                Map<String, Object> params = wfService.getProcessVariables(doc);
                if (params != null) {
                    params.remove("move");
                    wfService.setProcessVariables(doc, params);
                }
                close("cancel", true);

            }

            @Override
            public String getCaption() {
                return messages.getMessage(AppConfig.getMessagesPack(), "actions.Cancel");

            }
        });

    }

    protected void initResolutionTypeComponent() {
        // The captions are the map keys and "true"/"false" are the values; the LinkedHashMap keeps
        // the text option listed before the action option.
        Map<String, Object> typeMap = new LinkedHashMap<>();
        typeMap.put(getMessage("resolutionText"), defaultValue);
        typeMap.put(getMessage("resolutionAction"), "false");

        resolutionType.setOptionsMap(typeMap);

        // The value is set before the listener is added, so this initial selection does not run
        // the visibility toggle.
        resolutionType.setValue(defaultValue);
        if (cardAssignmentInfoMap != null) {
            // In batch mode the type is fixed to text resolution, because the batch branch of
            // commit only copies the resolution and the date.
            resolutionType.setEnabled(false);
        }
        resolutionType.addValueChangeListener(e -> {
            // The instanceof check ignores a null value. For example, selecting "false" hides the
            // fieldsVisible components and the typical popup and shows the create and
            // start-process buttons; selecting "true" reverses this.
            if (e.getValue() instanceof String) {
                boolean isVisible = defaultValue.equals(e.getValue());
                setVisibleFields(fieldsVisible, isVisible);
                typicalResolution.setVisible(isVisible && visibleTypicalResolution);
                setVisibleFields(fieldsInvisible, !isVisible);
            }
        });
    }

    protected void initTypicalResolutions() {
        // Each typical resolution becomes one popup action, captioned with its name, that replaces
        // the current resolution text with its stored text.
        LoadContext<TypicalResolution> ctx = new LoadContext<>(TypicalResolution.class);
        ctx.setQueryString("select tr from df$TypicalResolution tr");
        List<TypicalResolution> list = getDsContext().getDataSupplier().loadList(ctx);
        for (final TypicalResolution tr: list) {
            typicalResolution.addAction(new AbstractAction(tr.getName()) {
                @Override
                public void actionPerform(Component component) {
                    resolution.setValue(tr.getText());
                }
            });
        }

        // The component is unwrapped so the "link" and "thesis-text-dashed" styles can be added
        // directly on the web widget.
        com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton vTypicalResolution = (com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton) WebComponentsHelper.unwrap(typicalResolution);
        vTypicalResolution.addStyleName("link");
        vTypicalResolution.addStyleName("thesis-text-dashed");

        // This is a separate existence query, limited to one row, and the popup stays hidden when
        // the table is empty.
        visibleTypicalResolution = isTypicalResolution();
        typicalResolution.setVisible(visibleTypicalResolution);
    }

    protected void initCreateButton() {
        // getComponentNN fails if the screen has no "createButton".
        PopupButton createButton = (PopupButton) getComponentNN("createButton");
        createButton.addAction(createProcessResolutionAction("createTask"));
        createButton.addAction(createProcessResolutionAction("createDoc"));
        createButton.addAction(createProcessResolutionAction("createTaskGroup"));
        createButton.addAction(createProcessResolutionAction("createContract"));

        // The four actions are added regardless of role; only users in one of these three roles
        // get an enabled button.
        if (!userSessionTools.isSessionUserInAnyRole(userSession, "task_creator", "doc_initiator", "Administrators")) {
            createButton.setEnabled(false);
        }
    }

    protected void commit() {
        // A null, empty or whitespace-only field value shows a warning and keeps the dialog open.
        if (StringUtils.isBlank(resolution.getValue())) {
            showNotification(getMessage("fillResolution"), Frame.NotificationType.WARNING);
            return;
        }

        if (cardAssignmentInfoMap == null) {
            Map<String, Object> params = wfService.getProcessVariables(doc);

            // With no existing variables, a one-entry map holding only "move"="Ok" is sent.
            if (params == null) {
                params = Collections.singletonMap("move", "Ok");
            }
            else {
                params.remove("move");
                params.put("move", "Ok");
            }
            wfService.setProcessVariables(doc, params);

            doCommit();
        }
        else {
            // Each key must be a Doc, otherwise the cast throws. Each card receives the resolution
            // and planned finish date from docCopy and its own "move"="Ok" variable.
            for (Card card : cardAssignmentInfoMap.keySet()) {
                Doc d = (Doc) card;
                d.setResolution(docCopy.getResolution());
                d.setFinishDatePlan(docCopy.getFinishDatePlan());

                Map<String, Object> params = wfService.getProcessVariables(d);

                if (params == null) {
                    params = Collections.singletonMap("move", "Ok");
                }
                else {
                    params.remove("move");
                    params.put("move", "Ok");
                }
                wfService.setProcessVariables(d, params);

            }

            // All cards are saved in one commit call. In this branch doc is neither updated from
            // docCopy nor committed.
            CommitContext commitContext = new CommitContext(cardAssignmentInfoMap.keySet());
            dataService.commit(commitContext);

            close("commit", true);
        }
    }

    private boolean isTypicalResolution() {
        // The minimal view and the single-row limit keep this existence check light.
        LoadContext<TypicalResolution> ctx = new LoadContext<>(TypicalResolution.class).setView("_minimal");
        ctx.setQueryString("select tr from df$TypicalResolution tr").setMaxResults(1);
        return !getDsContext().getDataSupplier().loadList(ctx).isEmpty();
    }

    private void setVisibleFields(String[] fields, Boolean value) {
        for (String field : fields) {
            // Each id must name an existing component on the screen.
            getComponent(field).setVisible(value);
        }
    }

    private void doCommit() {
        // This checks the resolution attribute of docCopy itself, the value that will be copied
        // into doc.
        if (StringUtils.isBlank(docCopy.getResolution())) {
            showNotification(getMessage("fillResolution"), Frame.NotificationType.WARNING);
            return;
        }

        // The edited state is copied back into the original doc, so the committed instance is doc
        // and not the copy.
        InstanceUtils.copy(docCopy, doc);

        CommitContext commitContext = new CommitContext(Collections.singleton(doc));
        dataService.commit(commitContext);

        close("commit", true);
    }

    public String getComment() {
        // Returns the text currently in the copy, including edits that have not been committed
        // yet.
        return docCopy.getResolution();
    }

    public void switchMode() {
        // Turns voice recognition on the resolution field on or off, whichever is the opposite of
        // its current state.
        resolution.setRecognitionEnabled(!resolution.isRecognitionEnabled());
    }
}

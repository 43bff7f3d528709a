/*
 * Resolution dialog for a task card: it shows a comment, a labour-intensity field and an
 * attachments table, and on OK it validates the input, writes the labour values onto the task and
 * closes with commit. init binds the passed "card" to cardDs, loads one attachment type by a fixed
 * id, lets the base form initialise, and then wires the labour field, the commit action and the
 * attachment popup. When the base form applies the resolution to several cards, applyToCards
 * copies the labour values to each of them and mirrors later edits of the main card. The text from
 * getErrorMsg decides between committing and showing a notification.
 */
package com.telsaria.thesis.web.ui.task;

import com.google.common.collect.Maps;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.gui.AppConfig;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.ResizableTextArea;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.TextField;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.web.ui.tools.AttachmentTypeTools;
import com.telsaria.thesis.web.ui.tools.ScanningActionsTools;
import com.telsaria.workflow.core.app.WorkCalendarService;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.global.TimeUnit;
import com.telsaria.workflow.core.global.WfConfig;
import com.telsaria.workflow.gui.app.base.ResolutionForm;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public class TaskResolutionForm extends ResolutionForm {

    private static final long serialVersionUID = 4704186293733013198L;

    @Inject
    protected ResizableTextArea<String> commentText;
    @Inject
    protected TextField<String> labourIntensity;
    @Inject
    protected LookupField labourUnit;

    protected Card card;
    @Inject
    protected CollectionDatasourceImpl<Card, UUID> cardDs;
    @Inject
    protected Configuration configuration;
    @Inject
    protected DataService dataService;

    @Inject
    protected WorkCalendarService workCalendarService;

    @Inject
    protected ScanningActionsTools scanningActionsTools;
    @Inject
    protected AttachmentTypeTools attachmentTypeTools;

    private final static String INCORRECT_LABOUR_MSG = "incorrectLabour";

    @Override
    public void init(Map<String, Object> params) {
        defaultInitHeight = 450;
        // The card is held both in the field and as cardDs's item: initLabourIntensity and
        // applyToCards read the field, while onWindowCommit writes to cardDs's current item.
        card = (Card) params.get("card");
        cardDs.valid();
        cardDs.setItem(card);
        // The attachment type with a fixed id is loaded into the inherited attachmentType field
        // before super.init, and getScanningActionParams later passes it to the scan action.
        LoadContext<AttachmentType> ctx = new LoadContext<>(AttachmentType.class).setView("_local");
        ctx.setQueryString("select at from wf$AttachmentType at where at.id = :id").setParameter("id",
                UuidProvider.fromString("144feeb6-5ad8-11e0-a80d-cf59394498a5"));
        this.attachmentType = dataService.load(ctx);
        super.init(params);
        initLabourIntensity();
        // The inherited windowCommit action is replaced by one that routes OK through
        // onWindowCommit, so validation and the labour-hour conversion run before the window
        // closes. The caption comes from the application messages pack.
        removeAction(getAction("windowCommit"));
        addAction(new AbstractAction("windowCommit") {
            @Override
            public void actionPerform(Component component) {
                onWindowCommit();
            }

            @Override
            public String getCaption() {
                return messages.getMessage(AppConfig.getMessagesPack(), "actions.Ok");
            }
        });

        // Adds a scan action to the attachment create popup, bound to the attachments table, this
        // frame and a new attachment creator.
        final PopupButton createPopup = (PopupButton) getComponent("createAttachBtn");
        final Table attachmentsTable = (Table) getComponent("attachmentsTable");
        final AttachmentCreator creator = createAttachmentCreator();
        createPopup.addAction(scanningActionsTools.createScanAction(attachmentsTable,
                this,
                creator,
                getScanningActionParams()));

        // The check is needed because the popup may hold no action with the id actions.New. When
        // it does, its caption is reset to the main message.
        if (createPopup.getAction("actions.New") != null)
            createPopup.getAction("actions.New").setCaption(messages.getMainMessage("actions.New"));

        WfConfig wfConfig = configuration.getConfig(WfConfig.class);
        // When the single-attachment uploader is disabled in WfConfig, the popup's create action
        // is removed.
        if (!wfConfig.getOneAttachmentUploaderEnabled()) {
            Action uploadAction = createPopup.getAction("create");
            createPopup.removeAction(uploadAction);
        }
    }

    /**
     * A new map is built on each call. It holds the attachment type loaded in init under
     * attachType, plus whatever excluded types AttachmentTypeTools adds.
     */
    protected Map<String, Object> getScanningActionParams() {
        Map<String, Object> scanningActionParams = Maps.newHashMap();
        scanningActionParams.put("attachType", attachmentType);
        attachmentTypeTools.addExcludedAttachmentTypes(scanningActionParams);
        return scanningActionParams;
    }

    /**
     * Reuses the base parameters and only adds the excluded attachment types, so multi-upload
     * filters types the same way as scanning.
     */
    @Override
    protected Map<String, Object> getMultiUploadActionParams() {
        Map<String, Object> multiUploadActionParams = super.getMultiUploadActionParams();
        attachmentTypeTools.addExcludedAttachmentTypes(multiUploadActionParams);
        return multiUploadActionParams;
    }

    @Override
    protected void applyToCards() {
        super.applyToCards();
        // Nothing more happens when cardAssignmentInfoMap is null. Otherwise each card in its key
        // set takes the main card's labour intensity and unit and is added to cardDs.
        if(cardAssignmentInfoMap != null) {
            for (Card c : cardAssignmentInfoMap.keySet()) {
                ((Task) c).setLabourIntensity(((Task) card).getLabourIntensity());
                ((Task) c).setLabourUnit(((Task) card).getLabourUnit());
                cardDs.addItem(c);
            }
            // A property change on the main card is then written to every item in cardDs,
            // including the main card itself, so a later edit such as a new labour unit reaches
            // all cards. Changes made on the other items are not propagated.
            cardDs.addItemPropertyChangeListener(
                    e -> {
                        if (e.getItem().equals(card)) {
                            for (UUID key : cardDs.getItemIds()) {
                                InstanceUtils.setValueEx(cardDs.getItemNN(key), e.getProperty(), e.getValue());
                            }
                        }
                    }
            );
        }
    }

    @Override
    public void applySettings(Settings settings) {
        super.applySettings(settings);
        // Runs after the saved settings are applied, so the empty option of the labour unit lookup
        // stays hidden.
        labourUnit.setNullOptionVisible(false);
    }

    protected void initLabourIntensity() {
        // Three characters cap the entered value at 999.
        labourIntensity.setMaxLength(3);

        // Shows the task's stored intensity, or leaves the field empty when it has none.
        labourIntensity.setValue(((Task) card).getLabourIntensity() != null
                ? ((Task) card).getLabourIntensity().toString() : null);

        // Normalises typed numbers: "007" parses to 7 and is rewritten as "7", and "+5" becomes
        // "5". Values below 1 and text that does not parse stay as typed; getErrorMsg rejects them
        // on OK. The rewrite fires this listener again, but the text then equals the number, so no
        // further change is made.
        labourIntensity.addValueChangeListener(e -> {
            Object value = e.getValue();
            if (value instanceof String) {
                Integer newValue = null;
                try {
                    newValue = Integer.parseInt((String) value);
                    if (newValue < 1) {
                        newValue = null;
                    }
                } catch (NumberFormatException ignored) {
                }
                if (newValue != null &&
                        !((String) value).contains(",") && !newValue.toString().equals(value)) {
                    labourIntensity.setValue(newValue.toString());
                }
            }
        });
    }

    /**
     * Saves only when the error text is blank. The field text is parsed again here, and
     * getErrorMsg has already rejected any non-blank text that does not parse.
     */
    protected void onWindowCommit() {
        String errorMsg = getErrorMsg();
        if (StringUtils.isBlank(errorMsg)) {
            final Task task = (Task) cardDs.getItem();

            task.setLabourIntensity(labourIntensity.getValue() != null
                    ? Integer.parseInt(labourIntensity.getValue()) : null);

            Integer li = task.getLabourIntensity();
            TimeUnit lu = task.getLabourUnit();

            // labourHour is derived from the new intensity and the task's unit. Attachments are
            // then committed before the window closes with the commit id.
            task.setLabourHour(getLabourIntensityInHours(li, lu));

            commitAttachments();
            close(Window.COMMIT_ACTION_ID);
        } else {
            showErrorNotification(errorMsg);
        }
    }

    /**
     * Checks run in a fixed order and only the first failure is reported: first a required comment
     * that is blank, then a required labour field that is invalid or blank, then any labour text
     * that is not a whole number of at least 1, such as "0" or "1.5". The chosen key is resolved
     * through getMessage, and onWindowCommit commits only when the resolved text is blank.
     */
    protected String getErrorMsg() {
        String msg = "";
        if (commentText.isRequired() && StringUtils.isBlank(commentText.getValue())) {
            msg = "putComments";
        } else if (labourIntensity.isRequired() && (!labourIntensity.isValid() ||
                StringUtils.isBlank(labourIntensity.getValue()))) {
            msg = "putLabour";
        } else {
            Object value = labourIntensity.getValue();
            if ((value instanceof String) && StringUtils.isNotBlank((String) value)) {
                try {
                    Integer intValue = Integer.parseInt((String) value);
                    if (intValue < 1) {
                        msg = INCORRECT_LABOUR_MSG;
                    }
                } catch (NumberFormatException ignored) {
                    msg = INCORRECT_LABOUR_MSG;
                }
            } else if ((value instanceof Integer) && (Integer) value < 1) {
                msg = INCORRECT_LABOUR_MSG;
            }
        }
        return getMessage(msg);
    }

    /**
     * Returns null unless both arguments are set. For DAY it multiplies by the work-day length
     * from WorkCalendarService and divides by 3,600,000 ms per hour, so 2 days of 28,800,000 ms
     * give 16.00. MINUTE divides by 60, so 90 gives 1.50, and any other unit is taken as hours, so
     * 5 gives 5.00. Results are rounded half up to two decimals.
     */
    protected BigDecimal getLabourIntensityInHours(Integer labourIntensity, TimeUnit labourUnit) {
        BigDecimal labourHour = null;
        if (labourIntensity != null && labourUnit != null) {
            if (labourUnit.equals(TimeUnit.DAY))
                labourHour = BigDecimal.valueOf(labourIntensity *
                        workCalendarService.getWorkDayLengthInMillis() / (1000d * 60d * 60d))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            else if (labourUnit.equals(TimeUnit.MINUTE))
                labourHour = BigDecimal.valueOf(labourIntensity / 60d).setScale(2, BigDecimal.ROUND_HALF_UP);
            else
                labourHour = BigDecimal.valueOf(labourIntensity).setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        return labourHour;
    }

    protected void showErrorNotification(String errorMsg) {
        // An incorrect-labour error is found by comparing against the resolved incorrectLabour
        // message and is shown as a humanized notification. Every other error is shown as a
        // warning.
        Frame.NotificationType type = getMessage(INCORRECT_LABOUR_MSG).equals(errorMsg) ? Frame.NotificationType.HUMANIZED
                : Frame.NotificationType.WARNING;
        showNotification(errorMsg, type);
    }
}

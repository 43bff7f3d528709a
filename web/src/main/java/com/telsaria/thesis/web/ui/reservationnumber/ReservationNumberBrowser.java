/*
 * Backs a screen that lists reservation numbers filtered by a time period, a reference date and a
 * checkbox, and lets the user reserve, print, transfer, remove and clean them. Every change to the
 * three filter fields, and every confirmed operation, ends in updateDatasource, which rebuilds the
 * query parameters and refreshes reservationNumberDs. Reserve, print and transfer open the same
 * editReservationNumber dialog with a different operation code, and refresh the list only when
 * that dialog closes with "commit". Removals and cleanups ask for confirmation and then call
 * ReservationNumberService, while the filter values are saved into the window settings on close
 * and restored in applySettings.
 */
package com.telsaria.thesis.web.ui.reservationnumber;

import com.telsaria.cuba.client.ClientConfig;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.AbstractLookup;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Button;
import com.telsaria.cuba.gui.components.CheckBox;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.HasValue;
import com.telsaria.cuba.gui.components.LinkButton;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.Window;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.settings.Settings;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.widgets.CubaComboBox;
import com.telsaria.thesis.core.app.ReservationNumberService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.StreamRegistrationConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.enums.ReservNumberState;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.inject.Inject;

/**
 * Browser screen for {@link com.telsaria.thesis.core.entity.ReservationNumber} entity.
 */
public class ReservationNumberBrowser extends AbstractLookup {

    /**
     * Period selector; init fills it with five localized options and forbids both empty selection
     * and typed text, so its value is always one of those periods.
     */
    @Inject
    protected LookupField<TimePeriod> timeLookup;

    /**
     * Reference date for the period filter; it may be null only when the period is ALL, otherwise
     * updateDatasource refuses to refresh.
     */
    @Inject
    protected DateField<Date> filterDate;

    /**
     * Its Boolean value is passed to the datasource as "is_view_use".
     */
    @Inject
    protected CheckBox viewUseCheck;

    @Inject
    protected PopupButton operationPopBtn;

    /**
     * Enabled state is recomputed on each selection change; for non-administrators it also depends
     * on the transfer-date-reservation config flag.
     */
    @Inject
    protected Button transferBtn;

    /**
     * Disabled for non-administrators in init; administrators keep it enabled.
     */
    @Inject
    protected PopupButton removePopBtn;

    @Inject
    protected Button updateBtn;

    @Inject
    protected Table<ReservationNumber> numbersTable;

    /**
     * Enabled only while the single selected number is in SCAN state, as decided by
     * isCleanBtnEnabled.
     */
    @Inject
    protected PopupButton cleanBtn;

    /**
     * Refreshed only through updateDatasource, with the parameters built by
     * getReservationNumberParams.
     */
    @Inject
    protected CollectionDatasource<ReservationNumber, UUID> reservationNumberDs;

    @Inject
    protected ReservationNumberService reservationNumberService;

    /**
     * Read with getConfigCached both in init and in the selection listener, so the transfer flag
     * is looked up again on each selection change.
     */
    @Inject
    protected ClientConfiguration configuration;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected ComponentsFactory componentsFactory;

    @Inject
    protected UserSession userSession;

    @Inject
    protected UserSessionTools userSessionTools;

    /**
     * Values of the "operation" parameter that tells editReservationNumber which mode to open in.
     */
    public static final String OPERATION_RESERV_AND_PRINT = "RESERV_AND_PRINT";
    public static final String OPERATION_PRINT = "PRINT";
    public static final String OPERATION_RESERV = "RESERV";
    public static final String OPERATION_TRANSFER = "TRANSFER";

    /**
     * Filled by cleanSelect and read by its OK handler when the user confirms, so it holds the
     * SCAN numbers that the message counted.
     */
    protected ArrayList<ReservationNumber> scanNumbers;
    /**
     * Set by RemoveAction or CleanAction right before their dialog opens; the OK handler reads
     * this field rather than the live selection.
     */
    protected ReservationNumber selectNumber;


    @Override
    public void init(Map<String, Object> params) {
        super.init(params);

        // Non-administrators may lose the transfer button through config and always lose the
        // remove popup; administrators instead get a table action bound to the remove shortcut.
        if (!userSessionTools.isSessionUserAdministrator(userSession)) {
            StreamRegistrationConfig config = configuration.getConfigCached(StreamRegistrationConfig.class);

            if (!config.getTransferDateReservationEnabled()) {
                transferBtn.setEnabled(false); //кнопка трансфер - кнопка для обычных пользователей
            }

            removePopBtn.setEnabled(false);
        } else {
            // администратор может удалять номера при помощи delete
            numbersTable.addAction(new RemoveAction());
        }

        // The options come from the generic lookup, but empty selection and text input are
        // switched off on the unwrapped web combo box, which exposes those settings.
        CubaComboBox comboBox = (CubaComboBox) WebComponentsHelper.unwrap(timeLookup);
        comboBox.setEmptySelectionAllowed(false);

        // The date and the period are set before the listeners are attached further down, so these
        // two setValue calls do not trigger refreshes of their own; the single refresh at startup
        // is the explicit updateDatasource call.
        filterDate.setValue(getDefaultFilterDateValue());
        // Keys are the localized captions and values the periods; a HashMap keeps no insertion
        // order, so if the lookup lists entries in map order the five captions appear in hash
        // order rather than day to all.
        final Map<String,  TimePeriod> optionMap = new HashMap<>();
        optionMap.put(getMessage("timeFilter.date"), TimePeriod.DAY);
        optionMap.put(getMessage("timeFilter.week"), TimePeriod.WEEK);
        optionMap.put(getMessage("timeFilter.month"), TimePeriod.MONTH);
        optionMap.put(getMessage("timeFilter.year"), TimePeriod.YEAR);
        optionMap.put(getMessage("timeFilter.all"), TimePeriod.ALL);
        timeLookup.setOptionsMap(optionMap);

        timeLookup.setValue(TimePeriod.DAY);
        comboBox.setTextInputAllowed(false);

        updateDatasource();

        // One shared listener covers all three filter fields, so changing any of them, for example
        // switching from DAY to WEEK, reruns updateDatasource with all current values.
        Consumer valueListener = createFilterValueListener();
        timeLookup.addValueChangeListener(valueListener);
        filterDate.addValueChangeListener(valueListener);
        viewUseCheck.addValueChangeListener(valueListener);

        // The comment column shows a link only when the row has a comment; returning null leaves
        // the cell empty.
        numbersTable.addGeneratedColumn("comment", new Table.ColumnGenerator<ReservationNumber>() {
            @Override
            public Component generateCell(final ReservationNumber rn) {
                if (rn.getComment() != null) {
                    LinkButton linkButton = componentsFactory.createComponent(LinkButton.class);
                    linkButton.setCaption(getMessage("commentview"));
                    linkButton.setAction(new AbstractAction("view_comment") {
                        @Override
                        public void actionPerform(Component component) {

                            // The dialog receives the comment text and the row's registration
                            // number, and its height is then fixed at 400px after opening.
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("comment", rn.getComment());
                            params.put("regNumber", rn.getRegNumber());
                            Window window = openWindow("reservationNumberInfoWindow",
                                    WindowManager.OpenType.DIALOG, params);
                            window.setHeight("400px");
                        }
                    });
                    return linkButton;
                }
                return null;
            }
        });

        // The doc column shows the linked document's description as a link; an OpenAction bound to
        // this row opens it regardless of what is selected in the table.
        numbersTable.addGeneratedColumn("doc", rn -> {
            if (rn.getDoc()!=null) {
                LinkButton linkButton = componentsFactory.createComponent(LinkButton.class);
                linkButton.setCaption(rn.getDoc().getDescription());
                linkButton.setAction(new OpenAction(rn));
                return linkButton;
            }
            return null;
        });

        // Clicking a row uses the no-argument OpenAction, which falls back to the table's single
        // selected item.
        numbersTable.setItemClickAction(new OpenAction());
        // This disables transfer until the first selection change; the item-change listener
        // applies the same config check again.
        transferBtn.setEnabled(false);
        // Clean starts disabled because nothing is selected yet; the item-change listener enables
        // it later.
        cleanBtn.setEnabled(false);

        // Re-evaluates the buttons on every selection change: clean needs a single SCAN number,
        // and transfer is blocked if the config forbids it for non-administrators or any selected
        // number is in USE or SCAN state. Otherwise an empty selection leaves transfer enabled,
        // which transfer() then rejects with a notification.
        reservationNumberDs.addItemChangeListener(e -> {
            cleanBtn.setEnabled(isCleanBtnEnabled(numbersTable.getSingleSelected()));
            boolean allowTransfer = userSessionTools.isSessionUserAdministrator(userSession)
                    || configuration.getConfigCached(StreamRegistrationConfig.class).getTransferDateReservationEnabled();
            Set<ReservationNumber> items = numbersTable.getSelected();
            for (ReservationNumber number : items) {
                if (number.getState() == ReservNumberState.USE || number.getState() == ReservNumberState.SCAN) {
                    allowTransfer = false;
                    break;
                }
            }
            transferBtn.setEnabled(allowTransfer);
        });
    }

    /**
     * True only for a non-null number whose state is SCAN; a null selection yields false without
     * reading the state.
     */
    protected boolean isCleanBtnEnabled(ReservationNumber reservationNumber) {
        return reservationNumber != null && reservationNumber.getState().equals(ReservNumberState.SCAN);
    }

    /**
     * Protected hook returning the listener attached to the filter fields; it ignores the event
     * and simply refreshes.
     */
    protected Consumer<HasValue.ValueChangeEvent> createFilterValueListener() {
        return e -> updateDatasource();
    }

    /**
     * Protected hook for the initial filter date; it returns the current timestamp from
     * TimeSource.
     */
    protected Date getDefaultFilterDateValue() {
        return timeSource.currentTimestamp();
    }

    /**
     * Needs no selection; the editor runs in RESERV_AND_PRINT mode and the list is refreshed only
     * when it closes with "commit", so a cancel leaves the list as it was.
     */
    public void printAndReservNumber() {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", OPERATION_RESERV_AND_PRINT);
        Window editor = openWindow("editReservationNumber", WindowManager.OpenType.DIALOG, params);
        editor.addListener(actionId -> {
            if ("commit" .equals(actionId))
                updateDatasource();
        });
    }

    /**
     * Same flow as printAndReservNumber, but in RESERV mode.
     */
    public void reservNumber() {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", OPERATION_RESERV);
        Window editor = openWindow("editReservationNumber", WindowManager.OpenType.DIALOG, params);
        editor.addListener(actionId -> {
            if ("commit" .equals(actionId))
                updateDatasource();
        });
    }

    /**
     * Printing needs at least one selected number; the whole selection is handed to the editor as
     * "selectNumbers".
     */
    public void printNumber() {
        Set<ReservationNumber> selectNumbers = numbersTable.getSelected();
        if (selectNumbers.size() == 0) {
            showNotification(getMessage("dialog.notselectnumbers"), NotificationType.HUMANIZED);
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("operation", OPERATION_PRINT);
        params.put("selectNumbers", selectNumbers);
        Window editor = openWindow("editReservationNumber", WindowManager.OpenType.DIALOG, params);
        editor.addListener(actionId -> {
            if ("commit" .equals(actionId))
                updateDatasource();
        });
    }

    /**
     * The state check is repeated here because the button's state only reflects the last selection
     * change; a single USE or SCAN number among ten selected blocks the whole transfer with a
     * warning.
     */
    public void transfer() {

        Set<ReservationNumber> selectNumbers = numbersTable.getSelected();
        if (selectNumbers.size() == 0) {
            showNotification(getMessage("dialog.notselectnumbers"), NotificationType.HUMANIZED);
            return;
        }

        for (ReservationNumber number : selectNumbers) {
            if (number.getState() == ReservNumberState.USE || number.getState() == ReservNumberState.SCAN) {
                showNotification(getMessage("cantTransfer"), NotificationType.WARNING);
                return;
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("operation", OPERATION_TRANSFER);
        params.put("selectNumbers", selectNumbers);
        Window editor = openWindow("editReservationNumber", WindowManager.OpenType.DIALOG, params);
        editor.addListener(actionId -> {
            if ("commit" .equals(actionId))
                updateDatasource();
        });
    }

    /**
     * The count comes from the service across all USE numbers, not from the table selection; zero
     * shows a notice and no dialog.
     */
    public void removeUsedNumber() {
        Integer countUsed = reservationNumberService.getCountNumberByState(ReservNumberState.USE);
        if (countUsed == 0) {
            showNotification(getMessage("dialog.notusednumbers"), NotificationType.HUMANIZED);
            return;
        }
        // The message is formatted with the count, so confirming with a count of 5 removes every
        // USE number the service finds and then refreshes the list.
        showOptionDialog(getMessage("dialog.caption"),
                String.format(getMessage("dialog.removeused"), countUsed), MessageType.WARNING,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                super.actionPerform(component);
                                reservationNumberService.removeUsedNumbers();
                                updateDatasource();
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                }
        );
    }

    /**
     * Removes the current selection after confirmation; the message shows how many are selected,
     * and the anonymous OK action captures the selectNumbers set.
     */
    public void removeSelectNumber() {
        Set<ReservationNumber> selectNumbers = numbersTable.getSelected();
        if (selectNumbers.size() == 0) {
            showNotification(getMessage("dialog.notselectnumbers"), NotificationType.HUMANIZED);
            return;
        }


        showOptionDialog(getMessage("dialog.caption"),
                String.format(getMessage("dialog.removeselect"), selectNumbers.size()),
                MessageType.WARNING,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                super.actionPerform(component);
                                reservationNumberService.removeNumbers(selectNumbers);
                                updateDatasource();
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                }
        );
    }

    /**
     * Only SCAN-state numbers among the selection are cleaned, and the message counts only them.
     * The filtered list is kept in a field so the OK handler sees it after the dialog returns.
     */
    public void cleanSelect() {
        Set<ReservationNumber> selectNumbers = numbersTable.getSelected();
        scanNumbers = new ArrayList<>();
        for (ReservationNumber num : selectNumbers) {
            if (num.getState() == ReservNumberState.SCAN)
                scanNumbers.add(num);
        }
        if (scanNumbers.size() == 0) {
            showNotification(getMessage("dialog.notselectnumbers"), NotificationType.HUMANIZED);
            return;
        }


        // Example: with three numbers selected, two of them in SCAN, the message reports 2 and
        // only those two are cleaned.
        showOptionDialog(getMessage("dialog.caption"),
                String.format(getMessage("dialog.cleanselect"), scanNumbers.size()), MessageType.WARNING,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                super.actionPerform(component);
                                // Cleaning is recorded against the current or substituted user's
                                // id.
                                reservationNumberService.cleanNumbers(scanNumbers, userSession.getCurrentOrSubstitutedUser().getId());
                                updateDatasource();
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                }
        );
    }

    /**
     * Like removeUsedNumber, but for SCAN numbers: the service count decides whether the dialog
     * opens, and the table selection plays no part.
     */
    public void cleanAll() {
        Integer scanNumberCount = reservationNumberService.getCountNumberByState(ReservNumberState.SCAN);
        if (scanNumberCount.equals(0)) {
            showNotification(getMessage("dialog.notselectnumbers"), NotificationType.HUMANIZED);
            return;
        }


        showOptionDialog(getMessage("dialog.caption"),
                String.format(getMessage("dialog.cleanall"), scanNumberCount), MessageType.WARNING,
                new Action[]{
                        new DialogAction(DialogAction.Type.OK) {
                            @Override
                            public void actionPerform(Component component) {
                                super.actionPerform(component);
                                // Cleans every SCAN number through the service, again under the
                                // current or substituted user's id.
                                reservationNumberService.cleanAllNumbers(userSession.getCurrentOrSubstitutedUser().getId());
                                updateDatasource();
                            }
                        },
                        new DialogAction(DialogAction.Type.CANCEL)
                }
        );
    }


    public void updateDatasource() {
        // Example: DAY with no date shows a warning and keeps the old list, while ALL with no date
        // refreshes normally, since the date is then not needed.
        if ((filterDate.getValue() == null)&&(TimePeriod.ALL!=timeLookup.getValue())) {
            showNotification(getMessage("datefilternull"), NotificationType.WARNING);
            return;
        } else {
            reservationNumberDs.refresh(getReservationNumberParams());
        }
    }

    /**
     * Builds the three query parameters under the keys "period", "date" and "is_view_use"; the
     * date can be null here only for ALL.
     */
    protected Map<String, Object> getReservationNumberParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("period", timeLookup.getValue());
        params.put("date", filterDate.getValue());
        params.put("is_view_use", viewUseCheck.getValue());
        return params;
    }

    @Override
    public void closeAndRun(String actionId, Runnable runnable) {

        // Each filter value is written into its own settings element as a "value" attribute,
        // skipping null values, before the window closes.
        Settings settings = ((Window) getFrame()).getSettings();
        if (settings != null) {
            if (timeLookup.getValue() != null) {
                // The period is stored through toString, which applySettings reads back with
                // TimePeriod.valueOf, so the two stay compatible only while toString returns the
                // constant name.
                settings.get("timeLookup").addAttribute("value", timeLookup.getValue().toString());
            }
            if (filterDate.getValue() != null) {
                // The date is stored as milliseconds since the epoch, which applySettings parses
                // with Long.valueOf.
                settings.get("filterDate").addAttribute("value", String.valueOf(filterDate.getValue().getTime()));
            }
            if (viewUseCheck.getValue() != null) {
                settings.get("viewUseCheck").addAttribute("value", viewUseCheck.getValue().toString());
            }
        }

        super.closeAndRun(actionId, runnable);
    }

    @Override
    public void applySettings(Settings settings) {

        // Each attribute is restored only when present, so a first-time user keeps the defaults
        // set in init.
        String value = settings.get("timeLookup").attributeValue("value");
        if (value != null) {
            timeLookup.setValue(TimePeriod.valueOf(value));
        }
        value = settings.get("filterDate").attributeValue("value");
        if (value != null) {
            // The stored milliseconds are turned back into a Date through a Calendar set to that
            // instant.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(Long.valueOf(value));
            c.getTime();
            filterDate.setValue(c.getTime());

        }
        value = settings.get("viewUseCheck").attributeValue("value");
        if (value != null) {
            viewUseCheck.setValue(Boolean.valueOf(value));
        }
        super.applySettings(settings);
    }


    /**
     * Deletes the single selected number after confirmation; in init it is added to the table only
     * for administrators.
     */
    protected class RemoveAction extends AbstractAction {
        protected RemoveAction() {
            super("remove");
            // Configuration is fetched through AppBeans, and the shortcut comes from the client's
            // table-remove shortcut setting, so pressing that key on the table triggers this
            // action.
            ClientConfig clientConfig = (AppBeans.get(Configuration.class)).getConfig(ClientConfig.class);
            setShortcut(clientConfig.getTableRemoveShortcut());
        }

        public String getCaption() {
            return getMessage("table.remove");
        }

        public void actionPerform(Component component) {
            // Only the single selected item is used; with nothing selected the action does
            // nothing.
            selectNumber = numbersTable.getSingleSelected();
            if (selectNumber == null) {
                return;
            }
            showOptionDialog(getMessage("dialog.caption"),
                    String.format(getMessage("dialog.removesingle"), selectNumber.getRegNumber()), MessageType.WARNING,
                    new Action[]{
                            new DialogAction(DialogAction.Type.OK) {
                                @Override
                                public void actionPerform(Component component) {
                                    super.actionPerform(component);
                                    // The service takes a collection, so the one number is wrapped
                                    // in a list.
                                    ArrayList<ReservationNumber> numbers = new ArrayList<>();
                                    numbers.add(selectNumber);
                                    reservationNumberService.removeNumbers(numbers);
                                    updateDatasource();
                                }
                            },
                            new DialogAction(DialogAction.Type.CANCEL)
                    }
            );
        }

    }


    /**
     * Cleans the single selected number after confirmation; numbers not in SCAN state are ignored
     * without any message.
     */
    protected class CleanAction extends AbstractAction {
        protected CleanAction() {
            super("clean");
        }

        public String getCaption() {
            return getMessage("table.clean");
        }

        public void actionPerform(Component component) {
            selectNumber = numbersTable.getSingleSelected();
            if (selectNumber == null) {
                return;
            } else if (selectNumber.getState() != ReservNumberState.SCAN) {
                return;
            }

            showOptionDialog(getMessage("dialog.caption"),
                    String.format(getMessage("dialog.cleansingle"), selectNumber.getRegNumber()),  MessageType.WARNING,
                    new Action[]{
                            new DialogAction(DialogAction.Type.OK) {
                                @Override
                                public void actionPerform(Component component) {
                                    super.actionPerform(component);
                                    ArrayList<ReservationNumber> numbers = new ArrayList<>();
                                    numbers.add(selectNumber);
                                    // Wraps the single number in a list and passes the current or
                                    // substituted user's id, as cleanSelect does.
                                    reservationNumberService.cleanNumbers(numbers, userSession.getCurrentOrSubstitutedUser().getId());
                                    updateDatasource();
                                }
                            },
                            new DialogAction(DialogAction.Type.CANCEL)
                    }
            );
        }

    }


    /**
     * Opens whatever a reservation number points to; the bound number, when given, takes priority
     * over the table selection.
     */
    protected class OpenAction extends AbstractAction {

        protected ReservationNumber reservationNumber;

        protected OpenAction() {
            super("open");
        }

        protected OpenAction(ReservationNumber reservationNumber) {
            super("open");
            this.reservationNumber = reservationNumber;
        }

        public String getCaption() {
            return "";
        }

        public void actionPerform(Component component) {
            // The doc link supplies its row's number, while the row-click action has none and
            // falls back to the single selected row.
            ReservationNumber resNumber = reservationNumber != null ? reservationNumber : numbersTable.getSingleSelected();
            if (resNumber == null) {
                return;
            } else if (resNumber.getState() == ReservNumberState.USE && resNumber.getDoc()!=null) {
                Doc doc = resNumber.getDoc();
                String metaClassName = doc.getMetaClass().getName();
                openEditor(metaClassName+".edit", doc, WindowManager.OpenType.NEW_TAB);
            } else if (resNumber.getState() == ReservNumberState.SCAN) {

                // A SCAN number opens stream registration in the current tab in "stream_single"
                // mode for this number, and the list is refreshed after a "commit"; any other
                // state does nothing.
                Map<String, Object> params = new HashMap<>();
                params.put("MODE", "stream_single");
                params.put("resNum", resNumber);

                Window editor = openWindow("streamRegistration", WindowManager.OpenType.THIS_TAB, params);
                editor.addListener(actionId -> {
                    if ("commit".equals(actionId))
                        updateDatasource();
                });
            }
        }
    }

    protected class RegistrationAction extends AbstractAction {
        protected RegistrationAction() {
            super("registration");
        }

        public String getCaption() {
            return getMessage("table.registration");
        }

        public void actionPerform(Component component) {
            Set<ReservationNumber> selected = numbersTable.getSelected();
            if (!selected.isEmpty()) {
                ReservationNumber rs = selected.iterator().next();
                if (rs.getState() != ReservNumberState.SCAN) {
                    return;
                }
            } else {
                return;
            }
        }

    }

}

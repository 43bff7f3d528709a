/*
 * Renders a scrollable list of card deadline entries backed by a collection datasource, with a row
 * counter above it. init must run first: it builds the locale-aware date formats and beans,
 * creates the container, then prepares and refreshes the datasource. Every collection change
 * clears the inner box and builds one group box per item. Items with a card get an attachment
 * column, a text column and a date/action column; items without a card become day headers. Clicks
 * on card rows and on their popup buttons go through setSelectedRowStyle, which moves the focus
 * style to the clicked row.
 */
package com.telsaria.thesis.web.gui.components;

import com.google.common.collect.Sets;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.gui.WindowManager;
import com.telsaria.cuba.gui.components.BoxLayout;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.GroupBoxLayout;
import com.telsaria.cuba.gui.components.HasOrientation;
import com.telsaria.cuba.gui.components.Label;
import com.telsaria.cuba.gui.components.PopupButton;
import com.telsaria.cuba.gui.components.RowsCount;
import com.telsaria.cuba.gui.components.ScrollBoxLayout;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.config.WindowConfig;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.GenericDataSupplier;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.web.App;
import com.telsaria.cuba.web.gui.components.WebAbstractComponent;
import com.telsaria.cuba.web.gui.components.WebComponentsHelper;
import com.telsaria.cuba.web.gui.components.WebLabel;
import com.telsaria.cuba.web.gui.components.WebPopupButton;
import com.telsaria.cuba.web.gui.components.WebWrapperUtils;
import com.telsaria.cuba.web.widgets.CubaGroupBox;
import com.telsaria.cuba.web.widgets.CubaPopupButton;
import com.telsaria.thesis.core.entity.CardDeadlineInfo;
import com.telsaria.thesis.gui.components.CardDeadlineComponent;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.app.CardDeadlineComponentConfig;
import com.telsaria.thesis.web.ui.CardDeadlineDatasource;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessMenuAdditionalParams;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessPopupMenu;
import com.telsaria.thesis.web.ui.common.processmenu.ProcessedCardsHolder;
import com.telsaria.thesis.web.ui.tools.AttachmentActionsTools;
import com.telsaria.workflow.core.entity.Card;
import com.vaadin.event.MouseEvents;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.ui.Button;
import com.vaadin.ui.Layout;
import com.vaadin.v7.ui.VerticalLayout;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;

public class WebCardDeadlineComponent extends WebAbstractComponent<VerticalLayout> implements CardDeadlineComponent {

    /**
     * Style set on the outer layout only while the datasource has no items, and removed once it
     * has some.
     */
    protected static final String DEADLINE_TOP_SEPARATOR_STYPE = "deadline-top-separator";

    protected ComponentsFactory componentsFactory;
    protected DataService dataService;
    protected WindowConfig windowConfig;
    protected Messages messages;
    protected BoxLayout mainBox;
    /**
     * Created in initContainer, so it is null until init runs; setCardDeadlineDatasource binds it
     * only when it already exists.
     */
    protected ThesisWebRowsCount rowsCount;
    protected CollectionDatasource cardDeadlineDatasource;
    /**
     * Held here and pushed to the Vaadin parent in setAlignment when that parent can align
     * children.
     */
    protected Alignment alignment = Alignment.TOP_LEFT;
    /**
     * Both formats are built in init from the configured patterns and the user locale. sdf labels
     * day headers; sdfFull formats the start and due lines of card rows.
     */
    protected SimpleDateFormat sdf;
    protected SimpleDateFormat sdfFull;
    /**
     * Read in createRow, so a change takes effect only when the rows are next rebuilt.
     */
    protected boolean isRowLayoutTransparent = false;

    public WebCardDeadlineComponent() {
        component = new VerticalLayout();
    }

    public void init() {
        CardDeadlineComponentConfig config = AppBeans.get(Configuration.class).getConfig(CardDeadlineComponentConfig.class);

        UserSessionSource userSessionSource = AppBeans.get(UserSessionSource.class);
        // Without a current user session, the JVM default locale is used for both date formats.
        Locale currentLocale = userSessionSource.checkCurrentUserSession() ? userSessionSource.getUserSession().getLocale()
                : Locale.getDefault();

        sdf = new SimpleDateFormat(config.getShortDateFormat(), currentLocale);
        sdfFull = new SimpleDateFormat(config.getFullDateFormat(), currentLocale);

        messages = AppBeans.get(Messages.NAME);
        dataService = AppBeans.get(DataService.NAME);
        componentsFactory = AppBeans.get(ComponentsFactory.NAME);
        windowConfig = AppBeans.get(WindowConfig.class);

        // Order matters: initDatasource binds rowsCount and its listener fills mainBox, and
        // initContainer creates both. The refresh comes last so the listener is attached before
        // the first load.
        initContainer();
        initDatasource(config);
        cardDeadlineDatasource.refresh();
    }

    protected void initContainer() {
        // The cast assumes the factory returns a ThesisWebRowsCount for RowsCount.
        rowsCount = (ThesisWebRowsCount) componentsFactory.createComponent(RowsCount.class);
        rowsCount.addStyleName("deadline-rows-count");
        component.addComponent(WebComponentsHelper.unwrap(rowsCount));

        ScrollBoxLayout scrollBoxLayout = componentsFactory.createComponent(ScrollBoxLayout.class);
        scrollBoxLayout.setOrientation(HasOrientation.Orientation.VERTICAL);
        scrollBoxLayout.setScrollBarPolicy(ScrollBoxLayout.ScrollBarPolicy.VERTICAL);
        // Margins on top, right and left, but none at the bottom.
        scrollBoxLayout.setMargin(true, true, false, true);
        scrollBoxLayout.setHeight("100%");

        mainBox = (BoxLayout) componentsFactory.createComponent(VBoxLayout.class);
        scrollBoxLayout.add(mainBox);

        com.vaadin.ui.Component sb = WebComponentsHelper.unwrap(scrollBoxLayout);
        component.addComponent(sb);
        // An expand ratio of 1 gives the scroll box all the height left below the row counter.
        component.setExpandRatio(sb, 1.0f);
    }

    public void setCardDeadlineDatasource(CardDeadlineDatasource cardDeadlineDatasource) {
        this.cardDeadlineDatasource = cardDeadlineDatasource;
        // Before init, rowsCount is null; the datasource is then bound in initDatasource instead.
        if (rowsCount != null) {
            rowsCount.setDatasource(cardDeadlineDatasource);
        }
    }

    @Override
    public CollectionDatasource getCardDeadlineDatasource() {
        return cardDeadlineDatasource;
    }

    protected void initDatasource(CardDeadlineComponentConfig config) {
        // A datasource set before init is kept. Otherwise a bean datasource is configured and
        // limited to the configured displayed row count. Either way it is bound to rowsCount and
        // gets its listener.
        if (cardDeadlineDatasource == null) {
            cardDeadlineDatasource = AppBeans.get("thesis_CardDeadlineDatasource");
            ((CardDeadlineDatasource) cardDeadlineDatasource).setDataSupplier(new GenericDataSupplier());
            ((CardDeadlineDatasource) cardDeadlineDatasource).setMetaClass(AppBeans.get(Metadata.class).getClass(CardDeadlineInfo.class));
            cardDeadlineDatasource.setMaxResults(config.getDisplayedRowsCount());
        }
        rowsCount.setDatasource(cardDeadlineDatasource);
        // Each change rebuilds every row from scratch, so a row marked with the focus style loses
        // that mark on the next load.
        cardDeadlineDatasource.addCollectionChangeListener(e -> {
            CollectionDatasource ds = e.getDs();
            mainBox.removeAll();

            for (Object item : ds.getItems()) {
                CardDeadlineInfo cardDeadlineInfo = (CardDeadlineInfo) item;
                GroupBoxLayout boxLayout = createRow(cardDeadlineInfo, ds);
                // Rows without a card are day headers and get the "date" style; card rows get
                // "info".
                WebComponentsHelper.unwrap(boxLayout).addStyleName(cardDeadlineInfo.getCard() == null ? "date" : "info");

                initRowClickListener(cardDeadlineInfo, boxLayout);

                mainBox.add(boxLayout);
            }

            // With no items the counter is hidden, and a 150 px centred label with the noAssigment
            // message stands in place of the rows.
            boolean empty = ds.getItems().isEmpty();
            rowsCount.setVisible(!empty);

            if (empty) {
                component.addStyleName(DEADLINE_TOP_SEPARATOR_STYPE);
                Label noAssigment = componentsFactory.createComponent(Label.class);
                noAssigment.setWidth("150px");
                noAssigment.setValue(messages.getMessage(ThesisAppUI.class, "noAssigment"));
                mainBox.add(noAssigment);
                noAssigment.setAlignment(Alignment.TOP_CENTER);
            } else {
                component.removeStyleName(DEADLINE_TOP_SEPARATOR_STYPE);
            }
        });
    }

    protected void initRowClickListener(CardDeadlineInfo cardDeadlineInfo, GroupBoxLayout boxLayout) {
        // Only card rows react to clicks, so day headers can never be selected.
        if (cardDeadlineInfo.getCard() != null) {
            ((CubaGroupBox) WebComponentsHelper.unwrap(boxLayout)).addClickListener(
                    (MouseEvents.ClickListener & Serializable) event -> {
                        // A left double click opens the card editor in the current tab, and a
                        // single left click only marks the row as selected. Other mouse buttons
                        // are ignored.
                        if (event.getButton() == MouseEventDetails.MouseButton.LEFT) {
                            if (event.isDoubleClick()) {
                                Card card = cardDeadlineInfo.getCard();
                                if (card != null) {
                                    App.getInstance().getWindowManager()
                                            .openEditor(AppBeans.get(WindowConfig.class).getWindowInfo(getScreenId(card)),
                                                    card, WindowManager.OpenType.THIS_TAB);
                                }
                            } else {
                                setSelectedRowStyle(event.getComponent());
                            }
                        }
                    });
        }
    }

    /**
     * The screen id is the meta class's string form followed by ".edit".
     */
    protected String getScreenId(Card card) {
        return card.getMetaClass() + ".edit";
    }

    /**
     * date is the reference moment, which createRow fills with the current timestamp; dueDate is
     * the entry's due date. A null dueDate yields the indefinitely caption.
     */
    protected BoxLayout createDayHeader(Date date, Date dueDate) {
        BoxLayout dayHeader = (BoxLayout) componentsFactory.createComponent(VBoxLayout.class);
        Label label = componentsFactory.createComponent(Label.class);
        if (dueDate != null) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(date);
            Calendar currentCalendar = new GregorianCalendar();
            currentCalendar.setTime(dueDate);
            // The same year and the same day of year yield today, regardless of the time of day.
            if (calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == currentCalendar.get(Calendar.DAY_OF_YEAR)) {
                label.setValue(messages.getMessage(ThesisAppUI.class, "today"));
            } else if ((calendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) + 1 == currentCalendar.get(Calendar.DAY_OF_YEAR))
                    || (calendar.get(Calendar.YEAR) + 1 == currentCalendar.get(Calendar.YEAR)
                    && calendar.get(Calendar.DAY_OF_YEAR) == calendar.getActualMaximum(Calendar.DAY_OF_YEAR)
                    && currentCalendar.get(Calendar.DAY_OF_YEAR) == 1)) {
                // Tomorrow also covers the year boundary. getActualMaximum returns 365 or 366, so
                // a reference on day 366 of a leap year with a due date on day 1 of the next year
                // counts as tomorrow.
                label.setValue(messages.getMessage(ThesisAppUI.class, "tomorrow"));
            } else {
                // Any other due date, including a past one, is shown in the short format.
                label.setValue(sdf.format(dueDate));
            }
        } else {
            label.setValue(messages.getMessage(ThesisAppUI.class, "indefinitely"));
        }

        label.setStyleName("thesis-label-gray");
        dayHeader.add(label);
        dayHeader.setAlignment(Alignment.MIDDLE_LEFT);
        return dayHeader;
    }

    protected GroupBoxLayout createRow(CardDeadlineInfo cardDeadlineInfo, CollectionDatasource dueCardsDatasource) {
        GroupBoxLayout rowLayout = componentsFactory.createComponent(GroupBoxLayout.class);
        rowLayout.setOrientation(HasOrientation.Orientation.HORIZONTAL);
        rowLayout.setWidth("100%");

        // Card rows get three columns, with the text column expanded to take the free width. The
        // date/action column gets a process menu only when the entry reports an assignment action.
        if (cardDeadlineInfo.getCard() != null) {
            rowLayout.add(createAttachmentColumn(cardDeadlineInfo.getCard()));
            BoxLayout infoLayout = createMainColumn(cardDeadlineInfo);
            rowLayout.add(infoLayout);
            rowLayout.add(createDateActionColumn(cardDeadlineInfo, dueCardsDatasource, cardDeadlineInfo.getHasAssignmentAction()));
            rowLayout.expand(infoLayout);
        } else {
            // Rows without a card hold only a day header, and isRowLayoutTransparent decides their
            // background style.
            rowLayout.add(createDayHeader(AppBeans.get(TimeSource.class).currentTimestamp(), cardDeadlineInfo.getDueDate()));
            rowLayout.setStyleName(isRowLayoutTransparent ? "thesis-transparent-layout" : "thesis-gray-layout");
        }

        return rowLayout;
    }

    protected BoxLayout createAttachmentColumn(Card card) {
        BoxLayout hasAttachmentColumn = (BoxLayout) componentsFactory.createComponent(VBoxLayout.class);
        // The 25 px width is set even when there are no attachments, so every card row keeps the
        // same offset for its text column.
        hasAttachmentColumn.setWidth("25px");

        if (card.getHasAttachments()) {
            PopupButton popupButton = new WebPopupButton() {
                {
                    setBeanLocator(WebCardDeadlineComponent.this.beanLocator);
                }

                @Override
                protected boolean hasVisibleActions() {
                    // Reports visible actions unconditionally, whatever createPopupActions adds.
                    return true;
                }
            };

            popupButton.setCaption("");
            popupButton.setWidth("17px");
            popupButton.setIcon("icons/attachment-small-gray.png");
            popupButton.setStyleName("thesis-transparent-button");
            com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton component = (com.telsaria.cuba.web.widgets.addons.popupbutton.PopupButton) WebComponentsHelper.unwrap(popupButton);
            component.addStyleName("thesis-without-border");
            component.addStyleName("thesis-without-indicator");
            component.addStyleName("thesis-without-padding");
            component.addStyleName("thesis-attachment");
            popupButton.setAlignment(Alignment.TOP_CENTER);

            AttachmentActionsTools tools = AppBeans.get(AttachmentActionsTools.class);
            tools.createPopupActions(popupButton, card);
            // The three getParent calls climb from the clicked button to the row container. This
            // depends on how deeply the column is nested inside the row.
            component.addClickListener((Button.ClickListener & Serializable) event ->
                            setSelectedRowStyle(event.getComponent().getParent().getParent().getParent())
            );

            hasAttachmentColumn.add(popupButton);
        }
        return hasAttachmentColumn;
    }

    protected BoxLayout createMainColumn(CardDeadlineInfo cardDeadlineInfo) {
        BoxLayout infoColumn = (BoxLayout) componentsFactory.createComponent(VBoxLayout.class);
        // Right margin only, which separates the text from the date column.
        infoColumn.setMargin(false, true, false, false);

        WebLabel themeLabel = createLabel(cardDeadlineInfo.getTheme());
        themeLabel.setStyleName("thesis-bold");
        WebComponentsHelper.unwrap(themeLabel).addStyleName("white-space-normal");
        WebLabel info = createLabel(cardDeadlineInfo.getDescription());
        // The theme label wraps onto several lines, while the description gets a style class for
        // five-line truncation.
        WebComponentsHelper.unwrap(info).addStyleName("five-lines-truncated-text");

        infoColumn.add(themeLabel);
        infoColumn.add(info);

        return infoColumn;
    }

    protected WebLabel createLabel(String value) {
        // Created by the string name "label" and cast to WebLabel, so the factory must return that
        // type for this name.
        WebLabel label = (WebLabel) componentsFactory.createComponent("label");
        label.setHeight("100%");
        label.setWidth("100%");
        label.setValue(value);
        return label;
    }

    protected BoxLayout createDateActionColumn(CardDeadlineInfo cardDeadlineInfo, CollectionDatasource dueCardsDatasource,
                                               boolean createAction) {
        // Unpacks the entry into its start date, due date and card for the general overload.
        return createDateActionColumn(cardDeadlineInfo.getStartDate(), cardDeadlineInfo.getDueDate(), cardDeadlineInfo.getCard(),
                dueCardsDatasource, createAction);
    }

    protected BoxLayout createDateActionColumn(Date startDate, Date dueDate, Card card, CollectionDatasource dueCardsDatasource,
                                                boolean createAction) {
        BoxLayout boxLayout = (BoxLayout) componentsFactory.createComponent(VBoxLayout.class);
        // "-1px" is Vaadin's undefined size, so the column sizes to its content.
        boxLayout.setWidth("-1px");
        boxLayout.setMargin(false, true, false, true);

        if (startDate != null) {
            Label dateLabel = componentsFactory.createComponent(Label.class);
            // Each date line is a localized prefix plus the date in the full format; a null date
            // adds no line.
            dateLabel.setValue(messages.getMessage(ThesisAppUI.class, "start") + " " + sdfFull.format(startDate));
            dateLabel.setWidth("-1px");
            dateLabel.setAlignment(Alignment.BOTTOM_RIGHT);
            boxLayout.add(dateLabel);
        }
        if (dueDate != null) {
            Label dateLabel = componentsFactory.createComponent(Label.class);
            dateLabel.setValue(messages.getMessage(ThesisAppUI.class, "before") + " " + sdfFull.format(dueDate));
            dateLabel.setWidth("-1px");
            dateLabel.setAlignment(Alignment.BOTTOM_RIGHT);
            boxLayout.add(dateLabel);
        }

        if (createAction) {
            ProcessPopupMenu processPopupMenu = AppBeans.get(ProcessPopupMenu.class);
            // The process menu is built for the card's current state and receives the given
            // datasource. Each time it asks, its holder returns a new one-element set containing
            // this card.
            PopupButton popupButton = processPopupMenu.createPopup(card.getLocState(), card, dueCardsDatasource, new ProcessedCardsHolder() {
                @Override
                public Set<Card> getCards() {
                    return Sets.newHashSet(card);
                }
            }, createProcessMenuAdditionalParams());

            CubaPopupButton vaadinPopupButton = (CubaPopupButton) WebComponentsHelper.unwrap(popupButton);
            // Uses the same three-level parent climb as the attachment column, so a click on the
            // menu also selects the row.
            vaadinPopupButton.addClickListener((Button.ClickListener & Serializable) event ->
                    setSelectedRowStyle(event.getComponent().getParent().getParent().getParent())
            );
            popupButton.setStyleName("link");
            popupButton.setStyleName("thesis-link");
            WebComponentsHelper.unwrap(popupButton).addStyleName("thesis-without-padding");
            popupButton.setAlignment(Alignment.BOTTOM_RIGHT);
            boxLayout.add(popupButton);
        }

        // When there is no due date, an empty 125 px label is added so the column still takes up
        // width.
        if (dueDate == null) {
            Label label = componentsFactory.createComponent(Label.class);
            label.setWidth("125px");
            boxLayout.add(label);
        }

        return boxLayout;
    }

    /**
     * Returns a new default-constructed parameter object on every call, and every process menu
     * built by this component receives it.
     */
    protected ProcessMenuAdditionalParams createProcessMenuAdditionalParams() {
        return new ProcessMenuAdditionalParams();
    }

    /**
     * Clears focus from every child of mainBox before marking row, so at most one mainBox row
     * carries the style. row is the Vaadin component, not the framework wrapper.
     */
    protected void setSelectedRowStyle(com.vaadin.ui.Component row) {
        for (Component component : mainBox.getComponents()) {
            WebComponentsHelper.unwrap(component).removeStyleName("focus");
        }
        row.addStyleName("focus");
    }

    @Override
    public Alignment getAlignment() {
        return alignment;
    }

    @Override
    public void setAlignment(Alignment alignment) {
        // The value is stored even when there is no aligning parent yet, but it is pushed to a
        // parent only at the moment of this call.
        this.alignment = alignment;

        com.vaadin.ui.Component parentComponent = component.getParent();
        if (parentComponent instanceof Layout.AlignmentHandler) {
            ((Layout.AlignmentHandler) parentComponent).setComponentAlignment(component, WebWrapperUtils.toVaadinAlignment(alignment));
        }
    }

    public void setMargin(boolean enable) {
        component.setMargin(enable);
    }

    public void setMargin(boolean topEnable, boolean rightEnable, boolean bottomEnable, boolean leftEnable) {
        // Margins are given in the order top, right, bottom, left.
        component.setMargin(new MarginInfo(topEnable, rightEnable, bottomEnable, leftEnable));
    }

    public boolean isRowLayoutTransparent() {
        return isRowLayoutTransparent;
    }

    public void setRowLayoutTransparent(boolean rowLayoutTransparent) {
        isRowLayoutTransparent = rowLayoutTransparent;
    }

    /**
     * Returns null until init has created the counter.
     */
    public ThesisWebRowsCount getRowsCount() {
        return rowsCount;
    }
}

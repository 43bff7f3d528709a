/*
 * Tests that the project's layout loaders and component classes work together. A
 * WebComponentsFactory maps tag names to the project's components, and a LayoutLoaderConfig maps
 * the same tags to the project's loaders; with both, a layout string is loaded into a tab sheet
 * that holds a table, a date field and a lookup picker. Before each test a Spring context with
 * metadata, messages, security, configuration, the factory and a stub calendar is set into
 * AppContext together with an admin session, and both are cleared after the test. Each check sets
 * a value through the project's component and reads it back from the Vaadin component it wraps.
 * Two further tests cover how the work-time date field fills in the time of a picked date from the
 * calendar service.
 */
package com.telsaria.thesis.web.gui.components;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.SecurityImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DateField;
import com.telsaria.cuba.gui.components.LookupPickerField;
import com.telsaria.cuba.gui.components.TabSheet;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.components.VBoxLayout;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.gui.xml.layout.ComponentsFactory;
import com.telsaria.cuba.gui.xml.layout.LayoutLoader;
import com.telsaria.cuba.gui.xml.layout.LayoutLoaderConfig;
import com.telsaria.cuba.gui.xml.layout.loaders.ComponentLoaderContext;
import com.telsaria.cuba.gui.xml.layout.loaders.TabSheetLoader;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.WebComponentsFactory;
import com.telsaria.cuba.web.widgets.CubaTable;
import com.telsaria.thesis.core.app.CalendarService;
import com.telsaria.thesis.gui.components.LookupFieldOverridingTools;
import com.telsaria.thesis.gui.components.lookup.ThesisLookupPickerFieldLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.TableSettingPopupButtonLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisDateFieldLoader;
import com.telsaria.thesis.gui.xml.layout.loaders.ThesisTableLoader;

import java.lang.reflect.Proxy;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * A screen layout with a tab sheet holding a table, a date field and a lookup picker, loaded by the project's
 * loaders with the project's components registered (as the component palette does): each component is the
 * project's class over a Vaadin component that holds the values set.
 */
class ThesisComponentsLayoutTest {

    /**
     * Single quotes keep the string readable and are turned into double quotes before parsing; the
     * second tab is left empty so that selecting it can be checked.
     */
    private static final String LAYOUT = "<tabSheet id='cardTabs'>"
            + "  <tab id='main' caption='Main'>"
            + "    <table id='usersTable' multiselect='true'>"
            + "      <columns><column id='login' caption='Login'/><column id='name' caption='Name'/></columns>"
            + "      <rows datasource='usersDs'/>"
            + "    </table>"
            + "    <dateField id='dueDate' resolution='MIN' useWorkTime='true'/>"
            + "    <lookupPickerField id='userPicker'/>"
            + "  </tab>"
            + "  <tab id='extra' caption='Extra'/>"
            + "</tabSheet>";

    private AnnotationConfigApplicationContext context;
    /**
     * The layout loader and the ComponentsFactory bean share this factory, so components created
     * inside loaders come from the same registrations.
     */
    private WebComponentsFactory factory;

    @BeforeEach
    void setUp() {
        factory = new WebComponentsFactory();
        // the components ThesisComponentPalette registers under these names
        factory.register("tabSheet", ThesisWebTabSheet.class);
        factory.register("table", ThesisWebTable.class);
        factory.register("dateField", ThesisWebDateField.class);
        factory.register("lookupPickerField", ThesisLookupPickerField.class);

        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        // As with Metadata, the tools come from the same metadata instance.
        context.registerBean(MetadataTools.NAME, MetadataTools.class, metadata::getTools);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(SecurityImpl.class);
        context.registerBean(BeanLocatorImpl.class);
        context.registerBean(UserSessionSourceImpl.class);
        context.registerBean(ConfigurationImpl.class);
        // Loaders that fetch the factory as a bean get this one, with the project's classes
        // registered.
        context.registerBean(ComponentsFactory.NAME, ComponentsFactory.class, () -> factory);
        context.registerBean(LookupFieldOverridingTools.class);
        // The bean is registered as a supplier, so workCalendar builds its proxy when the context
        // creates the bean.
        context.registerBean(CalendarService.NAME, CalendarService.class, ThesisComponentsLayoutTest::workCalendar);
        context.refresh();
        AppContext.setApplicationContext(context);

        User user = new User();
        user.setLogin("admin");
        // Gives components that read the current session an admin session with the English locale.
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), user, Collections.emptyList(), Locale.ENGLISH, false)));
    }

    @AfterEach
    void tearDown() {
        // The security context is cleared first and the application context is closed last, the
        // reverse of setUp.
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    /** Weekdays are working days that end at 18:00. */
    private static CalendarService workCalendar() {
        return (CalendarService) Proxy.newProxyInstance(CalendarService.class.getClassLoader(),
                new Class<?>[]{CalendarService.class}, (proxy, method, args) -> {
                    // Each stubbed method takes a Date as its first argument; only that date's day
                    // of the week decides the answer.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime((Date) args[0]);
                    // Only Saturday and Sunday are non-working days: for example, 2026-12-12 (a
                    // Saturday) gives false and 2026-12-14 (a Monday) gives true.
                    boolean workDay = calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY
                            && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY;
                    switch (method.getName()) {
                        case "isDateWorkDay":
                            return workDay;
                        case "getEndTime":
                            // A non-working day has no end time.
                            if (!workDay) {
                                return null;
                            }
                            // Keeps the date of args[0] and sets 18:00:00; any field not set here
                            // keeps its value from args[0].
                            calendar.set(Calendar.HOUR_OF_DAY, 18);
                            calendar.set(Calendar.MINUTE, 0);
                            calendar.set(Calendar.SECOND, 0);
                            return calendar.getTime();
                        default:
                            // Any other calendar method fails the test instead of returning a
                            // default.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static User user(String login, String name) {
        User user = new User();
        user.setLogin(login);
        user.setName(name);
        return user;
    }

    @Test
    void layoutGivesProjectComponentsOverVaadinComponentsHoldingTheValues() throws Exception {
        // Loaders for the same tag names as the factory; tableSettings gets a loader even though
        // the layout has no such element.
        LayoutLoaderConfig config = new LayoutLoaderConfig();
        config.register("tabSheet", TabSheetLoader.class);
        config.register("table", ThesisTableLoader.class);
        config.register("tableSettings", TableSettingPopupButtonLoader.class);
        config.register("dateField", ThesisDateFieldLoader.class);
        config.register("lookupPickerField", ThesisLookupPickerFieldLoader.class);

        Metadata metadata = context.getBean(Metadata.class);
        CollectionDatasourceImpl<User, UUID> usersDs = new CollectionDatasourceImpl<>();
        DsContextImpl dsContext = new DsContextImpl(null);
        usersDs.setup(dsContext, null, "usersDs", metadata.getClassNN(User.class), null);
        // Registered in the DsContext so that the table's rows element finds usersDs by its id.
        dsContext.register(usersDs);
        User admin = user("admin", "Administrator");
        User clerk = user("clerk", "Records clerk");
        usersDs.includeItem(admin);
        usersDs.includeItem(clerk);

        ComponentLoaderContext loaderContext = new ComponentLoaderContext(new HashMap<>());
        loaderContext.setDsContext(dsContext);
        // After the quote swap, dom4j parses ordinary double-quoted attributes.
        Element element = DocumentHelper.parseText(LAYOUT.replace('\'', '"')).getRootElement();
        Component root = new LayoutLoader(loaderContext, factory, config).loadComponent(element);
        // Work the loaders put off runs only here, after the whole tree exists, so every assertion
        // comes after this call.
        loaderContext.executePostInitTasks();

        // tab sheet: the project's tab sheet over the project's Vaadin tab sheet
        ThesisWebTabSheet tabSheet = assertInstanceOf(ThesisWebTabSheet.class, root);
        com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet vTabSheet =
                tabSheet.unwrap(com.telsaria.thesis.web.toolkit.ui.ThesisTabSheet.class);
        // One component per tab, the empty extra tab included.
        assertEquals(2, vTabSheet.getComponentCount());
        TabSheet.Tab mainTab = tabSheet.getTab("main");
        assertEquals("Main", vTabSheet.getTab(0).getCaption());
        tabSheet.setSelectedTab("extra");
        // Selecting a tab by id in the project's tab sheet selects that tab's wrapped Vaadin
        // component in the inner sheet.
        assertSame(tabSheet.getTab("extra").getComponent().unwrap(com.vaadin.ui.Component.class),
                vTabSheet.getSelectedTab());
        tabSheet.setAdditionalInfoCaption("Hidden tabs");
        tabSheet.setAdditionalInfoVisible(true);
        // The flag set on the wrapper is read back from the Vaadin sheet.
        assertEquals(Boolean.TRUE, vTabSheet.getAdditionalInfoVisible());

        // The tab's content is a vertical box, so its children can be looked up by id.
        VBoxLayout main = (VBoxLayout) mainTab.getComponent();

        // table: rows of the datasource in the Vaadin table, one property per column
        ThesisWebTable<?> table = assertInstanceOf(ThesisWebTable.class, main.getComponent("usersTable"));
        CubaTable vTable = table.unwrap(CubaTable.class);
        // The column ids, in layout order, are the Vaadin table's visible columns.
        assertEquals(Arrays.asList("login", "name"), Arrays.asList(vTable.getVisibleColumns()));
        assertEquals("Login", vTable.getColumnHeader("login"));
        assertEquals(2, vTable.size());
        // Container items are keyed by entity id, and each column reads its property from the
        // entity.
        assertEquals("Records clerk", vTable.getContainerProperty(clerk.getId(), "name").getValue());
        // The layout has no tableSettings element, so the table has no settings popup button.
        assertNull(table.getTableSettingsPopupButton());
        User newcomer = user("newcomer", "Newcomer");
        usersDs.includeItem(newcomer);
        // A row included after loading still reaches the Vaadin container, so the table follows
        // the datasource.
        assertEquals("newcomer", vTable.getContainerProperty(newcomer.getId(), "login").getValue());
        ((Table) table).setSelected(Collections.singletonList(clerk));
        // The table is multiselect, so its Vaadin value is the set of selected entity ids.
        assertEquals(Collections.singleton(clerk.getId()), vTable.getValue());

        // date field: the date and time shown by the Vaadin date and time fields
        ThesisWebDateField<Date> dueDate = assertInstanceOf(ThesisWebDateField.class, main.getComponent("dueDate"));
        assertEquals(DateField.Resolution.MIN, dueDate.getResolution());
        // Monday, 09:30 in the system zone; the Vaadin date field holds only the date part.
        Date due = Date.from(LocalDate.of(2026, 12, 14).atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant());
        dueDate.setValue(due);
        assertEquals(LocalDate.of(2026, 12, 14), dueDate.getDateField().getValue());

        // picker: the value shown by the Vaadin combo box of the lookup picker
        ThesisLookupPickerField<User> picker =
                assertInstanceOf(ThesisLookupPickerField.class, main.getComponent("userPicker"));
        picker.setOptionsDatasource(usersDs);
        picker.setValue(admin);
        // The inner field and the combo box both hold the same entity instance that was set.
        assertSame(admin, picker.getComponent().getFieldInternal().getValue());
        assertSame(admin, picker.getComponent().getValue());
        // The project's picker is still a LookupPickerField for code that uses the standard
        // interface.
        assertInstanceOf(LookupPickerField.class, picker);
    }

    @Test
    void workTimeDateFieldTakesTheEndOfTheWorkingDayForADatePickedWithoutTime() {
        // Created straight from the factory, outside any layout, so the tag registration alone
        // yields the project's class.
        ThesisWebDateField<Date> field = factory.createComponent("dateField");
        field.setUseWorkTime(true);
        LocalDate saturday = LocalDate.of(2026, 12, 12);
        LocalDate monday = LocalDate.of(2026, 12, 14);

        // a date picked in the Vaadin date field, no time typed: the end of the working day fills the time
        field.getDateField().setValue(monday);
        // Monday is a working day, so the stub's 18:00 end time becomes the field's value.
        assertEquals(Date.from(monday.atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant()), field.getValue());

        // without work time the picked date starts at midnight
        ThesisWebDateField<Date> plain = factory.createComponent("dateField");
        plain.setResolution(DateField.Resolution.DAY);
        plain.getDateField().setValue(saturday);
        // With no work time and day resolution, Saturday comes out at midnight in the system zone.
        assertEquals(Date.from(saturday.atStartOfDay(ZoneId.systemDefault()).toInstant()), plain.getValue());
    }

    @Test
    void workTimeDateFieldTakesTheEndOfThePickedDayNotOfToday() {
        // Three days ahead, so the picked day can never be today, and an end time taken for any
        // other day would give 18:00.
        LocalDate picked = LocalDate.now().plusDays(3);
        ThesisWebDateField<Date> field = factory.createComponent("dateField");
        field.setUseWorkTime(true);
        // every day is a working day: the picked one ends at 16:00, any other at 18:00
        field.calendarService = (CalendarService) Proxy.newProxyInstance(CalendarService.class.getClassLoader(),
                new Class<?>[]{CalendarService.class}, (proxy, method, args) -> {
                    // The argument's day in the system zone decides which end time is returned.
                    LocalDate day = ((Date) args[0]).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                    if ("isDateWorkDay".equals(method.getName())) {
                        return true;
                    }
                    // 16:00 only for the picked day; any other date, today included, gives 18:00.
                    return Date.from(day.atTime(day.equals(picked) ? 16 : 18, 0).atZone(ZoneId.systemDefault()).toInstant());
                });

        field.getDateField().setValue(picked);
        // 16:00 shows that the end time was asked for the picked day and not for today.
        assertEquals(Date.from(picked.atTime(16, 0).atZone(ZoneId.systemDefault()).toInstant()), field.getValue());
    }
}

/*
 * Checks the document browser's generic filter end to end: a condition picked in the new-condition
 * lookup and given a value narrows the datasource's query. setUp builds a small Spring context by
 * hand, with metadata, messages, security, UI components, an empty theme and a DataManager proxy,
 * and also sets a security context and a current Vaadin UI. tearDown clears those static holders
 * again. openFilter wires a datasource whose supplier records every LoadContext it gets, and
 * pickCondition chooses a condition the way a user would. Each test then applies the filter and
 * reads the query string and parameters of the last recorded load.
 */
package com.telsaria.thesis.web.gui.components.filter;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.DataManager;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.SecurityImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.UiComponents;
import com.telsaria.cuba.gui.components.LookupField;
import com.telsaria.cuba.gui.components.filter.condition.AbstractCondition;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.gui.data.impl.GenericDataSupplier;
import com.telsaria.cuba.gui.theme.ThemeConstants;
import com.telsaria.cuba.gui.theme.ThemeConstantsManager;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.WebUiComponents;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.web.ThesisAppUI;
import com.telsaria.thesis.web.gui.components.WebFilterPopupButton;
import com.telsaria.thesis.web.voice.VoiceControlManager;
import com.telsaria.thesis.web.voice.VoiceCompanion;
import com.telsaria.thesis.web.voice.VoiceCompanionsRepository;
import com.vaadin.ui.UI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The generic filter of a document browser (the project's filter component and delegate over a datasource of
 * simple documents): a condition chosen in the "new condition" lookup and given a value reloads the datasource with
 * that condition's where-clause and parameter, so that only the matching documents are loaded; without a value the
 * condition is left out of the query.
 */
class ThesisFilterDelegateImplTest {

    /**
     * Created in each setUp and closed in tearDown; the static AppContext points at it only
     * between the two.
     */
    private AnnotationConfigApplicationContext context;
    /**
     * Every LoadContext the datasource's supplier receives, in call order, so the last element
     * holds the query of the latest apply. JUnit makes a new test instance per test method by
     * default, so the list starts empty in each test.
     */
    private final List<LoadContext<?>> loads = new ArrayList<>();
    /** Held here: Vaadin keeps the current UI only weakly. */
    private UI ui;

    /**
     * Runs before every test, so openFilter, which builds the filter, always finds a refreshed
     * context, a logged-in session and a current UI.
     */
    @BeforeEach
    void setUp() {
        // The palette is filled before it is registered as the UiComponents bean.
        WebUiComponents uiComponents = new WebUiComponents();
        // the project's filters popup, as the application's palette registers it
        uiComponents.register("filterPopupButton", WebFilterPopupButton.class);

        MetadataImpl metadata = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        // Metadata and MetadataTools come from the same MetadataImpl instance, so the tools bean
        // is the one that instance hands out.
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadata);
        context.registerBean(MetadataTools.NAME, MetadataTools.class, metadata::getTools);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(MessageTools.class);
        context.registerBean(SecurityImpl.class);
        context.registerBean(BeanLocatorImpl.class);
        context.registerBean(UserSessionSourceImpl.class);
        context.registerBean(ConfigurationImpl.class);
        context.registerBean(UiComponents.NAME, UiComponents.class, () -> uiComponents);
        // The manager is given as a lambda whose one method returns theme constants built from an
        // empty map.
        context.registerBean(ThemeConstantsManager.NAME, ThemeConstantsManager.class,
                () -> () -> new ThemeConstants(Collections.emptyMap()));
        // no filter is saved for the browser yet
        context.registerBean(DataManager.NAME, DataManager.class, () -> (DataManager) Proxy.newProxyInstance(
                DataManager.class.getClassLoader(), new Class<?>[]{DataManager.class}, (proxy, method, args) -> {
                    // Only loadList is answered, with a fresh empty list. Any other DataManager
                    // call throws UnsupportedOperationException naming the method, so a test that
                    // reaches one fails at that call.
                    if ("loadList".equals(method.getName())) {
                        return new ArrayList<>();
                    }
                    throw new UnsupportedOperationException(method.getName());
                }));
        // Refresh creates the registered beans; every registerBean call has to come before it.
        context.refresh();
        AppContext.setApplicationContext(context);

        // A user session for login "admin", with a random session id, no roles and the English
        // locale.
        User user = new User();
        user.setLogin("admin");
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), user, Collections.emptyList(), Locale.ENGLISH, false)));

        // the project's parameter editors label their fields for voice commands through the current UI's manager
        // (voice control is off here: a companion that takes every call and does nothing)
        VoiceCompanion companion = inert(VoiceCompanion.class);
        // Every method of the repository returns the same inert companion, whatever its arguments.
        VoiceCompanionsRepository companions = (VoiceCompanionsRepository) Proxy.newProxyInstance(
                VoiceCompanionsRepository.class.getClassLoader(), new Class<?>[]{VoiceCompanionsRepository.class},
                (proxy, method, args) -> companion);
        // Only getVoiceCompanionsRepository is answered; every other manager method returns null.
        VoiceControlManager manager = (VoiceControlManager) Proxy.newProxyInstance(
                VoiceControlManager.class.getClassLoader(), new Class<?>[]{VoiceControlManager.class},
                (proxy, method, args) -> "getVoiceCompanionsRepository".equals(method.getName()) ? companions : null);
        // An anonymous subclass, so the UI hands out the stub manager instead of its own.
        ui = new ThesisAppUI() {
            @Override
            public VoiceControlManager getVoiceControlManager() {
                return manager;
            }
        };
        // The UI is kept in the ui field as well, because Vaadin holds the current UI only weakly.
        UI.setCurrent(ui);
    }

    @SuppressWarnings("unchecked")
    private static <T> T inert(Class<T> type) {
        // A method returns the proxy itself when its return type accepts the proxy, so chained
        // calls keep getting the same inert object; otherwise it returns null. That null suits
        // only methods that return objects or void, because a proxy cannot unbox null into a
        // primitive result.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> method.getReturnType().isInstance(proxy) ? proxy : null);
    }

    /**
     * Clears the current UI, then the security context, then the application context, and closes
     * the Spring context last.
     */
    @AfterEach
    void tearDown() {
        UI.setCurrent(null);
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    /**
     * Both fields stay null until openFilter runs, so each test calls openFilter before using
     * them.
     */
    private ThesisWebFilter genericFilter;
    private ThesisFilterDelegateImpl delegate;

    /** The document browser's filter over its datasource, opened with no saved filter. */
    private void openFilter() {
        Metadata metadata = context.getBean(Metadata.class);
        CollectionDatasourceImpl<SimpleDoc, UUID> docsDs = new CollectionDatasourceImpl<>();
        // The datasource context has no parent window here.
        DsContextImpl dsContext = new DsContextImpl(null);
        docsDs.setup(dsContext, new GenericDataSupplier() {
            @Override
            public <E extends Entity> List<E> loadList(LoadContext<E> ctx) {
                // Each load is recorded before the empty result is returned, so a test sees every
                // query the filter issued.
                loads.add(ctx);
                return new ArrayList<>();
            }
        }, "docsDs", metadata.getClassNN(SimpleDoc.class), null);
        // The tests build their expected query strings from this base query: the filter's
        // where-clause is expected in front of its order by.
        docsDs.setQuery("select d from df$SimpleDoc d order by d.createTs desc");

        genericFilter = new ThesisWebFilter();
        genericFilter.setId("genericFilter");
        // the delegate bean is initialised, then injected into the filter component
        delegate = new ThesisFilterDelegateImpl();
        delegate.init();
        genericFilter.setDelegate(delegate);
        // The datasource is set only after the delegate has been initialised and given to the
        // filter.
        genericFilter.setDatasource(docsDs);
    }

    /** The user picks the named condition in the new-condition lookup of the conditions area. */
    private void pickCondition(String name) {
        // Each option of the lookup is a ConditionWrapper; options that carry no condition are
        // skipped by the null check below.
        LookupField lookup = delegate.createNewConditionLookup(null);
        ThesisFilterDelegateImpl.ConditionWrapper picked = null;
        // Every option is scanned; if two conditions share the name, the later option is the one
        // picked.
        for (Object option : lookup.getOptionsList()) {
            ThesisFilterDelegateImpl.ConditionWrapper wrapper = (ThesisFilterDelegateImpl.ConditionWrapper) option;
            if (wrapper.getCondition() != null && name.equals(wrapper.getCondition().getName())) {
                picked = wrapper;
            }
        }
        // Fails, with the condition's name as the message, when no option matches.
        assertNotNull(picked, name);
        // Setting the lookup's value stands for the user's pick. The tests then expect the
        // delegate to hold exactly that condition.
        lookup.setValue(picked);
    }

    @Test
    void oneConditionLoadsOnlyTheMatchingDocuments() {
        openFilter();
        // Saved filters are loaded before the pick. The DataManager proxy returns an empty list
        // for them, so no saved filter is applied.
        delegate.loadFiltersAndApplyDefault();
        pickCondition("theme");

        List<AbstractCondition> conditions = delegate.getConditions();
        assertEquals(1, conditions.size());
        AbstractCondition condition = conditions.get(0);
        String paramName = condition.getParam().getName();
        // Only the prefix, made of the filter id and the condition name, is fixed. The tests read
        // whatever follows it from the parameter itself.
        assertTrue(paramName.startsWith("component$genericFilter.theme"), paramName);
        // The query parameter is the flattened name, for example "component$genericFilter.theme"
        // becomes "component_genericFilter_theme".
        String flatName = paramName.replace('$', '_').replace('.', '_');

        // a condition with no value is left out of the query
        assertTrue(genericFilter.apply(false));
        // The last recorded load is the one the apply just made.
        LoadContext.Query all = loads.get(loads.size() - 1).getQuery();
        assertEquals("select d from df$SimpleDoc d order by d.createTs desc", all.getQueryString());

        condition.getParam().setValue("Contract");
        assertTrue(genericFilter.apply(false));
        LoadContext.Query filtered = loads.get(loads.size() - 1).getQuery();
        // The where-clause goes between the select and the order by. Both sides are lowered, so
        // matching ignores case.
        assertEquals("select d from df$SimpleDoc d where (lower(d.theme) like lower(:" + flatName + "))"
                + " order by d.createTs desc", filtered.getQueryString());
        Map<String, Object> parameters = filtered.getParameters();
        // The typed "Contract" is sent as "%Contract%", so it matches anywhere in the theme.
        assertEquals("%Contract%", parameters.get(flatName));

        // the value is cleared again: all documents
        condition.getParam().setValue(null);
        assertTrue(genericFilter.apply(false));
        // Once the value is cleared, the next query has no where-clause at all.
        assertFalse(loads.get(loads.size() - 1).getQuery().getQueryString().contains("where"));
    }

    @Test
    void customLikeConditionOfTheBrowserGetsItsValueWrappedForLike() {
        openFilter();
        // a condition the browser adds at run time (as AbstractCardBrowser does), "?" standing for its parameter
        Map<String, String> attributes = new java.util.HashMap<>();
        attributes.put("name", "numberLike");
        attributes.put("caption", "Number like");
        attributes.put("paramClass", "java.lang.String");
        // The custom filter is added before saved filters are loaded and the lookup is built.
        // "{E}" is expected to become the alias d, and "?" the flattened parameter name.
        delegate.addDynamicCustomFilter(new DynamicCustomFilter("numberFilterId", "{E}.number like ?", attributes));
        delegate.loadFiltersAndApplyDefault();
        pickCondition("numberLike");

        // The picked condition is the only one, so it is at index 0.
        AbstractCondition condition = delegate.getConditions().get(0);
        String flatName = condition.getParam().getName().replace('$', '_').replace('.', '_');
        condition.getParam().setValue("15/");
        assertTrue(genericFilter.apply(false));
        LoadContext.Query filtered = loads.get(loads.size() - 1).getQuery();
        assertEquals("select d from df$SimpleDoc d where (d.number like :" + flatName + ")"
                + " order by d.createTs desc", filtered.getQueryString());
        // The typed "15/" is sent as "%15/%": the delegate wraps the value for like even though
        // the clause is the browser's own.
        assertEquals("%15/%", filtered.getParameters().get(flatName));
    }
}

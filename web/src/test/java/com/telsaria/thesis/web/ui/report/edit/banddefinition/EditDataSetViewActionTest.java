/*
 * Checks that EditDataSetViewAction.isDifferenceView reports a difference when the edited User
 * view keeps the group property but drops the nested Group view that the current view has. The
 * action is built with null, and only this method is called. Metadata, Messages and a
 * ReportWizardService proxy are registered in the Spring context that AppContext holds during the
 * test.
 */
package com.telsaria.thesis.web.ui.report.edit.banddefinition;

import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.View;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.Group;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.reports.app.service.ReportWizardService;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Editing a data set's view in the band editor: the edited view replaces the data set's view only when the two
 * differ in structure.
 */
class EditDataSetViewActionTest {

    private AnnotationConfigApplicationContext context;

    @BeforeEach
    void setUp() {
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, MetadataImpl::new);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        // Registered under this bean name so that a lookup by name finds it; the proxy returns
        // null for every call.
        context.registerBean("report_ReportWizardService", ReportWizardService.class,
                () -> (ReportWizardService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{ReportWizardService.class}, (proxy, method, args) -> null));
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void aPropertyWhoseNestedViewWasRemovedIsADifference() {
        // Both views have the same property names; only the nested view under group differs, so
        // the result depends on comparing nested structure.
        View edited = new View(User.class).addProperty("login").addProperty("group");
        View current = new View(User.class).addProperty("login")
                .addProperty("group", new View(Group.class).addProperty("name"));

        assertTrue(new EditDataSetViewAction(null).isDifferenceView(edited, current));
    }
}

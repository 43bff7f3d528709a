/*
 * Checks that TaskType keeps a virtual field's settings in its fields XML when the fields were
 * read without virtual fields and then written back. A new Spring context for each test holds real
 * Metadata and Messages, MessageTools taken from that Messages, and a proxy TypedEntitiesTools.
 * The context is set into AppContext, where TaskType looks these beans up.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.cuba.core.global.MessageTools;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.thesis.core.app.TypedEntitiesTools;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The fields a task type controls and their settings kept in its fields XML. */
class TaskTypeTest {

    private GenericApplicationContext context;

    @BeforeEach
    void setUp() {
        context = new GenericApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, MetadataImpl::new);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        // Resolved from the registered Messages bean, so both share one instance.
        context.registerBean(MessageTools.NAME, MessageTools.class, () -> context.getBean(Messages.class).getTools());
        // the task's description and one virtual field are controlled by the type
        context.registerBean(TypedEntitiesTools.NAME, TypedEntitiesTools.class, () -> (TypedEntitiesTools) Proxy.newProxyInstance(
                TypedEntitiesTools.class.getClassLoader(), new Class<?>[]{TypedEntitiesTools.class},
                (proxy, method, args) -> method.getName().equals("getControlledByTypeVirtualFields")
                        ? List.of("attachments") : List.of("description")));
        context.refresh();
        AppContext.setApplicationContext(context);
    }

    @AfterEach
    void tearDown() {
        // Cleared before the context closes, so no closed context stays reachable through
        // AppContext.
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void aVirtualFieldKeepsItsSettingWhenTheFieldsWereFirstReadWithoutIt() {
        TaskType taskType = new TaskType();
        // The stored XML holds only the virtual field, hidden.
        taskType.setFieldsXml("<fields><field name=\"attachments\" visible=\"false\"/></fields>");

        // Reads the fields without virtual ones, as the test name says; updateFieldsXml then
        // rebuilds the XML from them.
        taskType.getFields(false);
        taskType.updateFieldsXml();

        // The hidden attachments entry must survive the rewrite with its attribute unchanged.
        assertTrue(taskType.getFieldsXml().contains("name=\"attachments\" visible=\"false\""), taskType.getFieldsXml());
    }
}

/*
 * Drives AttachmentActionsTools' copy, paste and add-version actions against in-memory datasources
 * and web tables, with nothing committed. setUp builds a Spring context with real metadata,
 * messages, security, session source, configuration, time source and the workflow
 * AttachmentActionTools. It installs that context and an admin user's security context in
 * AppContext, then wires the beans into the tools by hand. Each test copies a selected attachment
 * from one table, then runs a from-buffer action on another table and inspects the datasource it
 * fills. Helpers build datasources, attachments with their own file and type, creators bound to a
 * card, and tables owned by a frame that records notifications.
 */
package com.telsaria.thesis.web.ui.tools;

import com.telsaria.cuba.core.config.ConfigurationImpl;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.BeanLocatorImpl;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.MessagesImpl;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.MetadataImpl;
import com.telsaria.cuba.core.global.MetadataTools;
import com.telsaria.cuba.core.global.Security;
import com.telsaria.cuba.core.global.SecurityImpl;
import com.telsaria.cuba.core.global.TimeSourceImpl;
import com.telsaria.cuba.core.global.UserSessionSourceImpl;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.core.sys.SecurityContext;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.components.Table;
import com.telsaria.cuba.gui.data.CollectionDatasource;
import com.telsaria.cuba.gui.data.impl.CollectionDatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DatasourceImpl;
import com.telsaria.cuba.gui.data.impl.DsContextImpl;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.cuba.web.gui.components.WebTable;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.web.ui.common.attachments.ThesisAttachmentsDataSource;
import com.telsaria.thesis.web.ui.common.attachments.ThesisCardAttachmentsFrame;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.gui.app.base.attachments.AttachmentCreator;
import com.telsaria.workflow.gui.app.tools.AttachmentActionTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The attachments of a card through the project's attachment actions: copy and paste into another
 * card, and a buffered attachment added as a new version of the selected one, on cards not saved
 * yet (so nothing is committed).
 */
class AttachmentActionsToolsTest {

    private AnnotationConfigApplicationContext context;
    private Metadata metadata;
    private AttachmentActionsTools tools;
    /**
     * Shared by every TestAttachmentsFrame in a test, so one list collects notifications from all
     * tables.
     */
    private final List<String> notifications = new ArrayList<>();

    @BeforeEach
    void setUp() {
        MetadataImpl metadataImpl = new MetadataImpl();
        context = new AnnotationConfigApplicationContext();
        context.registerBean(Metadata.NAME, Metadata.class, () -> metadataImpl);
        // MetadataTools is taken from the same MetadataImpl, so both beans share one metadata
        // model.
        context.registerBean(MetadataTools.NAME, MetadataTools.class, metadataImpl::getTools);
        context.registerBean(Messages.NAME, Messages.class, MessagesImpl::new);
        context.registerBean(SecurityImpl.class);
        context.registerBean(BeanLocatorImpl.class);
        context.registerBean(UserSessionSourceImpl.class);
        context.registerBean(ConfigurationImpl.class);
        context.registerBean(TimeSourceImpl.class);
        // Registered under its NAME; the same singleton is later handed to tools through getBean.
        context.registerBean(AttachmentActionTools.NAME, AttachmentActionTools.class, AttachmentActionTools::new);
        context.refresh();
        AppContext.setApplicationContext(context);

        User user = new User();
        user.setLogin("admin");
        // A session for user "admin" is installed so that code reading the current session or user
        // finds one.
        AppContext.setSecurityContext(new SecurityContext(
                new UserSession(UUID.randomUUID(), user, Collections.emptyList(), Locale.ENGLISH, false)));

        metadata = context.getBean(Metadata.class);
        tools = new AttachmentActionsTools();
        tools.attachmentActionTools = context.getBean(AttachmentActionTools.class);
        tools.messages = context.getBean(Messages.class);
        tools.security = context.getBean(Security.class);
        tools.metadata = metadata;
    }

    @AfterEach
    void tearDown() {
        // Cleared before the application context, so no later test runs with this session.
        AppContext.setSecurityContext(null);
        AppContext.setApplicationContext(null);
        context.close();
    }

    @Test
    void pastedAttachmentBelongsToTheOtherCardAndTheSameFileIsNotPastedTwice() {
        SimpleDoc letter = metadata.create(SimpleDoc.class);
        SimpleDoc reply = metadata.create(SimpleDoc.class);
        CollectionDatasource<ThesisCardAttachment, UUID> letterDs = attachmentsDs("letterAttachmentsDs");
        CollectionDatasource<ThesisCardAttachment, UUID> replyDs = attachmentsDs("replyAttachmentsDs");
        ThesisCardAttachment scan = attachment(letter, "scan.pdf", 1);
        letterDs.includeItem(scan);
        // No reference to the letter's frame is kept; only the reply frame is passed to the paste
        // action.
        Table letterTable = table(letterDs, new TestAttachmentsFrame(notifications));
        ThesisCardAttachmentsFrame replyFrame = new TestAttachmentsFrame(notifications);
        Table replyTable = table(replyDs, replyFrame);

        letterTable.setSelected(scan);
        // Copies scan, the selected row, so that the following from-buffer action has something to
        // paste.
        tools.createCopyAction(letterTable, null).actionPerform(null);
        tools.createAddFromBufferAction(replyFrame, replyTable, creator(reply), null).actionPerform(null);

        assertEquals(1, replyDs.size());
        ThesisCardAttachment pasted = replyDs.getItems().iterator().next();
        // The pasted attachment is a new entity with its own id, yet it belongs to reply and
        // shares scan's file object, name and type.
        assertNotEquals(scan.getId(), pasted.getId());
        assertSame(reply, pasted.getCard());
        assertSame(scan.getFile(), pasted.getFile());
        assertEquals("scan.pdf", pasted.getName());
        assertSame(scan.getAttachType(), pasted.getAttachType());
        // Copying leaves the letter's datasource unchanged.
        assertEquals(1, letterDs.size());

        // Pasting the same buffer again must not add a second attachment for the same file.
        tools.createAddFromBufferAction(replyFrame, replyTable, creator(reply), null).actionPerform(null);
        assertEquals(1, replyDs.size());
    }

    @Test
    void bufferedAttachmentBecomesTheLastVersionOfTheSelectedOne() {
        SimpleDoc letter = metadata.create(SimpleDoc.class);
        // Uses the project's ThesisAttachmentsDataSource, since the version-tree checks below read
        // its root items and children.
        ThesisAttachmentsDataSource<ThesisCardAttachment> ds = new ThesisAttachmentsDataSource<>();
        ds.setup(new DsContextImpl(null), null, "attachmentsDs", metadata.getClassNN(ThesisCardAttachment.class), null);
        ThesisCardAttachment draft = attachment(letter, "draft.docx", 1);
        ds.includeItem(draft);
        TestAttachmentsFrame frame = new TestAttachmentsFrame(notifications);
        Table table = table(ds, frame);
        // Gives the frame the same table the action receives, so both work on one table.
        frame.setTable(table);
        // Holds the letter and is passed to the add-version action as the card datasource.
        DatasourceImpl<Card> cardDs = new DatasourceImpl<>();
        cardDs.setup(new DsContextImpl(null), null, "cardDs", metadata.getClassNN(SimpleDoc.class), null);
        cardDs.setItem(letter);

        // The edited file is copied from a separate table, so the buffer holds an attachment other
        // than draft.
        Table otherTable = table(attachmentsDs("otherDs"), new TestAttachmentsFrame(notifications));
        ThesisCardAttachment edited = attachment(letter, "draft-edited.docx", 1);
        otherTable.getDatasource().includeItem(edited);
        otherTable.setSelected(edited);
        tools.createCopyAction(otherTable, null).actionPerform(null);
        // Clearing here makes the final empty-notifications check cover only the add-version
        // action.
        notifications.clear();

        table.setSelected(draft);
        tools.createAddVersionFromBufferAction(frame, table, creator(letter), null, cardDs).actionPerform(null);

        assertEquals(2, ds.size());
        // The single item that is not draft is the new version.
        ThesisCardAttachment newVersion = ds.getItems().stream().filter(a -> a != draft).findFirst().orElseThrow();
        assertSame(edited.getFile(), newVersion.getFile());
        // The new version is the head: it is a version of nothing, takes number 2 after draft's 1,
        // and draft now points to it.
        assertNull(newVersion.getVersionOf());
        assertEquals(2, newVersion.getVersionNum());
        assertSame(newVersion, draft.getVersionOf());
        // the project's datasource shows the new version on top with the old one under it
        assertEquals(Collections.singletonList(newVersion.getId()), new ArrayList<>(ds.getRootItemIds()));
        assertEquals(Collections.singletonList(draft.getId()), new ArrayList<>(ds.getChildren(newVersion.getId())));
        // The recorded captions serve as the failure message, so any notification shown is
        // printed.
        assertTrue(notifications.isEmpty(), notifications.toString());
    }

    private CollectionDatasource<ThesisCardAttachment, UUID> attachmentsDs(String id) {
        CollectionDatasourceImpl<ThesisCardAttachment, UUID> ds = new CollectionDatasourceImpl<>();
        ds.setup(new DsContextImpl(null), null, id, metadata.getClassNN(ThesisCardAttachment.class), null);
        return ds;
    }

    /**
     * Each attachment gets its own FileDescriptor and AttachmentType, so identity checks on file
     * and type tell a shared object apart from a fresh one.
     */
    private ThesisCardAttachment attachment(Card card, String fileName, int versionNum) {
        FileDescriptor file = metadata.create(FileDescriptor.class);
        file.setName(fileName);
        AttachmentType type = metadata.create(AttachmentType.class);
        type.setCode("AttachmentType.attachment");
        ThesisCardAttachment attachment = metadata.create(ThesisCardAttachment.class);
        attachment.setCard(card);
        attachment.setFile(file);
        attachment.setName(fileName);
        attachment.setAttachType(type);
        attachment.setVersionNum(versionNum);
        return attachment;
    }

    /**
     * The creator makes a bare ThesisCardAttachment on the given card; the tests check that name,
     * file and type come from the copied attachment.
     */
    private AttachmentCreator creator(Card card) {
        return new AttachmentCreator.CardAttachmentCreator() {
            @Override
            public Attachment createObject() {
                ThesisCardAttachment attachment = metadata.create(ThesisCardAttachment.class);
                attachment.setCard(card);
                return attachment;
            }

            @Override
            public Card getCard() {
                return card;
            }
        };
    }

    /**
     * Unchecked because a datasource of any item type is given to a table typed for
     * ThesisCardAttachment.
     */
    @SuppressWarnings("unchecked")
    private Table table(CollectionDatasource<?, UUID> ds, Frame frame) {
        WebTable<ThesisCardAttachment> table = new WebTable<>();
        table.setDatasource(ds);
        table.setMultiSelect(true);
        // Each table gets a recording frame as its owner.
        table.setFrame(frame);
        return table;
    }

    /** An editable attachments frame whose notifications are recorded. */
    static class TestAttachmentsFrame extends ThesisCardAttachmentsFrame {
        private final List<String> notifications;

        TestAttachmentsFrame(List<String> notifications) {
            this.notifications = notifications;
        }

        void setTable(Table table) {
            // attachmentsTable is inherited from ThesisCardAttachmentsFrame; setting it ties the
            // frame to the test's table.
            attachmentsTable = table;
        }

        @Override
        public void showNotification(String caption, NotificationType type) {
            // Only the caption is kept; the notification type is dropped.
            notifications.add(caption);
        }
    }
}

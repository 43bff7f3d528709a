/*
 * Builds an .eml file from data a Handler supplies and offers it for download. actionPerform first
 * validates the card editor, optionally asks the user to save it, and calls createEmail only after
 * a successful commit. createEmail checks the sender and recipients, fills a MimeMessage, writes
 * it to a randomly named file in the configured temp directory and passes that file to
 * ExportDisplay. A message with no attachments gets an HTML body only; otherwise it is a multipart
 * with the HTML body followed by one part per attachment.
 */
package com.telsaria.thesis.web.actions;

import com.google.common.base.Joiner;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.gui.components.AbstractAction;
import com.telsaria.cuba.gui.components.Action;
import com.telsaria.cuba.gui.components.Component;
import com.telsaria.cuba.gui.components.DialogAction;
import com.telsaria.cuba.gui.components.Frame;
import com.telsaria.cuba.gui.export.ExportDataProvider;
import com.telsaria.cuba.gui.export.ExportDisplay;
import com.telsaria.cuba.gui.export.ExportFormat;
import com.telsaria.cuba.gui.export.FileDataProvider;
import com.telsaria.cuba.web.App;
import com.telsaria.thesis.web.ui.basic.editor.AbstractCardEditor;
import com.telsaria.workflow.core.entity.Attachment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateEmlAction extends AbstractAction {
    private static Log log = LogFactory.getLog(CreateEmlAction.class);

    /**
     * Supplies the message fields, body, attachments and download name, plus the editor whose
     * state gates the action; createEmail reads each value from it at build time.
     */
    public static interface Handler {
        public String getFrom();
        public String getSender();
        public List<String> getRecipientsTo();
        public String getSubject();

        public String getText();

        public List<Attachment> getAttachmentList();
        public String getFileName();

        public AbstractCardEditor getEditor();
    }

    protected Handler handler;

    /**
     * Becomes true once the file has been handed to ExportDisplay and false when a checked
     * exception stops the build; it is left unchanged when createEmail returns early on missing
     * address data or throws a runtime exception.
     */
    protected boolean postedEmail = false;

    protected Messages messages = AppBeans.get(Messages.NAME);

    public CreateEmlAction(String id, Handler handler) {
        super(id);
        this.handler = handler;
    }

    @Override
    public void actionPerform(Component component) {
        final AbstractCardEditor editor = handler.getEditor();
        // An invalid editor never builds a message; validateAll is called instead so the user sees
        // what is wrong.
        if(editor.isValid()) {
            // When the editor wants a save first, the message is built only if the user answers
            // yes and the commit succeeds; answering no builds nothing.
            if(editor.needShowSaveCardDialog()) {
                editor.showOptionDialog(
                        messages.getMessage(getClass(), "saveCard.caption"),
                        messages.getMessage(getClass(), "saveCard.msg"),
                        Frame.MessageType.CONFIRMATION,
                        new Action[]{
                                new DialogAction(DialogAction.Type.YES, true) {
                                    @Override
                                    public void actionPerform(Component component) {
                                            if (editor.commit()) {
                                                createEmail();
                                            }
                                    }
                                },
                                new DialogAction(DialogAction.Type.NO) {
                                }
                        }
                );
            } else createEmail();
        } else {
            editor.validateAll();
        }
    }

    protected void createEmail() {
        if(handler == null)
            throw new RuntimeException("Handler is null");

        try {
            // A missing sender or missing recipients show a warning and stop here, before any file
            // is written.
            if(!isCorrectEmailData()) return;
            String from = handler.getFrom();
            String sender = handler.getSender();
            List<String> recipientTo = handler.getRecipientsTo();
            String subject = handler.getSubject();

            // A blank handler name falls back to Message, then characters not allowed in file
            // names are stripped, so a/b:c? becomes abc.
            String fileName = StringUtils.isNotBlank(handler.getFileName())?
                                    handler.getFileName() : "Message";
            char[] forbiddenChar = new char[] {'\\', '/', ':', '"', '*', '?', '|','<', '>'};
            for (char nameChar : forbiddenChar) {
                fileName = StringUtils.remove(fileName, nameChar);
            }

            ExportFormat format = ExportFormat.getByExtension("eml");
            // The message is built without a mail session because it is only written to a file
            // here.
            MimeMessage message = new MimeMessage((Session) null);
            if (StringUtils.isNotBlank(from))
                try {
                    // Semicolon-separated address lists are turned into comma lists before
                    // parsing, so a@x;b@y becomes a@x,b@y.
                    message.setFrom(from.replace(";", ","));
                } catch (MessagingException e) {
                    // Each header failure is rethrown with a message naming the field; the outer
                    // catch logs it and shows the generic warning.
                    throw new MessagingException("FROM is bad address", e);
                }
            if (StringUtils.isNotBlank(sender))
                try {
                    message.setSender(new InternetAddress(sender));
                } catch (MessagingException e) {
                    throw new MessagingException("SENDER is bad address", e);
                }
            if (CollectionUtils.isNotEmpty(recipientTo))
                try {
                    // Recipients are joined with commas and any semicolons inside entries are
                    // converted too, so the entries a@x;b@y and c@z yield a@x,b@y,c@z.
                    message.setRecipients(MimeMessage.RecipientType.TO, Joiner.on(",").join(recipientTo)
                            .replace(";", ","));
                } catch (MessagingException e) {
                    throw new MessagingException("RECIPIENT is bad address", e);
                }
            if (StringUtils.isNotBlank(subject))
                try {
                    message.setSubject(subject);
                } catch (MessagingException e) {
                    throw new MessagingException("SUBJECT is bad", e);
                }

            addContent(message);

            // saveChanges updates the headers to match the content set above and must run before
            // writeTo.
            message.saveChanges();

            GlobalConfig globalConfig = AppBeans.get(Configuration.class).getConfig(GlobalConfig.class);

            String tempDirPath = globalConfig.getTempDir();
            // A separator is appended when the configured temp path lacks one, so the file lands
            // inside that directory instead of beside it.
            if (!tempDirPath.endsWith(File.separator)) {
                tempDirPath += File.separator;
            }
            // A random UUID name keeps concurrent exports from overwriting each other; the
            // user-facing name is applied only to the download.
            File exportedEmlFile = new File(tempDirPath + UUID.randomUUID().toString() + ".eml");
            FileOutputStream exportedEmlFOS = new FileOutputStream(exportedEmlFile);

            try {
                message.writeTo(exportedEmlFOS);
            } finally {
                exportedEmlFOS.close();
            }

            // The display reads the temp file through ExportDataProviderImpl and offers it under
            // the cleaned name with the .eml extension.
            AppBeans.get(ExportDisplay.class).show(new ExportDataProviderImpl(exportedEmlFile), fileName + ".eml", format);

            postedEmail = true;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            postedEmail = false; // Что пошло не по плану
            log.error(e.getMessage(), e);
            App.getInstance().getWindowManager().showNotification(
                    messages.formatMessage(getClass(), "createEmlAction.emlBuildFailed"),
                    Frame.NotificationType.WARNING);
        }
    }

    protected void addContent(MimeMessage message) throws MessagingException, UnsupportedEncodingException {
        // No attachments
        if (isTextContent()) {
            try {
                message.setContent(handler.getText(), "text/html; charset=UTF-8");
            } catch (MessagingException e) {
                throw new MessagingException("BODY is bad", e);
            }
        } else
            message.setContent(getMultipartContent());
    }

    protected boolean isTextContent() {
        return CollectionUtils.isEmpty(handler.getAttachmentList());
    }

    /**
     * The HTML text is always the first body part; attachments follow in the handler's list order.
     */
    protected Multipart getMultipartContent() throws MessagingException, UnsupportedEncodingException {
        // List of attachments
        final List<Attachment> attachments = handler.getAttachmentList();

        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart messageText = new MimeBodyPart();
        try {
            messageText.setContent(handler.getText(), "text/html; charset=UTF-8");
        } catch (MessagingException e) {
            throw new MessagingException("BODY is bad", e);
        }
        multipart.addBodyPart(messageText);

        //Attached files with original name
        if (attachments != null) {
            for (final Attachment attachment : attachments) {
                // An attachment without a file descriptor aborts the whole message with a
                // MessagingException.
                if (attachment.getFile() == null) throw new MessagingException("FileDescription is null");
                MimeBodyPart messageAttachment = new MimeBodyPart();
                // The data source gets an empty path and overrides its stream, name and type, so
                // content is read from file storage through FileDataProvider when the message is
                // written, not from the local disk.
                FileDataSource fileDataSource = new FileDataSource("") {
                    @Override
                    public InputStream getInputStream() {
                        return (new FileDataProvider(attachment.getFile())).provide();
                    }

                    @Override
                    public String getName() {
                        String name = attachment.getFile().getName();
                        try {
                            // The stored file name is MIME-encoded so non-ASCII names can travel
                            // in headers; if the charset is unsupported, an empty name is
                            // returned.
                            return MimeUtility.encodeText(name, "UTF8", null);
                        } catch (UnsupportedEncodingException e) {
                            return "";
                        }
                    }

                    @Override
                    public String getContentType()
                    {
                        return "application/octet-stream";
                    }
                };
                messageAttachment.setDataHandler(new DataHandler(fileDataSource));
                // The part's file name comes from the attachment's display name plus the file
                // extension, not from the stored file name.
                messageAttachment.setFileName(getFileName(attachment));
                multipart.addBodyPart(messageAttachment);
            }
        }
        return multipart;
    }

    protected String getFileName(Attachment attachment) throws UnsupportedEncodingException {
        // Append the file extension to the attachment name
        String name = attachment.getName();
        String ext = attachment.getFile().getExtension();
        // An attachment named Report whose file has extension PDF becomes Report.pdf; with a null
        // or empty extension the name is used as is.
        if (ext != null && ext.length() > 0){
            name = name + "." + ext.toLowerCase();
        }
        return MimeUtility.encodeText(name, "UTF8", null);
    }

    /**
     * The sender is checked before the recipients, so when both are missing only the sender
     * warning appears.
     */
    protected boolean isCorrectEmailData() {
        String from = handler.getFrom();
        if (StringUtils.isBlank(from)) {
            App.getInstance().getWindowManager().
                    showNotification(messages.formatMessage(getClass(), "createEmlAction.senderEmailUnknown"),
                            Frame.NotificationType.WARNING);
            return false;
        }

        List<String> recipientTo = handler.getRecipientsTo();
        if (CollectionUtils.isEmpty(recipientTo)) {
            App.getInstance().getWindowManager().
                    showNotification(messages.formatMessage(getClass(), "createEmlAction.addresseeEmailUnknown"),
                            Frame.NotificationType.WARNING);
            return false;
        }
        return true;
    }

    protected class ExportDataProviderImpl implements ExportDataProvider {
        protected File file;

        public ExportDataProviderImpl(File file) {
            this.file = file;
        }

        public InputStream provide() {
            try {
                return new FileInputStream(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("File can not be found", e);
            }
        }

        public void close() {

        }
    }

    /**
     * Lets callers check after the action runs whether the last build reached the download step.
     */
    public boolean isPostedEmail() {
        return postedEmail;
    }
}

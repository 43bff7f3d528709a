/*
 * Receives file uploads from an external editor and stores them as card attachments. Both POST
 * handlers identify the caller by a user-session UUID in the s parameter, install a portal
 * security context for the rest of the request and clear it in a finally block. /edit either adds
 * a new version of an existing attachment, renumbering the older versions and re-linking them to
 * it, or creates a separate attachment on the same card; /fileCreate adds a first-version
 * attachment to a card. The raw request body becomes the file content, written to file storage
 * before the entities are committed. Bad input, a missing session, a refused edit and storage
 * errors answer 404; a missing card raises a RuntimeException.
 */
package com.telsaria.thesis.portal.controllers;

import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.portal.sys.security.PortalSecurityContext;
import com.telsaria.cuba.security.app.UserSessionService;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.app.ExternalDocEditingService;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;
import com.telsaria.thesis.portal.reminder.ws.Base64;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FileEditController {

    protected static Log log = LogFactory.getLog(FileEditController.class);

    @Inject
    protected DataService dataService;

    @Inject
    protected Metadata metadata;

    @Inject
    protected TimeSource timeSource;

    @Inject
    protected FileStorageService fileStorageService;

    @Inject
    protected UserSessionService userSessionService;

    @Inject
    protected AssistantIntegrationService assistantIntegrationService;

    @Inject
    protected ExternalDocEditingService externalDocEditingService;

    /**
     * Saves an edited file. Creates a new version of the attachment, or a new attachment when the "c" parameter is given.
     */
    @RequestMapping(value = "/edit", method = RequestMethod.POST)
    public ModelAndView fileEdit(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Looked up before any security context exists; an s parameter that fails to parse gives
        // null and a 404.
        UserSession userSession = getSession(request, response);
        if (userSession == null) {
            error(response);
            return null;
        }
        // Stays in place for the rest of the handler and is removed by the outer finally, on the
        // early returns and exceptions below as well.
        AppContext.setSecurityContext(new PortalSecurityContext(userSession));

        try {
            UUID fileId;
            try {
                // f holds the id of the CardAttachment being edited, not of its FileDescriptor; a
                // value that fails to parse ends in 404.
                fileId = UuidProvider.fromString(request.getParameter("f"));
            } catch (Exception e) {
                error(response);
                return null;
            }

            // Only presence matters: any non-blank value of c or main turns the flag on.
            boolean isNew = !StringUtils.isBlank(request.getParameter("c"));
            boolean isMain = !StringUtils.isBlank(request.getParameter("main"));

            String attachName;
            String nameFromHeaderBase64 = request.getHeader("name");
            // A name header, when present, wins over the name parameter and carries the file name
            // as Base64 of its UTF-8 bytes, so non-ASCII names can travel in a header.
            if (nameFromHeaderBase64 != null) {
                attachName = new String(Base64.decodeBase64(request.getHeader("name").getBytes()), StandardCharsets.UTF_8);
            } else {
                attachName = request.getParameter("name");
            }

            // Splits off the text after the last dot: "report.final.docx" gives name
            // "report.final" and extension "docx", ".docx" gives an empty name and "docx", and
            // "README" or "README." keep their name and an empty extension, because split drops
            // trailing empty parts and leaves one element.
            String extension = "";
            if (StringUtils.isNotBlank(attachName)) {
                String[] fileNameParts = attachName.split("\\.");
                if (fileNameParts.length >= 2) {
                    extension = fileNameParts[fileNameParts.length - 1];
                    attachName = attachName.substring(0, attachName.length() - extension.length() - 1);
                }
            }

            CardAttachment attachment = dataService.load(new LoadContext<CardAttachment>(CardAttachment.class).setId(fileId)
                    .setView("attach-edit"));
            // Because && binds tighter than ||, an attachment with no card passes; only a missing
            // attachment or one whose card has a deletion timestamp is rejected.
            if (attachment == null || attachment.getCard() != null && attachment.getCard().getDeleteTs() != null) {
                throw new RuntimeException("Card deleted");
            }
            FileDescriptor fd = attachment.getFile();

            List<CardAttachment> list = new ArrayList<>();
            // For a new version, gathers the other members of the version chain on non-deleted
            // cards: when the edited attachment is the chain root, those pointing to it; otherwise
            // the root itself and its other versions, without the edited one. For a separate
            // attachment the list stays empty.
            if (!isNew) {
                LoadContext<CardAttachment> ctx = new LoadContext<>(CardAttachment.class);
                ctx.setView("attach-edit");
                if (attachment.getVersionOf() == null) {
                    ctx.setQueryString("select c from wf$CardAttachment c where c.versionOf.id = :attachmentId and c.card.deleteTs is null" )
                            .setParameter("attachmentId", attachment);
                } else {
                    ctx.setQueryString("select c from wf$CardAttachment c " +
                            "where (c.versionOf.id = :parentId " +
                            "   or c.id = :parentId) " +
                            "and c.id <> :attachmentId " +
                            "and c.card.deleteTs is null" )
                            .setParameter("parentId", attachment.getVersionOf())
                            .setParameter("attachmentId", attachment);
                }
                list = dataService.loadList(ctx);
            }

            // Created before the permission check so the overridable allowedAddAttachment hook
            // receives it.
            ThesisCardAttachment newAttachment = metadata.create(ThesisCardAttachment.class);

            if (!allowedAddAttachment(request, response, attachment, newAttachment, list)) {
                error(response);
                return null;
            }

            newAttachment.setCard(attachment.getCard());
            newAttachment.setCreateTs(timeSource.currentTimestamp());
            newAttachment.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLoginLowerCase());
            newAttachment.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            newAttachment.setAttachType(attachment.getAttachType());
            // Only a new version inherits the assignment; a separate attachment gets none.
            if (!isNew) {
                newAttachment.setAssignment(attachment.getAssignment());
            }

            // Main moves to the new attachment: the edited one and every loaded version lose the
            // flag first.
            if (BooleanUtils.isTrue(isMain)) {
                ((ThesisCardAttachment)attachment).setMain(false);
                for (CardAttachment thesisCardAttachment : list){
                    ((ThesisCardAttachment)thesisCardAttachment).setMain(false);
                }
                newAttachment.setMain(true);
            }

            // A separate attachment takes the uploaded name without its extension, a new version
            // keeps the edited attachment's name; the descriptor name is built from this, so this
            // must run first.
            if (isNew) {
                newAttachment.setName(attachName);
            } else {
                newAttachment.setName(attachment.getName());
            }

            FileDescriptor newFileDescriptor = createNewFileDescriptor(newAttachment, fd, userSession.getCurrentOrSubstitutedUser().getLoginLowerCase(), extension);

            // The new attachment becomes the chain root: every older version, the edited one
            // included, is re-pointed to it, and it is numbered one above the highest number
            // found. Missing numbers are filled from the running maximum, so versions 1, null and
            // 3 become 1, 1 and 3 and the new one gets 4.
            if (!isNew) {
                list.add(attachment);
                int versionNum = 1;
                for (CardAttachment ca : list) {
                    if (ca.getVersionNum() == null) {
                        ca.setVersionNum(versionNum);
                    }
                    if (ca.getVersionNum() > versionNum) {
                        versionNum = ca.getVersionNum();
                    }
                    ca.setVersionOf(newAttachment);
                }
                versionNum = versionNum + 1;
                newAttachment.setVersionNum(versionNum);
            } else {
                newAttachment.setVersionNum(1);
            }

            InputStream is = null;
            try {
                // Starts from the loaded versions, the new attachment and its descriptor; the
                // edited attachment is already in the list for a new version and is added below
                // for a separate attachment only when its main flag was cleared.
                Set<Entity> toCommit = new HashSet<>(list);
                toCommit.add(newAttachment);
                toCommit.add(newFileDescriptor);
                if (isMain) {
                    toCommit.add(attachment);
                }

                // Overridable hook that may add entities to toCommit before anything is stored; it
                // does nothing here.
                additionalSteps(request, response, newAttachment, list, toCommit);

                is = request.getInputStream();
                // The whole body is read into memory and its length becomes the descriptor size.
                byte[] bytes = IOUtils.toByteArray(is);
                newFileDescriptor.setSize((long) bytes.length);

                // Content is stored before the entity commit; a FileStorageException therefore
                // leaves the entities uncommitted and answers 404, while other exceptions
                // propagate.
                fileStorageService.saveFile(newFileDescriptor, bytes);
                dataService.commit(new CommitContext(toCommit));

                // Runs only after a successful commit and passes the edited attachment, not the
                // new one.
                assistantIntegrationService.markCardAsChangedInOffice(attachment.getCard(), userSession.getCurrentOrSubstitutedUser(), attachment);
            } catch (FileStorageException e) {
                log.error("Unable to upload file", e);
                error(response);
                return null;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // The body is the card URL made by ReminderWorkerBean; returning null afterwards tells
            // Spring MVC the response was written directly.
            response.getWriter().write(AppBeans.get(ReminderWorkerBean.class).makeUrl(attachment.getCard()));
        } finally {
            AppContext.setSecurityContext(null);
        }

        return null;
    }

    /**
     * Creates the descriptor for the uploaded content and links it to the new attachment. The old
     * extension is kept when the upload has none or the same one, otherwise the new one wins: old
     * "docx" with "pdf" gives "pdf", with "" gives "docx". The file name is the attachment name
     * plus that extension, so the attachment name must already be set.
     */
    protected FileDescriptor createNewFileDescriptor(ThesisCardAttachment newAttachment, FileDescriptor oldFileDescriptor, String createdBy, String extension) {
        FileDescriptor newFileDescriptor = metadata.create(FileDescriptor.class);
        newAttachment.setFile(newFileDescriptor);
        newFileDescriptor.setCreateDate(timeSource.currentTimestamp());
        newFileDescriptor.setCreateTs(timeSource.currentTimestamp());
        newFileDescriptor.setCreatedBy(createdBy);

        boolean isExtensionsEquals = StringUtils.isBlank(extension) || extension.equals(oldFileDescriptor.getExtension());
        newFileDescriptor.setExtension(!isExtensionsEquals ? extension : oldFileDescriptor.getExtension());

        newFileDescriptor.setName(newAttachment.getName() + "." + newFileDescriptor.getExtension());
        return newFileDescriptor;
    }

    /**
     * Saves a new file as an attachment of the card given by the "c_id" parameter.
     */
    @RequestMapping(value = "/fileCreate", method = RequestMethod.POST)
    public ModelAndView fileCreate(HttpServletRequest request, HttpServletResponse response) throws IOException {
        UserSession userSession = getSession(request, response);
        if (userSession == null) {
            error(response);
            return null;
        }
        AppContext.setSecurityContext(new PortalSecurityContext(userSession));

        try {
            UUID cardId;
            try {
                // c_id names the target card; a value that fails to parse, or a missing name
                // parameter, answers 404.
                cardId = UuidProvider.fromString(request.getParameter("c_id"));
            } catch (Exception e) {
                error(response);
                return null;
            }
            String name = request.getParameter("name");
            if (name == null) {
                error(response);
                return null;
            }
            // Only the last dot counts and the descriptor keeps the full name: "a.b.pdf" gives
            // extension "pdf", attachment name "a.b" and file name "a.b.pdf"; "notes" gives an
            // empty extension.
            int dot = name.lastIndexOf(".");
            String ext = dot >= 0 ? name.substring(dot + 1) : "";

            Card card = dataService.load(new LoadContext<Card>(Card.class).setId(cardId).setView("_minimal"));
            if (card == null) {
                throw new RuntimeException("Card not found");
            }
            // Prefers the attachment type with code AttachmentType.attachment and otherwise falls
            // back to a query over all attachment types.
            LoadContext<AttachmentType> ctx = new LoadContext<>(AttachmentType.class);
            ctx.setQueryString("select at from wf$AttachmentType at where at.code=:code")
                    .setParameter("code", "AttachmentType.attachment");
            AttachmentType attachmentType = dataService.load(ctx);
            if (attachmentType == null) {
                ctx = new LoadContext<>(AttachmentType.class);
                ctx.setQueryString("select at from wf$AttachmentType at");
                attachmentType = dataService.load(ctx);
            }

            ThesisCardAttachment newAttachment = metadata.create(ThesisCardAttachment.class);
            newAttachment.setCard(card);
            newAttachment.setCreateTs(timeSource.currentTimestamp());
            newAttachment.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLoginLowerCase());
            newAttachment.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            newAttachment.setAttachType(attachmentType);
            newAttachment.setName(dot >= 0 ? name.substring(0, dot) : name);

            FileDescriptor newFileDescriptor = metadata.create(FileDescriptor.class);
            newAttachment.setFile(newFileDescriptor);
            newFileDescriptor.setCreateDate(timeSource.currentTimestamp());
            newFileDescriptor.setCreateTs(timeSource.currentTimestamp());
            newFileDescriptor.setCreatedBy(userSession.getCurrentOrSubstitutedUser().getLoginLowerCase());
            newFileDescriptor.setExtension(ext);
            newFileDescriptor.setName(name);

            newAttachment.setVersionNum(1);

            InputStream is = null;
            try {
                is = request.getInputStream();
                // Here the body is read before the commit set is built; content goes to file
                // storage first, then both entities are committed.
                byte[] bytes = IOUtils.toByteArray(is);
                newFileDescriptor.setSize((long) bytes.length);

                Set<Entity> toCommit = new HashSet<>();
                toCommit.add(newAttachment);
                toCommit.add(newFileDescriptor);

                fileStorageService.saveFile(newFileDescriptor, bytes);
                dataService.commit(new CommitContext(toCommit));

                assistantIntegrationService.markCardAsChangedInOffice(card, userSession.getCurrentOrSubstitutedUser(), newAttachment);
            } catch (FileStorageException e) {
                log.error("Unable to upload file", e);
                error(response);
                return null;
            } finally {
                if (is != null) {
                    is.close();
                }
            }
            // Answers with the new attachment's id as plain text.
            response.getWriter().write(String.valueOf(newAttachment.getId()));
        } finally {
            AppContext.setSecurityContext(null);
        }
        return null;
    }

    /**
     * Reads the s parameter as a user-session id and returns the session from UserSessionService,
     * or null when the parameter does not parse. The lookup runs under a temporary security
     * context that the finally block clears, so callers must install their own context afterwards.
     */
    protected UserSession getSession(HttpServletRequest request, HttpServletResponse response) {
        UUID sessionId;
        try {
            sessionId = UuidProvider.fromString(request.getParameter("s"));
        } catch (Exception e) {
            return null;
        }

        try {
            AppContext.setSecurityContext(new PortalSecurityContext(userSessionService.getUserSession(sessionId)));

            return userSessionService.getUserSession(sessionId);
        } finally {
            AppContext.setSecurityContext(null);
        }
    }

    /**
     * Every error in this controller becomes 404, whatever its cause.
     */
    private void error(HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    /**
     * Overridable veto: refuses the upload when isActiveSessionExistsForMainOrLastVersion returns
     * true for the edited attachment; the other arguments are unused here.
     */
    protected boolean allowedAddAttachment(HttpServletRequest request, HttpServletResponse response, CardAttachment attachment, CardAttachment newAttachment, List<CardAttachment> attachments) {
        return !externalDocEditingService.isActiveSessionExistsForMainOrLastVersion(attachment);
    }

    /**
     * Extension point called before the body is read and stored; overriders may add entities to
     * toCommit.
     */
    protected void additionalSteps(HttpServletRequest request, HttpServletResponse response, CardAttachment newAttachment, List<CardAttachment> attachments, Set<Entity> toCommit) {
    }
}

/*
 * Facade used by the reminder endpoints. Most methods look up ReminderWorkerBean or another
 * service bean on each call and delegate to it, turning boolean results into "true"/"false"
 * strings for XML. Its own logic builds card-info notification lists labelled by user and works
 * out which users' notifications the current user sees, including substituted users. It also lists
 * the configured card types with their create and update permissions and checks attachment version
 * rules for documents and tasks. The only state it holds is securityService, which is set by its
 * setter.
 */
package com.telsaria.thesis.portal.reminder.ws;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.UserSessionSource;
import com.telsaria.cuba.core.sys.AppContext;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.AssistantIntegrationService;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.NotificationService;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.ThesisCardAttachment;
import com.telsaria.thesis.core.global.AssistantIntegrationStatus;
import com.telsaria.thesis.portal.app.ReminderWorkerBean;
import com.telsaria.thesis.portal.ws.EncryptWebService;
import com.telsaria.workflow.core.entity.Attachment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardInfo;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * WebService for portal-extension "Reminder".
 */

public class ReminderWebService {
    public static final String WEB_SERVICE = "WEB_SERVICE";

    /**
     * Keys of each map returned by getAllowCardTypes.
     */
    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_ALLOW_CREATE = "allowCreate";
    public static final String FIELD_ALLOW_UPDATE = "allowUpdate";

    public static final String USER_SUBST_VIEW = "user-substitution-reminder";
    /**
     * View used by both card-info queries in this class.
     */
    public static final String CARD_INFO_VIEW = "card-info-reminder";

    protected EncryptWebService securityService;

    public void setSecurityService(EncryptWebService securityService) {
        this.securityService = securityService;
    }

    /**
     * Loads card infos for the notification users, newest first. Each description gets the label
     * that getMapSelectedAndSubstitutedUser gives its user. In the new style the current user's
     * label is empty, so their descriptions only gain a trailing space.
     */
    public GetInfoResult getInfo() {
        DataService dataService = AppBeans.get(DataService.NAME);
        NotificationService notificationService = AppBeans.get(NotificationService.class);
        List<UUID> userIds = notificationService.getNotificationUserIds();
        // The cast holds because getMapSelectedAndSubstitutedUser builds a HashMap. That call also
        // removes the current user's id from userIds.
        HashMap<UUID, String> idUserInfo = (HashMap<UUID, String>) getMapSelectedAndSubstitutedUser(userIds, false);

        LoadContext<CardInfo> ctx = new LoadContext<CardInfo>(CardInfo.class);
        ctx.setView(CARD_INFO_VIEW);
        ctx.setQueryString("select ci from wf$CardInfo ci " +
                "   where ci.user.id in :userIds  " +
                "   and ci.card.deleteTs is null order by ci.createTs desc")
                .setParameter("userIds", new ArrayList<UUID>(idUserInfo.keySet()));
        List<CardInfo> list = dataService.loadList(ctx);

        for (CardInfo cardInfo : list) {
            if (cardInfo.getUser() != null) {
                // Changes the loaded objects in memory only; nothing here commits them.
                cardInfo.setDescription(cardInfo.getDescription() + " " + idUserInfo.get(cardInfo.getUser().getId()));
            }
        }

        GetInfoResult result = new GetInfoResult();
        result.setCardInfoList(new ArrayList<CardInfo>(list));

        return result;
    }

    /**
     * Keys of loginUserInfo are user ids and values are the labels to append. Paging by
     * firstNumSelected and count is left to NotificationService.loadInfo. A user id missing from
     * the map appends the text "null".
     */
    public GetInfoResult getInfo(int firstNumSelected, int count, Map<UUID, String> loginUserInfo) {
        NotificationService notificationService = AppBeans.get("thesis_NotificationService");
        List<CardInfo> list = notificationService.loadInfo(new ArrayList<UUID>(loginUserInfo.keySet()), firstNumSelected, count);
        for (CardInfo cardInfo : list) {
            if (cardInfo.getUser() != null) {
                cardInfo.setDescription(cardInfo.getDescription() + " "+ loginUserInfo.get(cardInfo.getUser().getId()));
            }
        }

        List<CardInfo> cardInfoList = new ArrayList<CardInfo>(list);

        GetInfoResult result = new GetInfoResult();
        result.setCardInfoList(cardInfoList);

        return result;
    }


    public GetInfoResult getInfoByUserList(List<String> userLogins, Date fromDate, Date toDate) {
        DataService dataService = AppBeans.get(DataService.NAME);

        LoadContext<CardInfo> ctx = new LoadContext<CardInfo>(CardInfo.class).setView(CARD_INFO_VIEW);

        LoadContext.Query query;
        // An empty login list drops the user filter, so it returns card infos for all users, not
        // none. Both date bounds are exclusive.
        if(userLogins.size() > 0) {
            query = new LoadContext.Query(
                    "select ci from wf$CardInfo ci " +
                            "    where ci.user.login in :userLogins " +
                            "    and ci.card.deleteTs is null " +
                            "    and ci.createTs > :fromDate " +
                            "    and ci.createTs < :toDate")
                    .setParameter("userLogins", userLogins);
        } else {
            query = new LoadContext.Query(
                    "select ci from wf$CardInfo ci " +
                            "    where ci.card.deleteTs is null " +
                            "   and ci.createTs > :fromDate " +
                            "    and ci.createTs < :toDate");
        }
        query.setParameter("fromDate", fromDate).setParameter("toDate", toDate);
        ctx.setQuery(query);

        GetInfoResult result = new GetInfoResult();
        result.setCardInfoList(new ArrayList<CardInfo>(dataService.loadList(ctx)));
        return result;
    }

    /**
     * The count is returned as a string for the XML response.
     */
    public String getCardInfoCount(Map<UUID, String> loginUserInfo) {
        return String.valueOf(AppBeans.get(NotificationService.class).getCurrentUserCardInfoCount(new ArrayList<UUID>(loginUserInfo.keySet())));
    }

    /**
     * Maps user ids to display labels. The current (or substituted) user gets "userMessage" in old
     * style and an empty string otherwise. Each other id is loaded and labelled with a
     * substitution message that names the substituted user, and in old style also the current
     * user. Names fall back to the login when blank.
     */
    public Map<UUID, String> getMapSelectedAndSubstitutedUser(List<UUID> userIds, boolean isOldStyle) {
        User currentUser = AppBeans.get(UserSessionSource.class).getUserSession().getCurrentOrSubstitutedUser();
        Messages messages = AppBeans.get(Messages.NAME);

        HashMap<UUID, String> idUserInfo = new HashMap<UUID, String>();
        // Removes the current user's id from the caller's list, which mutates the argument. This
        // keeps the current user out of the substituted-user loop.
        userIds.remove(currentUser.getId());

        idUserInfo.put(currentUser.getId(),
                isOldStyle ?
                        messages.formatMessage(this.getClass(), "userMessage", new Object[]{StringUtils.defaultIfBlank(currentUser.getName(), currentUser.getLogin())}) :
                        "");


        for (UUID userId : userIds) {
            User substitutedUser = (User) loadEntity("tm$User", userId, "_local");
            if (isOldStyle) {
                idUserInfo.put(substitutedUser.getId(),
                        messages.formatMessage(this.getClass(), "substitutionMessage2", new Object[]{
                                StringUtils.defaultIfBlank(currentUser.getName(), currentUser.getLogin()),
                                StringUtils.defaultIfBlank(substitutedUser.getName(), substitutedUser.getLogin())}
                        ));
            } else {
                idUserInfo.put(substitutedUser.getId(),
                        messages.formatMessage(this.getClass(), "substitutionMsg", new Object[]{
                                StringUtils.defaultIfBlank(substitutedUser.getName(), substitutedUser.getLogin())
                        }));

            }
        }

        return idUserInfo;
    }

    /**
     * Creates the card, adds attachments only when the map is non-empty, and returns the card's
     * URL. The attachments map must not be null.
     */
    public String createTask(String metaName, Map<String, Object> params, Map<String, byte[]> attachments) {
        ReminderWorkerBean reminderHelper = AppBeans.get(ReminderWorkerBean.class);
        Card card = reminderHelper.createCard(metaName, params);
        if (attachments.size() > 0) {
            reminderHelper.addAttachment(card, attachments);
        }
        return reminderHelper.makeUrl(card);
    }

    public String isPermittedEntity(String target) {
        return Boolean.toString(AppBeans.get(ReminderWorkerBean.class).isPermittedEntity(target));
    }

    /**
     * Builds the entity from the field map and returns whatever saveEntity returns, rather than
     * the unsaved object.
     */
    public Entity createEntity(String entityName, Map<String, Object> fields) {
        ReminderWorkerBean reminderHelper = AppBeans.get(ReminderWorkerBean.class);
        Entity entity = reminderHelper.createEntity(entityName, fields);
        return reminderHelper.saveEntity(entity);
    }

    public Entity loadEntity(String entityName, UUID entityId, String view) {
        return AppBeans.get(ReminderWorkerBean.class).loadEntity(entityName, entityId, view);
    }

    public Entity loadEntity(String entityName, UUID entityId) {
        return AppBeans.get(ReminderWorkerBean.class).loadEntity(entityName, entityId);
    }

    /**
     * Applies the fields to the existing entity with that id, then saves it.
     */
    public Entity saveEntity(String entityName, UUID entityId, Map<String, Object> fields) {
        ReminderWorkerBean reminderHelper = AppBeans.get(ReminderWorkerBean.class);
        Entity entity = reminderHelper.updateEntityFields(entityName, entityId, fields);
        return reminderHelper.saveEntity(entity);
    }

    public List<Entity> loadListEntities(String entityName, Map<String, Object> params) {
        return AppBeans.get(ReminderWorkerBean.class).loadListEntities(entityName, params);
    }

    /**
     * Reads the comma-separated "reminder.cardTypes" property, and a blank property gives an empty
     * list. Names with no meta-class are skipped. For "df$Doc", the map holds name "df$Doc" and a
     * description keyed by the Java class's simple name. Its permissions come from
     * isPermittedEntity("df$Doc:create") and isPermittedEntity("df$Doc:update").
     */
    public List<Map<String, String>> getAllowCardTypes() {
        Metadata metadata = AppBeans.get(Metadata.NAME);
        Messages messages = AppBeans.get(Messages.NAME);
        List<Map<String, String>> result = new LinkedList<Map<String, String>>();
        String reminderCardTypes = AppContext.getProperty("reminder.cardTypes");
        if (StringUtils.isNotBlank(reminderCardTypes)) {
            for (String entityName : StringUtils.split(reminderCardTypes, ",")) {
                Map<String, String> params = new HashMap<String, String>();
                MetaClass metaClass = metadata.getSession().getClass(entityName);
                if (metaClass != null) {
                    Class javaClass = metaClass.getJavaClass();
                    params.put(FIELD_NAME, entityName);
                    params.put(FIELD_DESCRIPTION, messages.getMessage(javaClass, javaClass.getSimpleName()));
                    params.put(FIELD_ALLOW_CREATE, isPermittedEntity(entityName + ":create"));
                    params.put(FIELD_ALLOW_UPDATE, isPermittedEntity(entityName + ":update"));
                    result.add(params);
                }
            }
        }
        return result;
    }

    /**
     * Requires securityService to have been set through setSecurityService.
     */
    public String getPublicKey() {
        return securityService.getPublicKeyString();
    }

    public String isAddAttachEnable(UUID attachId) {
        return AppBeans.get(ReminderWorkerBean.class).isAddAttachEnable(attachId);
    }

    public String isAddAttachEnableByCard(UUID cardId) {
        return AppBeans.get(ReminderWorkerBean.class).isAddAttachEnableByCard(cardId);
    }

    public String makeUrl(Entity entity) {
        return AppBeans.get(ReminderWorkerBean.class).makeUrl(entity);
    }

    public List<String> getListNamesOfFields(Element requestElement){
        return AppBeans.get(ReminderWorkerBean.class).getListNamesOfFields(requestElement);
    }

    public Map<String,Object> getListFields(Element requestElement) throws UnsupportedEncodingException, ParseException {
        return AppBeans.get(ReminderWorkerBean.class).getListFields(requestElement);
    }

    public String getType(Object value) {
        return AppBeans.get(ReminderWorkerBean.class).getType(value);
    }

    public String getValue(Object value) throws UnsupportedEncodingException {
        return AppBeans.get(ReminderWorkerBean.class).getValue(value);
    }

    /**
     * A task card always allows a new attachment. Otherwise the card is loaded as a df$Doc, and
     * the result is true when the attachment is not main or the current user is admin or
     * initiator. A null main counts as not main, so main=true with no admin or initiator rights
     * gives "false", while main=null gives "true".
     */
    public String isCreateNewAttachmentFromAttachmentEnabled(UUID entityId) {
        ThesisCardAttachment attachment = (ThesisCardAttachment) loadEntity(
                "ts$CardAttachment", entityId, "browse");
        if (attachment.getCard() instanceof Task) {
            return "true";
        }
        Doc doc = (Doc) loadEntity("df$Doc", attachment.getCard().getId(), "reminder");
        boolean isCreateVersionEnabled =
                AppBeans.get(DocService.class).isCurrentUserAdminOrInitiator(doc);
        return String.valueOf(!BooleanUtils.isTrue(attachment.getMain()) || isCreateVersionEnabled);
    }

    /**
     * Task cards always answer "false". For documents, DocService decides from the document and
     * the attachment.
     */
    public String isCurrentUserCanSelectMainAttachments(UUID entityId) {
        CardAttachment attachment = (CardAttachment) loadEntity("ts$CardAttachment", entityId, "browse");
        if (attachment.getCard() instanceof Task) {
            return "false";
        }
        LoadContext<CardAttachment> ctx = new LoadContext<CardAttachment>(CardAttachment.class);
        ctx.setView("attach-edit");

        DocService docService = AppBeans.get("thesis_DocService");
        Doc doc = (Doc) loadEntity("df$Doc", attachment.getCard().getId(), "reminder");
        return String.valueOf(docService.isNewVersionMainAttachmentDialogEnabled(doc, attachment));
    }

    /**
     * Registers a user action as an assistant integration status.
     *
     * @param sessionId   - session Id
     * @param actionName  - action fired by user
     * @param statusName  - status key
     * @param statusValue - status value
     */
    public AssistantIntegrationStatus createStatus(String sessionId, String actionName, String statusName, String statusValue) {
        return AppBeans.get(AssistantIntegrationService.class).createStatus(sessionId, actionName, statusName, statusValue);
    }

    /**
     * Returns null when no attachment has that id.
     */
    public String getAttachmentName(UUID attachmentId) {
        DataService dataService = AppBeans.get(DataService.NAME);
        Attachment attachment = (Attachment) dataService.load(new LoadContext(Attachment.class).setId(attachmentId));
        return attachment == null ? null : attachment.getName();
    }
}

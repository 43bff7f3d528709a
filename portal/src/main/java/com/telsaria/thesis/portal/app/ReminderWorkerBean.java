/*
 * Gives a remote client generic entity operations run under the portal user session: creating,
 * loading, updating and committing entities by metaclass name, building filtered list queries from
 * a parameter map, creating cards and attachments, and building screen links. It also converts
 * values between typed objects and the string form used in requests. createValue parses incoming
 * strings by a type name, getValue and getType produce outgoing text and its type id, and
 * getListFields collects named values from a dom4j request element. The attachment-status methods
 * load an attachment or card, dispatch to doc, task or generic rules, and encode the outcome as a
 * semicolon-separated key=value string.
 */
package com.telsaria.thesis.portal.app;

import com.telsaria.chile.core.model.MetaClass;
import com.telsaria.cuba.client.ClientConfiguration;
import com.telsaria.cuba.core.app.DataService;
import com.telsaria.cuba.core.app.FileStorageService;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.global.CommitContext;
import com.telsaria.cuba.core.global.EntityLoadInfo;
import com.telsaria.cuba.core.global.FileStorageException;
import com.telsaria.cuba.core.global.GlobalConfig;
import com.telsaria.cuba.core.global.LoadContext;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.PersistenceHelper;
import com.telsaria.cuba.core.global.TimeSource;
import com.telsaria.cuba.core.global.UuidProvider;
import com.telsaria.cuba.portal.sys.security.PortalUserSessionSource;
import com.telsaria.cuba.security.entity.PermissionType;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.cuba.security.global.UserSession;
import com.telsaria.thesis.core.app.BarcodeService;
import com.telsaria.thesis.core.app.DocService;
import com.telsaria.thesis.core.app.NumerationService;
import com.telsaria.thesis.core.app.TaskmanService;
import com.telsaria.thesis.core.app.UrlService;
import com.telsaria.thesis.core.app.UserSessionTools;
import com.telsaria.thesis.core.config.DefaultEntityConfig;
import com.telsaria.thesis.core.config.ThesisConfig;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.DocKind;
import com.telsaria.thesis.core.entity.DocOfficeData;
import com.telsaria.thesis.core.entity.SimpleDoc;
import com.telsaria.thesis.core.entity.Task;
import com.telsaria.thesis.core.entity.TsCard;
import com.telsaria.thesis.core.enums.TaskState;
import com.telsaria.thesis.portal.reminder.ws.ValueTypes;
import com.telsaria.workflow.core.app.WfUtils;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.AttachmentType;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardAttachment;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.global.TimeUnit;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.dom4j.Element;
import org.springframework.stereotype.Component;

@Component("thesis_ReminderWorker")
public class ReminderWorkerBean {

    /**
     * Pattern getValue uses to render Date values: seconds precision, a literal T between date and
     * time, and no zone; createValue parses DATE values with a different, locale-based format.
     */
    public static final String DATE_TIME_FMT = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The four key constants name the flags that constructStatusesResult writes, in the order add
     * attach, add version, QR code, compare; the string values are read by the client, so they
     * must not be changed.
     */
    public static final String QR_CODE = "addQrCodeEnabled";
    public static final String COMPARE = "compareVersionsEnaled";
    public static final String ADD_ATTACH = "addAttachEnabled";
    public static final String ADD_ATTACH_VERSION = "addAttachVersionEnabled";
    @Inject
    private Messages messages;
    @Inject
    protected DocService docService;
    @Inject
    protected DataService dataService;
    @Inject
    protected Metadata metadata;
    @Inject
    protected ClientConfiguration configuration;
    @Inject
    protected PortalUserSessionSource userSessionSource;
    @Inject
    protected UserSessionTools userSessionTools;
    @Inject
    protected TimeSource timeSource;
    @Inject
    protected NumerationService ns;
    @Inject
    protected TaskmanService taskmanService;
    @Inject
    protected FileStorageService fss;
    @Inject
    protected UrlService urlService;
    @Inject
    protected BarcodeService barcodeService;

    /**
     * Asks the current portal session whether the ENTITY_OP permission is granted for the given
     * target string; there must be a session in place when this is called.
     */
    public boolean isPermittedEntity(String target) {
        UserSession userSession = userSessionSource.getUserSession();
        return userSession.isPermitted(PermissionType.ENTITY_OP, target);
    }

    /**
     * Builds a new, uncommitted instance of the named entity and copies the map onto it; callers
     * must pass the result to saveEntity to persist it.
     */
    public Entity createEntity(String entityName, Map<String, Object> fields) {
        MetaClass metaClass = metadata.getSession().getClass(entityName);
        Entity entity = (Entity) metadata.create(metaClass);

        for (Map.Entry<String, Object> value : fields.entrySet()) {
            try {
                // Any failing setter is swallowed, so an unknown property name or a value of the
                // wrong type is silently skipped and the rest are still applied.
                entity.setValue(value.getKey(), value.getValue());
            } catch (Exception e) {
            }
        }
        return entity;
    }

    public Entity loadEntity(String entityName, UUID entityId, String viewName) {
        MetaClass metaClass = metadata.getSession().getClass(entityName);
        LoadContext<? extends Entity> ctx = new LoadContext(metaClass.getJavaClass());

        ctx.setView(viewName);
        // The id is bound as a parameter; only the metaclass name is concatenated into the query
        // text.
        ctx.setQueryString("select e from " + metaClass.getName() + " e where e.id = :entityId").setParameter("entityId", entityId);

        return dataService.load(ctx);
    }


    public Entity loadEntity(String entityName, UUID entityId) {
        // Uses the "edit" view, which is also the view updateEntityFields relies on.
        return loadEntity(entityName, entityId, "edit");
    }


    /**
     * Loads the entity with the edit view and applies the map with the same skip-on-failure rule
     * as createEntity; nothing is committed here. If nothing is loaded, each setValue on the null
     * reference is caught as well and null is returned.
     */
    public Entity updateEntityFields(String entityName, UUID entityId, Map<String, Object> fields) {
        Entity entity = loadEntity(entityName, entityId);

        for (Map.Entry<String, Object> value : fields.entrySet()) {
            try {
                entity.setValue(value.getKey(), value.getValue());
            } catch (Exception e) {
            }
        }
        return entity;
    }

    /**
     * Commits the single entity and returns the instance the commit hands back rather than the
     * argument; with only one entity in the context, the first element of the result is that
     * entity.
     */
    public Entity saveEntity(Entity entity) {
        Set<Entity> toCommit = new HashSet<Entity>();
        toCommit.add(entity);
        CommitContext commitContext = new CommitContext(toCommit);
        Set<Entity> result = dataService.commit(commitContext);
        return result.iterator().next();
    }

    public List<Entity> loadListEntities(String entityName, Map<String, Object> params) {
        UserSession userSession = userSessionSource.getUserSession();
        MetaClass metaClass = metadata.getSession().getClass(entityName);
        // Resolves the original metaclass name when the class is an extension, so the task check
        // below also matches subclasses of tm$Task.
        String originalClassName = metadata.getExtendedEntities().getOriginalMetaClass(metaClass) == null ? entityName
                : metadata.getExtendedEntities().getOriginalMetaClass(metaClass).getName();
        LoadContext ctx = new LoadContext(metaClass.getJavaClass());

        try {
            // Falls back to the "_local" view when looking up the "browse" view throws.
            ctx.setView(metadata.getViewRepository().getView(metaClass, "browse"));

        } catch (Exception ex) {
            ctx.setView("_local");
        }

        // Makes sure createTs is fetched whenever the entity has such a property, even if the
        // chosen view leaves it out.
        if (!ctx.getView().containsProperty("createTs") && metaClass.getProperty("createTs") != null) {
            ctx.getView().addProperty("createTs");
        }

        // For tasks, unless finished tasks are shown, the caller's params gain a "state" list;
        // this writes into the passed map, or into a new map when params is null.
        if ("tm$Task".equals(originalClassName) && !configuration.getConfig(ThesisConfig.class).getShowFinishedTasksInOutlook()) {
            List states = new ArrayList();
            // State values are framed by commas, the same form createCard writes when it sets
            // ",New,".
            states.add(",New,");
            states.add(",Assigned,");
            states.add(",InWork,");
            states.add(",InControl,");
            states.add(",Completed,");
            states.add(",NotCompleted,");
            states.add(",Refused,");
            states.add(",DelayedStart,");
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            params.put("state", states);
        }

        if (params != null && !params.isEmpty()) {
            // Each parameter becomes one condition joined by "and"; e.g. {number="5",
            // docKind.id=[...], author="null"} gives "select e from X e where e.number = :number
            // and e.docKind.id in :docKind_id and e.author is null ".
            StringBuilder stringQuery = new StringBuilder("select e from " + metaClass.getName() + " e where ");

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                // Only keys that resolve to a property path of the class reach the query text; any
                // other key throws IllegalArgumentException before any loading happens.
                checkPropertyPath(metaClass, key);

                if (entry.getValue() instanceof List) {
                    // Dots in the key are replaced by underscores in the parameter name, because
                    // the dotted path stays in the condition while the name must be a single
                    // identifier.
                    stringQuery.append("e.").append(key).append(" in :").append(key.replace(".", "_")).append(" and ");

                } else if ("null".equals(entry.getValue())) {
                    stringQuery.append("e.").append(key).append(" is null and ");

                } else {
                    stringQuery.append("e.").append(key).append(" = :").append(key.replace(".", "_")).append(" and ");
                }
            }
            // Cuts the trailing "and " (four characters) left by the last condition, leaving a
            // harmless trailing space.
            stringQuery = new StringBuilder(stringQuery.substring(0, stringQuery.length() - 4));
            ctx.setQueryString(stringQuery.toString());

            for (Map.Entry<String, Object> param : params.entrySet()) {
                Object value = param.getValue();

                // The marker string "currentOrSubstitutedUserId" is replaced by the id of the
                // session's current or substituted user, so a client can filter by "me" without
                // knowing its id.
                if (value instanceof String && "currentOrSubstitutedUserId".equals(value)) {
                    ctx.getQuery().setParameter(param.getKey().replace(".", "_"),
                            userSession.getCurrentOrSubstitutedUser().getId());
                } else if (!"null".equals(value)) {
                    ctx.getQuery().setParameter(param.getKey().replace(".", "_"), param.getValue());
                }
            }
        } else {
            // With no filters at all, every row of the entity is returned.
            ctx.setQueryString("select e from " + metaClass.getName() + " e");
        }
        List<Entity> entities = dataService.loadList(ctx);

        // For card types, fills the transient current actors: every open assignment that has a
        // user, on a card that is not deleted, adds its user to the matching loaded card.
        if (TsCard.class.isAssignableFrom(metaClass.getJavaClass()) && !entities.isEmpty()) {
            LoadContext<Assignment> loadContext = new LoadContext(Assignment.class)
                    .setView(metadata.getViewRepository().getView(Assignment.class, "task-browse"));
            loadContext.setQueryString("select a from wf$Assignment a " +
                    "   where a.user is not null " +
                    "   and a.finished is null " +
                    "   and a.card.deleteTs is null  " +
                    " and a.card.id in :listTasks")
                    .setParameter("listTasks", entities);
            // Lists are passed as a whole; matching happens in memory below, one pass over the
            // loaded cards per assignment.
            Collection<Assignment> assignments = dataService.loadList(loadContext);

            for (Assignment assignment : assignments) {
                Card card = assignment.getCard();
                if (card != null) {
                    for (Entity entity : entities) {
                        if (card.equals(entity)) {
                            // Builds a new set from the existing actors plus the assignee and sets
                            // it back, so repeated assignments on one card accumulate; the break
                            // stops at the first matching card.
                            Set<User> currentActors = ((TsCard) entity).getCurrentActors() == null ? new HashSet<User>() : new HashSet<User>(((TsCard) entity).getCurrentActors());
                            currentActors.add(assignment.getUser());
                            ((TsCard) entity).setCurrentActors(currentActors);
                            break;
                        }
                    }
                }
            }
        }
        return entities;
    }


    /**
     * Creates a card, fills defaults by its kind, applies the caller's values and commits
     * everything in one commit, returning the committed card or null if it is not in the result.
     */
    public Card createCard(String metaName, Map<String, Object> values) {
        MetaClass metaClass = metadata.getSession().getClass(metaName);
        Card card = (Card) metadata.create(metaClass);

        Set<Entity> toCommit = new HashSet<Entity>();
        toCommit.add(card);

        UserSession userSession = userSessionSource.getUserSession();
        DefaultEntityConfig defaultEntityConfig = configuration.getConfigCached(DefaultEntityConfig.class);
        if (card instanceof Task) {
            Task task = (Task) card;
            // A new task starts in ",New," with the configured default priority and type, the next
            // number from numeration, the default process and a day time unit.
            task.setState(",New,");
            task.setPriority(defaultEntityConfig.getPriorityDefault());
            task.setTaskType(defaultEntityConfig.getTaskTypeDefault());
            task.setNum(ns.getNextNumber(task));
            task.setProc(taskmanService.getDefaultProc());
            task.setTimeUnit(TimeUnit.DAY);
            task.setCreateDateTime(timeSource.currentTimestamp());
            // The substituted creator is the current or substituted user, while creator is the
            // session's own user; these differ when one user acts for another.
            task.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            task.setCreator(userSession.getUser());
            task.setCreateDate(timeSource.currentTimestamp());

        } else if (card instanceof SimpleDoc) {
            SimpleDoc doc = (SimpleDoc) card;
            doc.setSubstitutedCreator(userSession.getCurrentOrSubstitutedUser());
            doc.setCreator(userSession.getUser());
            doc.setCreateDate(timeSource.currentTimestamp());
            doc.setDateTime(timeSource.currentTimestamp());
            DocKind defaultDK = defaultEntityConfig.getDefaultDocKind();
            doc.setDocKind(defaultDK);
            // Each new document gets its own office-data row, linked both ways and added to the
            // same commit so the two are saved together.
            DocOfficeData docOfficeData = metadata.create(DocOfficeData.class);
            docOfficeData.setDoc(doc);
            doc.setDocOfficeData(docOfficeData);
            toCommit.add(docOfficeData);

            String num = ns.getNextNumber(doc);
            // The number is set only when numeration yields one; otherwise the document keeps no
            // number unless the values map supplies it.
            if (num != null) {
                doc.setNumber(num);
            }
        }

        // The values are applied after the defaults, so the caller can override any of them;
        // failing setters are skipped as in createEntity.
        for (Map.Entry<String, Object> value : values.entrySet()) {
            try {
                card.setValue(value.getKey(), value.getValue());
            } catch (Exception e) {
            }
        }
        CommitContext commitContext = new CommitContext(toCommit);
        Set<Entity> result = dataService.commit(commitContext);
        // Picks the committed card out of the result set by equality, since the set may also
        // contain the office-data entity.
        for (Entity entity : result) {
            if (entity.equals(card))
                return (Card) entity;
        }
        return null;
    }

    /**
     * Stores each byte array as a file and attaches it to the card as version 1 of the default
     * attachment type, committing all descriptors and attachments together at the end.
     */
    public void addAttachment(Card card, Map<String, byte[]> attachments) {
        LoadContext ctx = new LoadContext(AttachmentType.class).setView("_local");
        ctx.setQueryString("select att from wf$AttachmentType att where att.isDefault = true");
        // Uses the first default attachment type returned; if there is none, next() throws
        // NoSuchElementException before any file is stored.
        AttachmentType type = (AttachmentType) dataService.loadList(ctx).iterator().next();

        Set<Entity> toCommit = new HashSet<Entity>();

        try {
            for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
                FileDescriptor fd = metadata.create(FileDescriptor.class);
                // Keys take the form prefix*filename: e.g. "3*report.pdf" gives file name
                // "report.pdf", extension "pdf" and attachment name "report". A key without "*"
                // yields an empty name.
                String name = StringUtils.substringAfter(attachment.getKey(), "*");
                fd.setName(name);
                fd.setExtension(StringUtils.substringAfterLast(name, "."));
                fd.setCreateDate(timeSource.currentTimestamp());
                fd.setSize((long) attachment.getValue().length);
                // Bytes go to file storage before the commit; if a later file fails, the exception
                // is rethrown and nothing is committed, but the files already stored remain in
                // storage.
                fss.saveFile(fd, attachment.getValue());
                toCommit.add(fd);

                CardAttachment ca = metadata.create(CardAttachment.class);
                ca.setCard(card);
                ca.setFile(fd);
                ca.setAttachType(type);
                ca.setName(StringUtils.substringBeforeLast(name, "."));
                ca.setVersionNum(1);
                toCommit.add(ca);
            }
        } catch (FileStorageException e) {
            throw new RuntimeException(e);
        }

        CommitContext commitContext = new CommitContext(toCommit);
        dataService.commit(commitContext);
    }

    /**
     * Stores the bytes, then commits the descriptor alone and returns it.
     */
    public FileDescriptor createFileDescriptor(String name, byte[] data) {
        FileDescriptor fd = metadata.create(FileDescriptor.class);
        // Unlike addAttachment, the part up to the first "*" is stripped only when one is present:
        // "a*b.txt" gives "b.txt" and "b.txt" stays as it is. The extension is taken from the full
        // name.
        fd.setName(name.contains("*") ? StringUtils.substringAfter(name, "*") : name);
        fd.setExtension(StringUtils.substringAfterLast(name, "."));
        fd.setCreateDate(timeSource.currentTimestamp());
        fd.setSize((long) data.length);

        try {
            fss.saveFile(fd, data);
        } catch (FileStorageException e) {
            throw new RuntimeException(e);
        }
        CommitContext ctx = new CommitContext(Collections.singleton(fd));
        dataService.commit(ctx);
        return fd;
    }

    /**
     * Returns null for a null entity. Otherwise builds a link of the form webAppUrl +
     * "/open?screen=<entity name>.edit&user=<current or substituted user id>&item=<load info>" for
     * the edit screen and passes it, together with the base URL, to urlService.
     */
    public String makeUrl(Entity entity) {
        if (entity == null) {
            return null;
        }
        EntityLoadInfo loadInfo = EntityLoadInfo.create(entity, "edit");
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);
        String url = config.getWebAppUrl() +
                "/open?screen=" + metadata.getSession().getClass(entity.getClass()).getName() + ".edit" +
                "&user=" + userSessionSource.currentOrSubstitutedUserId().toString() +
                "&item=" + loadInfo.toString();
        return urlService.generateUrlByNumerator(config.getWebAppUrl(), url);
    }

    public String makeUrl(Entity entity, Map<String, Object> params) {
        if (entity == null) {
            return null;
        }
        EntityLoadInfo loadInfo = EntityLoadInfo.create(entity, "edit");
        GlobalConfig config = configuration.getConfig(GlobalConfig.class);

        StringBuilder url = new StringBuilder()
                .append(config.getWebAppUrl())
                .append("/open?")
                .append("screen=")
                .append(metadata.getSession().getClass(entity.getClass()).getName())
                .append(".edit")
                .append("&user=")
                .append(userSessionSource.currentOrSubstitutedUserId().toString())
                .append("&item=")
                .append(loadInfo.toString());

        if (params != null && !params.isEmpty()) {
            url.append("&params=");
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Params form a comma list of key:value pairs, e.g. {a=1,b=x} gives
                // "&params=a:1,b:x"; values are not encoded, so commas or colons in them make the
                // list ambiguous.
                url.append(entry.getKey()).append(":").append(entry.getValue()).append(",");
            }
            // Drops the trailing comma left after the last key:value pair.
            url.deleteCharAt(url.length() - 1);
        }
        return urlService.generateUrlByNumerator(config.getWebAppUrl(), url.toString());
    }

    /**
     * Turns a request string into a typed value. A null value gives null and a blank type returns
     * the raw string; otherwise the type must be a ValueTypes constant name, or valueOf throws
     * IllegalArgumentException.
     */
    public Object createValue(String type, String value) throws ParseException, UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        if (StringUtils.isBlank(type)) {
            return value;
        }
        ValueTypes vt = ValueTypes.valueOf(type);
        Object result;
        switch (vt) {
            case INTEGER:
                // Number and UUID parsing throw on malformed text; the exceptions are not caught
                // here.
                result = Integer.valueOf(value);
                break;
            case DOUBLE:
                result = Double.valueOf(value);
                break;
            case DATE:
                // Uses the JVM default locale's default date format, not DATE_TIME_FMT.
                result = DateFormat.getDateInstance().parse(value);
                break;
            case STRING:
                // Reverses getValue's encoding: "a%20b%26c" decodes to "a b&c"; an empty string
                // skips decoding.
                result = !value.isEmpty() ? URLDecoder.decode(value, "utf-8") : "";
                break;
            case BOOL:
                result = Boolean.parseBoolean(value);
                break;
            case ID:
                result = UuidProvider.fromString(value);
                break;
            default:
                result = value;
                break;
        }
        return result;
    }

    /**
     * Renders a value as request text: dates with DATE_TIME_FMT, entities as their id, and strings
     * URL-encoded in UTF-8.
     */
    public String getValue(Object value) throws UnsupportedEncodingException {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return DateFormatUtils.format((Date) value, DATE_TIME_FMT);
        }
        if (value instanceof Entity) {
            return ((Entity) value).getId().toString();
        }
        if (value instanceof String) {
            // URLEncoder writes spaces as "+"; they are turned into "%20", so "a b&c" becomes
            // "a%20b%26c", which createValue decodes back.
            return !((String) value).isEmpty() ? URLEncoder.encode((String) value, "utf-8").replaceAll("\\+", "%20") : "";
        }
        return value.toString();
    }

    /**
     * Gives the type id to send with a value. A UUID and an Entity both map to ID, matching
     * getValue, which sends an entity as its id.
     */
    public String getType(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return ValueTypes.STRING.getId();
        }
        if (value instanceof Date) {
            return ValueTypes.DATE.getId();
        }
        if (value instanceof Integer) {
            return ValueTypes.INTEGER.getId();
        }
        if (value instanceof Double) {
            return ValueTypes.DOUBLE.getId();
        }
        if (value instanceof Boolean) {
            return ValueTypes.BOOL.getId();
        }
        if (value instanceof UUID || value instanceof Entity) {
            return ValueTypes.ID.getId();
        }
        // Any other class falls back to its simple name, e.g. a Long gives "Long".
        return value.getClass().getSimpleName();
    }

    /**
     * Collects the distinct, non-blank field names of the request's child elements in document
     * order; every child must have a "name" element, or getText is called on null.
     */
    public List<String> getListNamesOfFields(Element requestElement) {
        List<String> fields = new LinkedList<String>();

        for (Element element : requestElement.elements()) {
            String name = element.element("name").getText();

            if (StringUtils.isNotBlank(name) && !fields.contains(name)) {
                fields.add(name);
            }
        }
        return fields;
    }

    /**
     * Reads each child's name, type and value into a map of typed values. Blank names are skipped,
     * and every child must carry all three elements.
     */
    public Map<String, Object> getListFields(Element requestElement) throws ParseException, UnsupportedEncodingException {
        Map<String, Object> values = new HashMap<String, Object>();

        for (Element element : requestElement.elements()) {
            String name = element.element("name").getText();

            if (StringUtils.isNotBlank(name)) {
                if (!values.containsKey(name)) {
                    values.put(name, createValue(element.element("type").getText(), element.element("value").getText()));

                } else {
                    // A repeated name turns its value into a list, e.g. two "state" entries give
                    // [first, second]. That list form is what loadListEntities turns into an "in"
                    // condition.
                    Object value = values.get(name);
                    if (value instanceof List) {
                        ((List) value).add(createValue(element.element("type").getText(), element.element("value").getText()));

                    } else {
                        List list = new LinkedList();
                        list.add(value);
                        list.add(createValue(element.element("type").getText(), element.element("value").getText()));
                        values.remove(name);
                        values.put(name, list);
                    }
                }
            }
        }
        return values;
    }

    /**
     * Loads the card by id with the browse view, or "_local" if that lookup fails, and returns its
     * QR code bytes, or null when nothing is found. entityName must name a Card type, or the
     * result cannot be assigned to a Card.
     */
    public byte[] getBarcode(String entityName, UUID entityId) {
        MetaClass metaClass = metadata.getSession().getClass(entityName);
        LoadContext<Card> ctx = new LoadContext(metaClass.getJavaClass());

        try {
            ctx.setView(metadata.getViewRepository().getView(metaClass, "browse"));

        } catch (Exception ex) {
            ctx.setView("_local");
        }

        ctx.setQueryString("select c from " + metaClass.getName() + " c where c.id = :id ").setParameter("id", entityId);

        Card card = dataService.load(ctx);
        return card == null ? null : barcodeService.getQRCodeBarcode(card);
    }

    /**
     * Reports which attachment actions are enabled for one attachment, e.g.
     * "addAttachEnabled=true;addAttachVersionEnabled=false;addQrCodeEnabled=true;compareVersionsEnaled=false".
     * An unknown id gives all false.
     */
    public String isAddAttachEnable(UUID attachId) {
        LoadContext<CardAttachment> ctx = new LoadContext(CardAttachment.class).setView("attach-browse");
        ctx.setQueryString("select ca from wf$CardAttachment ca " +
                "where ca.id=:id").setParameter("id", attachId);
        CardAttachment cardAttachment = dataService.load(ctx);
        if (cardAttachment == null)
            return constructStatusesResult(false, false, false, false);

        Card card = cardAttachment.getCard();
        // Cards that are neither documents nor tasks use the generic rules.
        if (!(card instanceof Doc) && !(card instanceof Task))
            return getCardActionsStatus(card, cardAttachment);

        String status = getDocActionsStatus(card, cardAttachment);
        // getDocActionsStatus returns null when no Doc row matches the id, and only then are the
        // task rules tried.
        return status != null ? status : getTaskActionsStatus(card, cardAttachment);
    }

    /**
     * Generic cards allow adding attachments and versions, with QR code and compare enabled; being
     * protected, it can be overridden for other card types.
     */
    protected String getCardActionsStatus(Card card, CardAttachment cardAttachment) {
        return constructStatusesResult(true, true);
    }

    /**
     * Same dispatch as isAddAttachEnable, but for a card with no attachment, so the doc and task
     * rules take their no-attachment branch: add and QR enabled, version and compare disabled.
     */
    public String isAddAttachEnableByCard(UUID cardId) {
        LoadContext<Card> ctx = new LoadContext(Card.class);
        ctx.setQueryString("select c from wf$Card c " +
                "where c.id=:id").setParameter("id", cardId);
        Card card = dataService.load(ctx);
        if (card == null)
            return constructStatusesResult(false, false, false, false);

        if (!(card instanceof Doc) && !(card instanceof Task))
            return getCardActionsStatus(card, null);

        String status = getDocActionsStatus(card, null);
        return status != null ? status : getTaskActionsStatus(card, null);
    }


    /**
     * Derives a state text from a card info description by removing the card's instance name; e.g.
     * name "Doc 5" and description "Approved - Doc 5" give "Approved".
     */
    public String getStateFromCardInfo(CardInfo cardInfo) {
        String description = cardInfo.getCard().getInstanceName();
        String state;
        if (cardInfo.getDescription().contains(description)) {
            if (cardInfo.getDescription().contains(" - " + description)) {
                state = cardInfo.getDescription().replace(" - " + description, "");

            } else if (cardInfo.getDescription().contains(description + " - ")) {
                state = cardInfo.getDescription().replace(description + " - ", "");

            } else {
                state = cardInfo.getDescription();
            }
            // The first "Notification:" marker is also dropped; the colon has no special meaning
            // in the regular expression.
            state = state.replaceFirst("Notification:", "");

        } else if (description.contains("[") && description.contains("]")) {
            state = cardInfo.getDescription()
                    .replace(description.substring(description.lastIndexOf("["), description.lastIndexOf("]") + 1) + " - " +
                            description.substring(0, description.lastIndexOf("[") - 1), "")
                    .replace(":", ".");
            state = state
                    .replace(description.substring(description.lastIndexOf("[") + 1, description.lastIndexOf("]"))
                            + " - " + description.substring(0, description.lastIndexOf("[") - 1), "")
                    .replace(":", ".");

        } else {
            state = cardInfo.getDescription();
        }

        if (cardInfo.getCard() instanceof Task) {
            // Looks after the first "-" for the next "(" and the next "."; the dot is the cut
            // point only when it exists and comes before the bracket, otherwise the bracket is
            // used, and -1 means no cut.
            int lastPositionBraket = state.indexOf("(", state.indexOf("-"));
            int lastPositionDot = state.indexOf(".", state.indexOf("-"));
            int lastPosition = lastPositionDot > 0 && lastPositionBraket > lastPositionDot ?
                    lastPositionDot : lastPositionBraket;

            if (state.indexOf("-") > 0 && lastPosition > 0) {
                // E.g. "Task 7 - text. more (InWork)": the dash is at 7 and the dot at 13, so " -
                // text" (from 6, including the space) is removed, giving "Task 7. more (InWork)".
                // A bracket cut starts at the dash itself.
                state = state.replace(state.substring(state.indexOf("-") - (lastPositionDot == lastPosition ? 1 : 0), lastPosition), "");
            }

            // For info types 0 and 10 that report a change by a user and are not notifications,
            // the first parenthesised part is moved before the next one, e.g. "X (A) changed (U)"
            // becomes "X changed (A) (U)", or "X changed (A)" when no second part exists. Text
            // without "(" makes substring throw.
            if ((0 == cardInfo.getType() || 10 == cardInfo.getType()) &&
                    !state.contains(messages.getMessage(getClass(), "notification")) &&
                    state.contains(messages.getMessage(getClass(), "changedByUser"))) {
                String locState = state.substring(state.indexOf("("), state.indexOf(")") + 1);
                state = state.replace(locState + " ", "");

                if (state.contains("(") && state.contains(")")) {
                    String user = state.substring(state.indexOf("("), state.indexOf(")") + 1);
                    state = state.replace(user, locState + " " + user);

                } else {
                    state = state + " " + locState;
                }
            }

            // Unwraps the first localised task state found in parentheses, so "(<state name>)"
            // becomes "<state name>", and returns at once; other parenthesised text is left as it
            // is.
            if (state.contains("(") && state.contains(")")) {
                for (TaskState stateName : TaskState.values()) {
                    String locState = messages.getMessage(TaskState.class, "TaskState." + stateName.getName());

                    if (state.contains("(" + locState + ")")) {
                        state = state.replace("(" + locState + ")", locState);
                        return state;
                    }
                }
            }
        }
        return state;
    }

    /**
     * Shorthand that leaves QR code and compare enabled.
     */
    protected String constructStatusesResult(boolean isAddAttachEnabled, boolean isAddVersionEnabled) {
        return constructStatusesResult(isAddAttachEnabled, isAddVersionEnabled, true, true);
    }

    /**
     * Joins the four flags as key=value pairs separated by ";" with no trailing separator, in a
     * fixed order the client parses.
     */
    protected String constructStatusesResult(boolean isAddAttachEnabled, boolean isAddVersionEnabled, boolean isQrCodeEnabled, boolean isCompareEnabled) {
        return new StringBuilder()
                .append(ADD_ATTACH).append("=").append(isAddAttachEnabled).append(";")
                .append(ADD_ATTACH_VERSION).append("=").append(isAddVersionEnabled).append(";")
                .append(QR_CODE).append("=").append(isQrCodeEnabled).append(";")
                .append(COMPARE).append("=").append(isCompareEnabled)
                .toString();
    }

    /**
     * Task rules: no task with this id gives all false, and no attachment gives add and QR only.
     * Otherwise a card in Finished or FinishedByInitiator disables adding and versions, while
     * every other state enables both; QR and compare stay enabled in both of these cases.
     */
    protected String getTaskActionsStatus(Card card, CardAttachment cardAttachment) {
        final LoadContext<Task> ctx = new LoadContext(Task.class).setView("browse");
        ctx.setQueryString("select t from tm$Task t " +
                "   where t.id=:id")
                .setParameter("id", card.getId()).setMaxResults(1);

        List<Task> tasks = dataService.loadList(ctx);
        if (tasks.isEmpty()) {
            return constructStatusesResult(false, false, false, false);
        }

        if (cardAttachment == null) {
            return constructStatusesResult(true, false, true, false);
        }
        if (WfUtils.isCardInStateList(card, new String[]{"Finished", "FinishedByInitiator"})) {
            return constructStatusesResult(false, false);
        }
        return constructStatusesResult(true, true);
    }

    /**
     * Document rules; they return null when the id is not a Doc, which tells the caller to fall
     * back to the task rules.
     */
    protected String getDocActionsStatus(Card card, CardAttachment cardAttachment) {
        LoadContext<Doc> ctx = new LoadContext(Doc.class).setView("reminder");
        ctx.setQueryString("select d from df$Doc d" +
                " where d.id=:id").setParameter("id", card.getId());
        Doc doc = dataService.load(ctx);
        if (doc == null)
            return null;

        // A saved document that is archived, is a version of another document, or is a template
        // the current user may not change gets adding and versions disabled.
        if ((!PersistenceHelper.isNew(doc)) && (doc.getIsArchivedDoc() || doc.getVersionOf() != null
                || (doc.getTemplate() && !docService.isCurrentUserCanChangeTemplate(doc))))
            return constructStatusesResult(false, false);

        if (cardAttachment == null)
            return constructStatusesResult(true, false, true, false);

        // A user who may remove this attachment, or a document that allows removing attachments,
        // gets both actions enabled.
        if (docService.isCurrentUserCanRemoveAttachment(cardAttachment, doc) ||
                docService.isRemoveAttachmentEnabled(doc))
            return constructStatusesResult(true, true);

        // Initiator in any one of the three endorsement processes counts.
        boolean isInitiator = userSessionTools.isCurrentUserInProcRole(doc, "Endorsement", "Initiator") ||
                userSessionTools.isCurrentUserInProcRole(doc, "AgendaEndorsement", "Initiator") ||
                userSessionTools.isCurrentUserInProcRole(doc, "ProtocolEndorsement", "Initiator");

        // An initiator may add versions when the first version of the attachment was created for
        // someone else, or when they still hold an open assignment other than "Improvement";
        // otherwise only adding is enabled.
        if (isInitiator && (!isCurrentUserAttachmentsCreator(cardAttachment) || isNotInitiatorAssignment(doc)))
            return constructStatusesResult(true, true);

        return constructStatusesResult(true, false);
    }

    /**
     * True when the current or substituted user holds at least one unfinished assignment on the
     * document whose name is not "Improvement".
     */
    protected boolean isNotInitiatorAssignment(Doc doc) {
        final LoadContext<Assignment> context = new LoadContext(Assignment.class);
        context.setQueryString("select a from wf$Assignment a " +
                "where a.card.id = :cardId " +
                "and a.user.id = :userId " +
                "and a.name not in :initiatorAssignments " +
                "and a.finished is null")
                .setParameter("userId", userSessionSource.currentOrSubstitutedUserId())
                .setParameter("cardId", doc.getId())
                .setParameter("initiatorAssignments", Collections.singletonList("Improvement"))
                .setMaxResults(1);

        return !dataService.loadList(context).isEmpty();
    }

    /**
     * Rejects a null path or one the metaclass cannot resolve, e.g. "docKind.nme", with
     * IllegalArgumentException; loadListEntities calls it for every filter key before building the
     * query.
     */
    private void checkPropertyPath(MetaClass metaClass, String path) {
        if (path == null || metaClass.getPropertyPath(path) == null) {
            throw new IllegalArgumentException("Unknown property '" + path + "' of " + metaClass.getName());
        }
    }

    /**
     * Compares the current or substituted user with the substituted creator of the attachment's
     * first version; a null creator counts as not the creator.
     */
    private boolean isCurrentUserAttachmentsCreator(CardAttachment cardAttachment) {
        boolean isCreator = true;

        final User currentUser = userSessionSource.getUserSession().getCurrentOrSubstitutedUser();
        final CardAttachment firstVersionAttachment = getFirstVersionAttachment(cardAttachment);

        final User substitutedCreator = firstVersionAttachment.getSubstitutedCreator();
        if (!currentUser.equals(substitutedCreator)) {
            isCreator = false;
        }
        return isCreator;
    }

    /**
     * Returns version 1 of an attachment's chain: the attachment itself when its version number is
     * 1, otherwise the row whose versionOf matches and whose version number is 1.
     */
    private CardAttachment getFirstVersionAttachment(CardAttachment attachment) {
        if (attachment.getVersionNum() == 1) {
            return attachment;
        }

        CardAttachment lastVersionAttachment = attachment.getVersionOf();
        // With no versionOf set, the attachment itself is used as the chain head to search by.
        if (lastVersionAttachment == null) {
            lastVersionAttachment = attachment;
        }

        final LoadContext<CardAttachment> loadContext = new LoadContext(CardAttachment.class)
                .setView("attach-browse");
        loadContext.setQueryString("select a from wf$CardAttachment a " +
                "where a.versionOf.id = :lastVersionAttachment " +
                "and a.versionNum = :versionNum")
                .setParameter("lastVersionAttachment", lastVersionAttachment)
                .setParameter("versionNum", 1);

        final CardAttachment firstVersionAttachment = dataService.load(loadContext);
        // Falls back to the given attachment when no version-1 row is found, so callers always get
        // a non-null attachment.
        return firstVersionAttachment != null ? firstVersionAttachment : attachment;
    }
}

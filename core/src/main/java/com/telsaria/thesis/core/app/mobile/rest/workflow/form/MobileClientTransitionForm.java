/*
 * Serves the mobile client's transition screen in two phases. buildFormFields reads parameters
 * from the screen element and returns field descriptors, which are maps with name, loc_name, type
 * and extra keys. handleFormCommit receives the submitted commitData back: the due date and
 * refusedOnly values become process variables, and card role edits are written in a transaction.
 * The role commit reloads the card and checks that the client's old_roles still match the
 * database. It then updates or creates roles from new_roles and deletes those listed in
 * removed_roles. Conflicts and invalid input surface as UnresolvableConflictException carrying a
 * localized message from this class's message pack.
 */
package com.telsaria.thesis.core.app.mobile.rest.workflow.form;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.app.mobile.rest.app.action.UnresolvableConflictException;
import com.telsaria.thesis.core.app.mobile.rest.workflow.transition.HandlerExecutionVariables;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Proc;
import com.telsaria.workflow.core.entity.ProcRole;
import com.telsaria.workflow.core.global.TimeUnit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

@SuppressWarnings("unchecked")
public class MobileClientTransitionForm extends AbstractMobileClientProcessForm {

    /**
     * These names double as the "name" keys the client returns in commitData; cardRolesSelect is
     * also used as the field type.
     */
    protected static final String CARD_ROLES_SELECT_FIELD = "cardRolesSelect";
    protected static final String DUE_DATE_FIELD = "dueDate";
    /**
     * Pattern carries no time zone, so SimpleDateFormat interprets submitted values in the
     * server's default zone.
     */
    protected static final String DUE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    protected static final String REFUSED_ONLY_FIELD = "refusedOnly";

    @Override
    @SuppressWarnings("SuspiciousMethodCalls")
    public List<Map<String, Object>> buildFormFields(Proc proc, Element screenElement) {
        List<Map<String, Object>> fields = Lists.newArrayList();

        // Every visibility flag defaults to false, so a screen element without these parameters
        // produces an empty field list.
        boolean cardRolesVisible = getBooleanParameterValue(getParameterElement(screenElement, "cardRolesVisible"), false);
        boolean commentVisible = getBooleanParameterValue(getParameterElement(screenElement, "commentVisible"), false);
        boolean dueDateVisible = getBooleanParameterValue(getParameterElement(screenElement, "dueDateVisible"), false);
        boolean refusedOnlyVisible = getBooleanParameterValue(getParameterElement(screenElement, "refusedOnlyVisible"), false);

        // The order of the additions sets the field order: roles, refusedOnly, due date, comment.
        if (cardRolesVisible) {
            addCardRolesSelectField(screenElement, proc, fields);
        }

        if (refusedOnlyVisible) {
            addRefusedOnlyField(fields);
        }

        // The due date is offered only when process durations are off; a null flag counts as off
        // because isNotTrue accepts null.
        if (dueDateVisible && BooleanUtils.isNotTrue(proc.getDurationEnabled())) {
            addDueDateField(screenElement, proc, fields);
        }

        if (commentVisible) {
            boolean commentRequired = getBooleanParameterValue(getCommentRequiredElement(screenElement), false);
            addCommentField(fields, commentRequired);
        }

        return fields;
    }

    protected void addRefusedOnlyField(List<Map<String, Object>> fields) {
        Map<String, Object> fieldMap = Maps.newLinkedHashMap();
        fieldMap.put("name", REFUSED_ONLY_FIELD);
        fieldMap.put("loc_name", getMessage("MobileClientTransitionForm.refusedOnly"));
        fieldMap.put("type", "boolean");
        fields.add(fieldMap);
    }

    protected void addDueDateField(Element screenElement, Proc process, List<Map<String, Object>> fields) {
        String dueDateLabel = getStringParameterValue(getParameterElement(screenElement, "dueDateLabel"), "");
        String dueDateFormat = getStringParameterValue(getParameterElement(screenElement, "dueDateFormat"), "");
        boolean dueDateRequired = getBooleanParameterValue(getParameterElement(screenElement, "dueDateRequired"), false);

        Messages messages = AppBeans.get(Messages.class);
        String locName;
        if (StringUtils.isNotBlank(dueDateLabel)) {
            // A custom label is treated as a message key in the process's own message pack, not in
            // this class's pack.
            locName = messages.getMessage(process.getMessagesPack(), dueDateLabel);
        } else {
            locName = getMessage("MobileClientTransitionForm.dueDate");
        }

        // Only the exact value "dateFormat" gives "date"; anything else, including the empty
        // default, gives "dateTime".
        String type = "dateFormat".equals(dueDateFormat) ? "date" : "dateTime";

        Map<String, Object> fieldMap = Maps.newLinkedHashMap();
        fieldMap.put("name", DUE_DATE_FIELD);
        fieldMap.put("loc_name", locName);
        fieldMap.put("type", type);
        fieldMap.put("required", dueDateRequired);
        fields.add(fieldMap);
    }

    protected void addCardRolesSelectField(Element screenElement, Proc process, List<Map<String, Object>> fields) {
        Map<String, Object> rolesFieldMap = Maps.newLinkedHashMap();
        String requiredRolesString = getRequiredRolesString(screenElement);
        String visibleRolesString = getVisibleRolesString(screenElement);

        rolesFieldMap.put("name", CARD_ROLES_SELECT_FIELD);
        rolesFieldMap.put("loc_name", getMessage("MobileClientTransitionForm.cardRolesSelect"));
        rolesFieldMap.put("type", CARD_ROLES_SELECT_FIELD);

        // The role strings are passed through unparsed and are omitted entirely when blank.
        if (StringUtils.isNotBlank(visibleRolesString)) {
            rolesFieldMap.put("visible_roles", visibleRolesString);
        }
        if (StringUtils.isNotBlank(requiredRolesString)) {
            rolesFieldMap.put("required_roles", requiredRolesString);
        }
        // isTrue maps a null process flag to false.
        rolesFieldMap.put("order_enabled", BooleanUtils.isTrue(process.getCombinedStagesEnabled()));
        rolesFieldMap.put("duration_enabled", BooleanUtils.isTrue(process.getDurationEnabled()));

        fields.add(rolesFieldMap);
    }

    protected String getRequiredRolesString(Element screenElement) {
        return getStringParameterValue(getParameterElement(screenElement, "requiredRoles"), "");
    }

    protected String getVisibleRolesString(Element screenElement) {
        return getStringParameterValue(getParameterElement(screenElement, "visibleRoles"), "");
    }

    @Override
    public boolean handleFormCommit(HandlerExecutionVariables variables, Element screenElement) {
        super.handleFormCommit(variables, screenElement);

        Map<String, Object> processVariables = Maps.newHashMap();

        Card card = variables.getCard();
        // When the card has no jBPM process id, the comment is also sent as startProcessComment.
        if (card.getJbpmProcessId() == null) {
            processVariables.put("startProcessComment", variables.getComment());
        }

        List<Map<String, Object>> commitData = (List<Map<String, Object>>) variables.getVariable("commitData");
        for (Map<String, Object> fieldDataMap : commitData) {
            String name = (String) fieldDataMap.get("name");
            Object value = fieldDataMap.get("value");
            Object oldRoles = fieldDataMap.get("old_roles");
            Object newRoles = fieldDataMap.get("new_roles");
            Object removedRolesIds = fieldDataMap.get("removed_roles");

            // A null value leaves the due date untouched, while a blank string stores null through
            // setDueDateVariable.
            if (DUE_DATE_FIELD.equals(name) && value != null) {
                setDueDateVariable((String) value, processVariables);
            } else if (REFUSED_ONLY_FIELD.equals(name)) {
                // The submitted value is stored as received, without conversion.
                processVariables.put(name, fieldDataMap.get("value"));
            } else if (CARD_ROLES_SELECT_FIELD.equals(name) && newRoles != null) {
                // Roles are committed only when new_roles is present; a null old_roles is treated
                // as empty by the conflict check, and a null removed_roles list skips deletion.
                commitCardRoles(card, (List) oldRoles, (List<Map<String, Object>>) newRoles, (List) removedRolesIds);
            }
        }

        // Called even when the map is empty.
        setProcessVariables(card, processVariables);
        return true;
    }

    protected void setDueDateVariable(String value, Map<String, Object> processVariables) {
        try {
            // Any parse failure becomes an UnresolvableConflictException with a localized message,
            // so callers see a conflict rather than a ParseException.
            Date dueDate = StringUtils.isBlank(value) ? null : new SimpleDateFormat(DUE_DATE_FORMAT).parse(value);
            processVariables.put(DUE_DATE_FIELD, dueDate);
        } catch (Exception e) {
            throw new UnresolvableConflictException(getMessage("MobileClientTransitionForm.incorrectDueDateFormat"));
        }
    }

    protected void commitCardRoles(final Card card, final List<Map<String, Object>> oldRoles, final List<Map<String, Object>> newRoles, final List<String> removedRoleIds) {
        Persistence persistence = AppBeans.get(Persistence.class);
        persistence.getTransaction().execute(new Transaction.Runnable() {
            @Override
            public void run(EntityManager em) {
                // Reloading inside the transaction compares against current database state; a
                // missing card or a card without a process makes the commit do nothing.
                Card reloadedCard = em.reload(card);
                if (reloadedCard == null || reloadedCard.getProc() == null) {
                    return;
                }

                // Only roles tied to the card's current process are compared and can be removed;
                // roles of other processes are ignored.
                List<CardRole> currentProcessRoles = Lists.newArrayList();
                List<CardRole> cardRoles = reloadedCard.getRoles();
                if (cardRoles != null) {
                    for (CardRole cr : cardRoles) {
                        if (cr.getProcRole() != null
                                && reloadedCard.getProc().equals(cr.getProcRole().getProc())) {
                            currentProcessRoles.add(cr);
                        }
                    }
                }

                // The check runs before any entity is changed, so a detected conflict stops the
                // commit before any role is touched.
                if (isRolesWereConcurrentlyModified(currentProcessRoles, oldRoles)) {
                    throw new UnresolvableConflictException(getMessage("MobileClientTransitionForm.cardRolesWereConcurrentlyModified"));
                }

                // update or create cardRoles
                for (Map<String, Object> roleMap : newRoles) {
                    // id and user_id must be valid UUID strings, since UUID.fromString throws
                    // otherwise.
                    UUID id = UUID.fromString((String) roleMap.get("id"));
                    String code = (String) roleMap.get("code");
                    UUID userId = UUID.fromString((String) roleMap.get("user_id"));
                    Integer sortOrder = (Integer) roleMap.get("sort_order");
                    Integer duration = (Integer) roleMap.get("duration");
                    String timeUnit = (String) roleMap.get("time_unit");

                    User user = em.find(User.class, userId);
                    if (user == null || !user.getActive()) {
                        throw new UnresolvableConflictException(getMessage("MobileClientTransitionForm.userNotFoundOrInactive"));
                    }
                    // A client id is reused only if it names a role of this same card; otherwise a
                    // new role is created from the process role that matches the code.
                    CardRole cardRole = em.find(CardRole.class, id, "card-edit");
                    if (cardRole == null || !reloadedCard.equals(cardRole.getCard())) {
                        cardRole = createCardRole(reloadedCard, code);
                        em.persist(cardRole);
                    }
                    // These setters run after persist on a managed instance, so the values are
                    // written when the transaction commits.
                    cardRole.setUser(user);
                    cardRole.setSortOrder(sortOrder);
                    cardRole.setDuration(duration);
                    cardRole.setTimeUnit(TimeUnit.fromId(timeUnit));
                }

                if (CollectionUtils.isNotEmpty(removedRoleIds)) {
                    // remove card roles
                    for (CardRole cardRole : currentProcessRoles) {
                        // Ids are compared as strings, so removed_roles must hold UUIDs in the
                        // same text form that UUID.toString produces.
                        if (removedRoleIds.contains(cardRole.getId().toString())) {
                            em.remove(cardRole);
                        }
                    }
                }
            }
        });
    }

    /**
     * Keys are resolved against MobileClientTransitionForm's pack, so subclasses share these
     * messages.
     */
    protected String getMessage(String key) {
        Messages messages = AppBeans.get(Messages.class);
        return messages.getMessage(MobileClientTransitionForm.class, key);
    }

    /**
     * Returns true when the client's view of the roles disagrees with the database: different
     * counts, an id unknown to the database, or a different user. Example: the database holds
     * A(u1) and B(u2), and the client sends A(u1) and B(u3), so the method returns true at B. When
     * both sides are empty it returns false. Codes, sort order and duration are not compared.
     */
    protected boolean isRolesWereConcurrentlyModified(List<CardRole> cardRoles, List<Map<String, Object>> rolesFromMobileClient) {
        if (CollectionUtils.isEmpty(cardRoles)) {
            return !CollectionUtils.isEmpty(rolesFromMobileClient);
        } else if (CollectionUtils.isEmpty(rolesFromMobileClient) || cardRoles.size() != rolesFromMobileClient.size()) {
            return true;
        }

        // Maps.uniqueIndex throws IllegalArgumentException if two roles share an id.
        Map<UUID, CardRole> rolesById = Maps.uniqueIndex(cardRoles, new Function<CardRole, UUID>() {
            @Override
            public UUID apply(CardRole input) {
                return input.getId();
            }
        });
        for (Map<String, Object> roleMap : rolesFromMobileClient) {
            UUID id = UUID.fromString((String) roleMap.get("id"));
            String userIdString = (String) roleMap.get("user_id");
            // A blank user_id is treated as "no user".
            UUID userId = StringUtils.isNotBlank(userIdString) ? UUID.fromString(userIdString) : null;
            CardRole existingCardRole = rolesById.get(id);
            if (existingCardRole == null || isCardRoleUserModified(existingCardRole, userId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares users with null handling: both null means unchanged, exactly one null means
     * modified, and otherwise the user ids are compared.
     */
    protected boolean isCardRoleUserModified(CardRole cardRole, UUID userId) {
        if (cardRole.getUser() == null && userId == null) {
            return false;
        } else if (cardRole.getUser() == null && userId != null
                || cardRole.getUser() != null && userId == null) {
            return true;
        } else {
            return !cardRole.getUser().getId().equals(userId);
        }
    }

    /**
     * The role is built but not persisted; the caller persists it. An unknown code raises a
     * conflict whose message includes that code.
     */
    protected CardRole createCardRole(Card card, String code) {
        CardRole cardRole = AppBeans.get(Metadata.class).create(CardRole.class);

        Proc proc = card.getProc();
        ProcRole processRole = findProcessRoleByCode(code, proc.getRoles());
        if (processRole == null) {
            throw new UnresolvableConflictException(
                    AppBeans.get(Messages.class).formatMessage(MobileClientTransitionForm.class, "MobileClientTransitionForm.processRoleNotFound", code));
        }

        cardRole.setCode(code);
        cardRole.setProcRole(processRole);
        cardRole.setCard(card);
        return cardRole;
    }

    /**
     * Returns the first process role whose code equals the given code exactly (case-sensitive), or
     * null if none matches.
     */
    protected ProcRole findProcessRoleByCode(final String code, List<ProcRole> processRoles) {
        return Iterables.tryFind(processRoles, new Predicate<ProcRole>() {
            @Override
            public boolean apply(ProcRole input) {
                return input.getCode().equals(code);
            }
        }).orNull();
    }
}

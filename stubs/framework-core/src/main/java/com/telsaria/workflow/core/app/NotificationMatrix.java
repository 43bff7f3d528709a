/* Stand-in for the framework (workflow core tier), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.app;

import com.telsaria.cuba.core.EntityManager;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.cuba.core.app.EmailerAPI;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.core.global.Resources;
import com.telsaria.cuba.core.global.Scripting;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.workflow.core.entity.Assignment;
import com.telsaria.workflow.core.entity.Card;
import com.telsaria.workflow.core.entity.CardInfo;
import com.telsaria.workflow.core.entity.CardRole;
import com.telsaria.workflow.core.entity.Design;
import com.telsaria.workflow.core.entity.Proc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Notifies a card's roles from the notification matrix of the process (the workbook of {@link #getMatrix}):
 * sheet "Matrix" (else the first sheet), row 1 the role codes (a code holds for the columns after it up to
 * the next code), row 2 the channels ({@code Mail}, {@code Tray}, {@code Sms}), then one row per state
 * (state in column 1) with a {@link NotificationMatrixAPI.NotificationType} name where the role gets a
 * notification by that channel (an Sms cell queues the message's subject to the user's employee's mobile phone, see
 * {@link SmsManager}). Sheet "Actions": per row a notification type, {@code Subject} or
 * {@code Body}, and a Groovy script giving that text (variables card, user, assignment, cardRole, state).
 * The matrix is read as a map "state_roleCode_channel" to the type name.
 */
public class NotificationMatrix implements NotificationMatrixAPI {

    private static final Log log = LogFactory.getLog(NotificationMatrix.class);

    public static final int CARD_INFO_NOTIFICATION = 0;

    @Inject
    protected Persistence persistence;
    @Inject
    protected Metadata metadata;
    @Inject
    protected EmailerAPI emailer;
    @Inject
    protected Scripting scripting;
    @Inject
    protected Resources resources;
    @Inject
    protected Messages messages;
    @Inject
    protected SmsManager smsManager;

    @Override
    public void notifyCardRole(Card card, CardRole cardRole, String state, Assignment assignment) {
        Map<String, String> matrix = getMatrix(card.getProc());
        if (matrix.isEmpty()) {
            return;
        }
        notifyUser(card, cardRole, assignment, matrix, state, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);
    }

    @Override
    public void notifyUser(Card card, String state, User user) {
        Map<String, String> matrix = getMatrix(card.getProc());
        for (CardRole cardRole : card.getRoles() == null ? new ArrayList<CardRole>() : card.getRoles()) {
            if (cardRole.getUser() != null && cardRole.getUser().equals(user)) {
                notifyUser(card, cardRole, null, matrix, state, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), null);
            }
        }
    }

    @Override
    public void notifyByCard(Card card, String state, Collection<CardRole> assigned) {
        Map<String, String> matrix = getMatrix(card.getProc());
        if (matrix.isEmpty()) {
            return;
        }
        List<User> mailList = new ArrayList<>();
        assigned.forEach(cardRole -> mailList.add(cardRole.getUser()));
        List<User> trayList = new ArrayList<>(mailList);
        List<User> smsList = new ArrayList<>(mailList);
        for (CardRole cardRole : persistence.getEntityManager().createQuery(
                "select cr from wf$CardRole cr where cr.card.id = :card and cr.procRole.proc.id = :proc and cr.user is not null"
                        + " order by cr.sortOrder",
                CardRole.class).setParameter("card", card.getId()).setParameter("proc", card.getProc().getId()).getResultList()) {
            if (!assigned.contains(cardRole))
                notifyUser(card, cardRole, null, matrix, state, mailList, trayList, smsList, null);
        }
    }

    /**
     * Sends the role's user what the matrix gives for the state and the role's code; the lists hold the users
     * already notified by mail, tray and SMS, who get nothing more by that channel.
     */
    protected void notifyUser(Card card, CardRole cardRole, Assignment assignment, Map<String, String> matrix, String state,
                              List<User> mailList, List<User> trayList, List<User> smsList,
                              NotificationMatrixMessage.MessageGenerator messageGenerator) {
        User user = cardRole.getUser();
        if (user == null) {
            return;
        }
        String key = state + "_" + cardRole.getCode();
        Map<String, Object> variables = new HashMap<>();
        variables.put("card", card);
        variables.put("user", user);
        variables.put("assignment", assignment);
        variables.put("cardRole", cardRole);
        variables.put("state", state);

        String trayType = matrix.get(key + "_Tray");
        if (trayType != null && !trayList.contains(user)) {
            trayList.add(user);
            variables.put("type", trayType);
            createNotificationCardInfo(card, user, CARD_INFO_NOTIFICATION, generateMessage(matrix, trayType, variables, messageGenerator));
        }
        String mailType = matrix.get(key + "_Mail");
        if (mailType != null && !mailList.contains(user)) {
            List<User> recipients = new ArrayList<>();
            recipients.add(user);
            variables.put("type", mailType);
            notifyUserByEmail(cardRole, recipients, matrix, card.getProc() == null ? null : card.getProc().getProcessPath(),
                    key, variables, messageGenerator);
            mailList.addAll(recipients);
        }
        String smsType = matrix.get(key + "_Sms");
        if (smsType != null && !smsList.contains(user)) {
            smsList.add(user);
            String phone = getMobilePhone(user);
            if (StringUtils.isNotBlank(phone)) {
                variables.put("type", smsType);
                smsManager.addSmsToQueue(phone, generateMessage(matrix, smsType, variables, messageGenerator).getSubject());
            } else {
                log.debug("SMS notification for " + user.getLogin() + " (" + key + ") not sent: no mobile phone");
            }
        }
    }

    /** The mobile phone of the user's employee, null where he has none. */
    protected String getMobilePhone(User user) {
        try (Transaction tx = persistence.getTransaction()) {
            List<String> phones = persistence.getEntityManager().createQuery(
                    "select e.mobilePhone from df$Employee e where e.user.id = :userId and e.mobilePhone is not null", String.class)
                    .setParameter("userId", user.getId()).getResultList();
            tx.commit();
            return phones.isEmpty() ? null : phones.get(0);
        }
    }

    /** Mails the message for the matrix key to the users of the list that have an address. */
    protected void notifyUserByEmail(CardRole cardRole, List<User> mailList, Map<String, String> matrix, String processPath,
                                     String key, Map<String, Object> variables,
                                     NotificationMatrixMessage.MessageGenerator messageGenerator) {
        String type = matrix.get(key + "_Mail");
        NotificationMatrixMessage message = generateMessage(matrix, type, variables, messageGenerator);
        for (User user : mailList) {
            if (StringUtils.isNotBlank(user.getEmail())) {
                emailer.sendEmailAsync(new com.telsaria.cuba.core.global.EmailInfo(user.getEmail(), message.getSubject(), message.getBody()));
            }
        }
    }

    /** Stores the notification for the user's tray (a card info of the card). */
    protected CardInfo createNotificationCardInfo(Card card, User user, int cardInfoType, NotificationMatrixMessage message) {
        CardInfo cardInfo = metadata.create(CardInfo.class);
        cardInfo.setCard(card);
        cardInfo.setUser(user);
        cardInfo.setType(cardInfoType);
        cardInfo.setDescription(message.getSubject());
        try (Transaction tx = persistence.getTransaction()) {
            persistence.getEntityManager().persist(cardInfo);
            tx.commit();
        }
        return cardInfo;
    }

    protected NotificationMatrixMessage generateMessage(Map<String, String> matrix, String type, Map<String, Object> variables,
                                                       NotificationMatrixMessage.MessageGenerator messageGenerator) {
        if (messageGenerator != null) {
            return messageGenerator.generateMessage(variables);
        }
        Card card = (Card) variables.get("card");
        String subject = script(matrix.get("action_" + type + "_Subject"), variables);
        String body = script(matrix.get("action_" + type + "_Body"), variables);
        // the state as the card names it: its caption in the process's messages
        String state = (String) variables.get("state");
        Proc proc = card.getProc();
        String text = card.getDescription() + " - "
                + (state == null || proc == null || proc.getMessagesPack() == null ? state : messages.getMessage(proc.getMessagesPack(), state));
        return new NotificationMatrixMessage(subject != null ? subject : text, body != null ? body : text);
    }

    protected String script(String text, Map<String, Object> variables) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        Object result = scripting.evaluateGroovy(text, new HashMap<>(variables));
        return result == null ? null : result.toString();
    }

    /**
     * The process's matrix: its design's where one is uploaded, else {@code notification.xlsx} in the process's path
     * ({@code process/<jbpm key>}: the conf directory, else the resources); empty when there is none.
     */
    protected Map<String, String> getMatrix(Proc proc) {
        Map<String, String> matrix = new HashMap<>();
        if (proc == null) {
            return matrix;
        }
        byte[] bytes;
        String path;
        try (Transaction tx = persistence.getTransaction()) {
            EntityManager em = persistence.getEntityManager();
            Proc p = em.find(Proc.class, proc.getId());
            Design design = p == null ? null : p.getDesign();
            bytes = design == null || !Boolean.TRUE.equals(design.getNotificationMatrixUploaded()) ? null : design.getNotificationMatrix();
            path = p == null ? null : p.getProcessPath() != null ? p.getProcessPath() : "process/" + p.getJbpmProcessKey();
            tx.commit();
        }
        try (InputStream stream = bytes != null ? new ByteArrayInputStream(bytes)
                : path == null ? null : resources.getResourceAsStream(path + "/notification.xlsx")) {
            if (stream != null) {
                try (Workbook workbook = WorkbookFactory.create(stream)) {
                    readMatrix(workbook, matrix);
                }
            }
        } catch (Exception e) {
            log.error("Cannot read the notification matrix of process " + proc.getCode(), e);
        }
        return matrix;
    }

    protected void readMatrix(Workbook workbook, Map<String, String> matrix) {
        DataFormatter formatter = new DataFormatter();
        Sheet sheet = workbook.getSheet("Matrix") != null ? workbook.getSheet("Matrix") : workbook.getSheetAt(0);
        Row roles = sheet.getRow(0);
        Row channels = sheet.getRow(1);
        if (roles != null && channels != null) {
            String[] columnRoles = new String[channels.getLastCellNum() < 0 ? 0 : channels.getLastCellNum()];
            String role = null;
            for (int c = 1; c < columnRoles.length; c++) {
                String code = formatter.formatCellValue(roles.getCell(c)).trim();
                role = code.isEmpty() ? role : code;
                columnRoles[c] = role;
            }
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                String state = row == null ? "" : formatter.formatCellValue(row.getCell(0)).trim();
                if (state.isEmpty()) {
                    continue;
                }
                for (int c = 1; c < columnRoles.length; c++) {
                    String type = formatter.formatCellValue(row.getCell(c)).trim();
                    String channel = formatter.formatCellValue(channels.getCell(c)).trim();
                    if (!type.isEmpty() && columnRoles[c] != null && !channel.isEmpty()) {
                        matrix.put(state + "_" + columnRoles[c] + "_" + channel, type);
                    }
                }
            }
        }
        Sheet actions = workbook.getSheet("Actions");
        if (actions != null) {
            for (Row row : actions) {
                Cell type = row.getCell(0);
                Cell template = row.getCell(1);
                Cell text = row.getCell(2);
                if (type != null && template != null && text != null) {
                    matrix.put("action_" + formatter.formatCellValue(type).trim() + "_"
                            + StringUtils.capitalize(formatter.formatCellValue(template).trim().toLowerCase()),
                            formatter.formatCellValue(text));
                }
            }
        }
    }
}

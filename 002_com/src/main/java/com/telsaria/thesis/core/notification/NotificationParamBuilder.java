package com.telsaria.thesis.core.notification;

import com.telsaria.bali.datastruct.Pair;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.sys.ThreadSensitive;
import com.telsaria.workflow.core.entity.Card;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

/**
 * The notification parameter builder. The task-group and meeting starts store their values for the current
 * thread here (ThreadSensitiveManager clears them). The template parameters are not written: no line of the
 * repository says which entries of the caller's map they are built from.
 */
@Component(NotificationParamBuilderAPI.NAME)
public class NotificationParamBuilder implements NotificationParamBuilderAPI, ThreadSensitive.Distributor {

    protected final ThreadLocal<Map<String, Object>> threadLocals = ThreadLocal.withInitial(HashMap::new);

    @Override
    public void clearThreadLocals() {
        threadLocals.remove();
    }

    @Override
    public boolean containsThreadLocal(String key) {
        return threadLocals.get().containsKey(key);
    }

    @Override
    public void storeThreadLocal(String key, Object value) {
        threadLocals.get().put(key, value);
    }

    @Nullable
    @Override
    public Object getThreadLocal(String key) {
        return threadLocals.get().get(key);
    }

    @Override
    public String getSubject(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getMainMessage(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public Locale getLocale(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public User getUser(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public Card getCard(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getCardDetailedDescription(Map<String, Object> parameters, boolean isLink, boolean isThemeLink) {
        throw notWritten();
    }

    @Override
    public List<Pair<String, String>> getParticipants(Map<String, Object> params) {
        throw notWritten();
    }

    @Override
    public List<Pair<String, Pair<String, String>>> getAvailableProcessOutcomes(Map<String, Object> params) {
        throw notWritten();
    }

    @Override
    public List<Pair<String, String>> getMailList(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getOpenCardLinkMsg(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getCardLink(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Nullable
    @Override
    public Date getFinishBeforeDate(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getNeedUserComment(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getUserComment(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String getCommentUserName(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public void buildTaskGroupTasks(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public void buildMeetingSolutionParams(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public void buildMeetingQuestionParams(Map<String, Object> parameters) {
        throw notWritten();
    }

    @Override
    public String wrapWithCardLink(String text, Map<String, Object> parameters, boolean isThemeLink) {
        throw notWritten();
    }

    protected UnsupportedOperationException notWritten() {
        return new UnsupportedOperationException("Notification template parameters are not built here");
    }
}

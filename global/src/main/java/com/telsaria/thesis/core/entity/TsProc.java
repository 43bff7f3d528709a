/*
 * A workflow process entity that extends Proc with per-process settings: Boolean switches,
 * comma-separated state and session-type strings, hidden BPMN decisions, a localized name and a
 * child list of MailActivityInfo rows. Every setter follows one pattern: it reads the old value
 * through the getter, stores the new one, and calls propertyChanged only when
 * InstanceUtils.propertyValueEquals reports a difference. The list helpers parse the stored
 * strings on each call, and the update and add helpers write new values back through the setters,
 * so the same change event fires. The mail activity list is a composition, so its rows are
 * persisted with the process and removed when it is deleted.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.thesis.core.entity.multi_language.MultiLanguageString;
import com.telsaria.thesis.core.enums.EdeSessionType;
import com.telsaria.workflow.core.entity.Proc;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.OneToMany;

import org.apache.commons.lang.StringUtils;

/**
 * The discriminator value marks rows of the shared Proc table that load as this subclass. The name
 * pattern builds the display name from locName and messagesPack.
 */
@Entity(name = "ts$Proc")
@Extends(Proc.class)
@NamePattern("%s|locName,messagesPack")
@Listeners({"ts_MailActivityProcEntityListener", "ts_LocNameProcEntityListener"})
@DiscriminatorValue("10")
@EnableRestore
public class TsProc extends Proc {

    // Splits on a comma with any number of plain spaces around it, so "a , b,c" gives ["a", "b",
    // "c"]; tabs or other whitespace are kept in the tokens.
    public static final String COMMA_SPLIT_REGEXP = " *, *";

    static final long serialVersionUID = 6588866328585611978L;

    // New instances start with FALSE, but the setters accept null, so callers of the getters must
    // handle a null Boolean.
    @Column(name = "PARTICIPANTS_CHANGE_ENABLED")
    protected Boolean participantsChangeEnabled = Boolean.FALSE;

    /**
     * Флаг для отображения процесса в списке доступных процессов в мобильном клиенте (=true) или нет (=false)
     */
    @Column(name = "AVAILABLE_FOR_MOBILE_CLIENT")
    protected Boolean availableForMobileClient = Boolean.FALSE;

    /**
     * Флаг доступности использования email-сообщений
     */
    @Column(name = "AVAILABLE_MAIL_ACTIVITY")
    protected Boolean availableMailActivity = Boolean.FALSE;

    /**
     * Отключение возможности перезапуска процесса
     */
    @Column(name = "FORBID_PROCESS_RESTART")
    protected Boolean forbidProcessRestart = Boolean.FALSE;

    /**
     * Состояния, в которых запрещен перезапуск процесса (строки, разделенные запятыми)
     */
    @Column(name = "FORBID_RESTART_STATES", length = 1500)
    protected String forbidRestartStates;

    /**
     * Переопределение разрешает отправлять задание на электронную доставку
     */
    @Column(name = "AVAILABLE_EDE")
    protected Boolean availableEde = Boolean.FALSE;

    /**
     * Доступные типы сессий электронной доставки (идентификаторы, разделенные запятыми)
     */
    @Column(name = "AVAILABLE_EDE_SESSION_TYPES", length = 500)
    protected String availableEdeSessionTypes;

    /**
     * Скрытые развилки в bpmn процессах
     */
    @SystemLevel
    @Column(name = "HIDDEN_DECISIONS_BPMN", length = 1500)
    protected String hiddenDecisionsBpmn;

    /**
     * Переопределение условий отправки электронной почты
     */
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "proc", cascade = CascadeType.PERSIST)
    @OnDelete(DeletePolicy.CASCADE)
    @Composition
    protected List<MailActivityInfo> mailActivityInfos;

    /**
     * Локализованное наименование бизнес-процесса
     */
    @MetaProperty(datatype = "multiLanguageString")
    @Column(name = "LOC_NAME", length = 2000)
    protected MultiLanguageString locName;

    // The list is declared LAZY, so reading it from a detached instance depends on whether the
    // view loaded it.
    public List<MailActivityInfo> getMailActivityInfos() {
        return mailActivityInfos;
    }

    // The string passed to propertyChanged must match the field name; renaming the field without
    // updating the literal sends events under the old name.
    public void setMailActivityInfos(List<MailActivityInfo> mailActivityInfos) {
        List<MailActivityInfo> __prev = getMailActivityInfos();
        this.mailActivityInfos = mailActivityInfos;
        List<MailActivityInfo> __new = getMailActivityInfos();
        // Listeners are notified only on a real change, so setting the same value twice raises a
        // single event.
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("mailActivityInfos", __prev, __new);
    }

    public Boolean getAvailableMailActivity() {
        return availableMailActivity;
    }

    public void setAvailableMailActivity(Boolean availableMailActivity) {
        Boolean __prev = getAvailableMailActivity();
        this.availableMailActivity = availableMailActivity;
        Boolean __new = getAvailableMailActivity();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("availableMailActivity", __prev, __new);
    }

    public String getHiddenDecisionsBpmn() {
        return hiddenDecisionsBpmn;
    }

    public void setHiddenDecisionsBpmn(String hiddenDecisionsBpmn) {
        String __prev = getHiddenDecisionsBpmn();
        this.hiddenDecisionsBpmn = hiddenDecisionsBpmn;
        String __new = getHiddenDecisionsBpmn();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("hiddenDecisionsBpmn", __prev, __new);
    }

    public Boolean getParticipantsChangeEnabled() {
        return participantsChangeEnabled;
    }

    public void setParticipantsChangeEnabled(Boolean participantsChangeEnabled) {
        Boolean __prev = getParticipantsChangeEnabled();
        this.participantsChangeEnabled = participantsChangeEnabled;
        Boolean __new = getParticipantsChangeEnabled();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("participantsChangeEnabled", __prev, __new);
    }

    public Boolean getAvailableForMobileClient() {
        return availableForMobileClient;
    }

    public void setAvailableForMobileClient(Boolean availableForMobileClient) {
        Boolean __prev = getAvailableForMobileClient();
        this.availableForMobileClient = availableForMobileClient;
        Boolean __new = getAvailableForMobileClient();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("availableForMobileClient", __prev, __new);
    }

    public Boolean getForbidProcessRestart() {
        return forbidProcessRestart;
    }

    public void setForbidProcessRestart(Boolean forbidProcessRestart) {
        Boolean __prev = getForbidProcessRestart();
        this.forbidProcessRestart = forbidProcessRestart;
        Boolean __new = getForbidProcessRestart();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("forbidProcessRestart", __prev, __new);
    }

    public String getForbidRestartStates() {
        return forbidRestartStates;
    }

    public void setForbidRestartStates(String forbidRestartStates) {
        String __prev = getForbidRestartStates();
        this.forbidRestartStates = forbidRestartStates;
        String __new = getForbidRestartStates();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("forbidRestartStates", __prev, __new);
    }

    public Boolean getAvailableEde() {
        return availableEde;
    }

    public void setAvailableEde(Boolean availableEde) {
        Boolean __prev = getAvailableEde();
        this.availableEde = availableEde;
        Boolean __new = getAvailableEde();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("availableEde", __prev, __new);
    }

    public String getAvailableEdeSessionTypes() {
        return availableEdeSessionTypes;
    }

    public void setAvailableEdeSessionTypes(String availableEdeSessionTypes) {
        String __prev = getAvailableEdeSessionTypes();
        this.availableEdeSessionTypes = availableEdeSessionTypes;
        String __new = getAvailableEdeSessionTypes();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("availableEdeSessionTypes", __prev, __new);
    }

    // Reads the states string inherited from Proc. Blank input returns an immutable empty list.
    // Otherwise leading and trailing spaces and commas are stripped, then the rest is split: " a,
    // b ,c," becomes "a, b ,c" and then ["a", "b", "c"]. The result comes from Arrays.asList, so
    // it is fixed-size and add or remove throws. Doubled commas leave empty tokens: "a,,b" gives
    // ["a", "", "b"].
    public List<String> getStatesList() {
        if (StringUtils.isBlank(getStates()))
            return Collections.emptyList();
        return Arrays.asList(StringUtils.strip(getStates(), " ,").split(COMMA_SPLIT_REGEXP));
    }

    // Parses forbidRestartStates with the same strip-and-split rules as getStatesList and returns
    // the same fixed-size list kind, so "s1, s2," yields ["s1", "s2"].
    public List<String> getForbidRestartStatesList() {
        if (StringUtils.isBlank(getForbidRestartStates()))
            return Collections.emptyList();
        return Arrays.asList(StringUtils.strip(getForbidRestartStates(), " ,").split(COMMA_SPLIT_REGEXP));
    }

    // Each token must be a decimal integer, because Integer.valueOf throws NumberFormatException
    // for anything else, including the empty token produced by "1,,2". For example, "1, 3" maps to
    // [fromId(1), fromId(3)].
    public List<EdeSessionType> getAvailableEdeSessionTypesList() {
        if (StringUtils.isBlank(getAvailableEdeSessionTypes()))
            return Collections.emptyList();
        return Arrays.stream(StringUtils.strip(getAvailableEdeSessionTypes(), " ,").split(COMMA_SPLIT_REGEXP))
                .map(s -> EdeSessionType.fromId(Integer.valueOf(s)))
                .collect(Collectors.toList());
    }

    // Writes the ids back in the form the parser reads, joined with ", ": a list holding types
    // with ids 1 and 3 is stored as "1, 3". An empty list is stored as "", which the parser treats
    // as blank. A null list throws at stream().
    public void updateAvailableEdeSessionTypesList(List<EdeSessionType> edeSessionTypeList) {
        setAvailableEdeSessionTypes(StringUtils.join(
                edeSessionTypeList.stream().map(t -> t.getId()).collect(Collectors.toList())
                , ", "));
    }

    // Duplicates are detected by exact match against the parsed tokens, so an existing state
    // leaves the field and its change events untouched.
    public void addForbidRestartState(String forbidRestartState) {
        List<String> forbidRestartStatesList = getForbidRestartStatesList();
        if (forbidRestartStatesList.contains(forbidRestartState)) {
            return;
        }
        // Rebuilding from the parsed list rewrites the stored spacing: "a,b" plus "c" is stored as
        // "a, b, c". An empty list stores just the new state.
        setForbidRestartStates(
                (forbidRestartStatesList.isEmpty() ? forbidRestartState :
                        StringUtils.join(forbidRestartStatesList, ", ") + ", " + forbidRestartState));
    }

    // Returns false when no hidden decisions are set. Once the field is set, state must be
    // non-null, or the equals call throws. Entries are split on bare commas and trimmed before the
    // comparison.
    public Boolean isBpmnHiddenDecision(String state){
        if(hiddenDecisionsBpmn!=null) {
            // Unlike the list helpers, this splits on a bare comma, so "x, y" yields "x" and " y",
            // and the trim makes "y" match.
            String[] hiddenDecisionsStates =hiddenDecisionsBpmn.split(",");
            for (String hiddenDecisionsState : hiddenDecisionsStates)
                if (StringUtils.isNotEmpty(hiddenDecisionsState) && state.equals(hiddenDecisionsState.trim()))
                    return true;
        }
        return false;
    }

    public MultiLanguageString getLocName() {
        return locName;
    }

    // locName is also part of the name pattern, so this change event accompanies a change in the
    // entity's display name.
    public void setLocName(MultiLanguageString locName) {
        MultiLanguageString __prev = getLocName();
        this.locName = locName;
        MultiLanguageString __new = getLocName();
        if (!com.telsaria.chile.core.model.utils.InstanceUtils.propertyValueEquals(__prev, __new))
            propertyChanged("locName", __prev, __new);
    }

}

/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$Proc")
@Table(name = "WF_PROC")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
public class Proc extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "CODE", length = 255)
    protected String code;

    @Column(name = "JBPM_PROCESS_KEY", length = 255)
    protected String jbpmProcessKey;

    @Column(name = "MESSAGES_PACK", length = 200)
    protected String messagesPack;

    @Column(name = "CARD_TYPES", length = 500)
    protected String cardTypes;

    @Column(name = "COMBINED_STAGES_ENABLED")
    protected Boolean combinedStagesEnabled;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DESIGN_ID")
    protected Design design;

    @OneToMany(mappedBy = "proc")
    @Composition
    protected List<ProcRole> roles;

    @Lob
    @Column(name = "STATES")
    protected String states;

    @OneToMany(mappedBy = "proc")
    @Composition
    protected List<ProcState> procStates;

    public String getName() {
        return _persistence_get_name();
    }

    public void setName(String name) {
        String __prev = this.name;
        _persistence_set_name(name);
        if (!InstanceUtils.propertyValueEquals(__prev, name)) {
            propertyChanged("name", __prev, name);
        }
    }

    public String getCode() {
        return _persistence_get_code();
    }

    public void setCode(String code) {
        String __prev = this.code;
        _persistence_set_code(code);
        if (!InstanceUtils.propertyValueEquals(__prev, code)) {
            propertyChanged("code", __prev, code);
        }
    }

    public String getJbpmProcessKey() {
        return _persistence_get_jbpmProcessKey();
    }

    public void setJbpmProcessKey(String jbpmProcessKey) {
        String __prev = this.jbpmProcessKey;
        _persistence_set_jbpmProcessKey(jbpmProcessKey);
        if (!InstanceUtils.propertyValueEquals(__prev, jbpmProcessKey)) {
            propertyChanged("jbpmProcessKey", __prev, jbpmProcessKey);
        }
    }

    public String getMessagesPack() {
        return _persistence_get_messagesPack();
    }

    public void setMessagesPack(String messagesPack) {
        String __prev = this.messagesPack;
        _persistence_set_messagesPack(messagesPack);
        if (!InstanceUtils.propertyValueEquals(__prev, messagesPack)) {
            propertyChanged("messagesPack", __prev, messagesPack);
        }
    }

    public String getCardTypes() {
        return _persistence_get_cardTypes();
    }

    public void setCardTypes(String cardTypes) {
        String __prev = this.cardTypes;
        _persistence_set_cardTypes(cardTypes);
        if (!InstanceUtils.propertyValueEquals(__prev, cardTypes)) {
            propertyChanged("cardTypes", __prev, cardTypes);
        }
    }

    public Boolean getCombinedStagesEnabled() {
        return _persistence_get_combinedStagesEnabled();
    }

    public void setCombinedStagesEnabled(Boolean combinedStagesEnabled) {
        Boolean __prev = this.combinedStagesEnabled;
        _persistence_set_combinedStagesEnabled(combinedStagesEnabled);
        if (!InstanceUtils.propertyValueEquals(__prev, combinedStagesEnabled)) {
            propertyChanged("combinedStagesEnabled", __prev, combinedStagesEnabled);
        }
    }

    public Design getDesign() {
        return _persistence_get_design();
    }

    public void setDesign(Design design) {
        Design __prev = this.design;
        _persistence_set_design(design);
        if (!InstanceUtils.propertyValueEquals(__prev, design)) {
            propertyChanged("design", __prev, design);
        }
    }

    public List<ProcRole> getRoles() {
        return _persistence_get_roles();
    }

    public void setRoles(List<ProcRole> roles) {
        List<ProcRole> __prev = this.roles;
        _persistence_set_roles(roles);
        if (!InstanceUtils.propertyValueEquals(__prev, roles)) {
            propertyChanged("roles", __prev, roles);
        }
    }

    public String getStates() {
        return _persistence_get_states();
    }

    public void setStates(String states) {
        String __prev = this.states;
        _persistence_set_states(states);
        if (!InstanceUtils.propertyValueEquals(__prev, states)) {
            propertyChanged("states", __prev, states);
        }
    }

    public List<ProcState> getProcStates() {
        return _persistence_get_procStates();
    }

    public void setProcStates(List<ProcState> procStates) {
        List<ProcState> __prev = this.procStates;
        _persistence_set_procStates(procStates);
        if (!InstanceUtils.propertyValueEquals(__prev, procStates)) {
            propertyChanged("procStates", __prev, procStates);
        }
    }

    protected String _persistence_get_name() {
        _persistence_checkFetched("name");
        return this.name;
    }

    protected void _persistence_set_name(String name) {
        _persistence_checkFetchedForSet("name");
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    protected String _persistence_get_code() {
        _persistence_checkFetched("code");
        return this.code;
    }

    protected void _persistence_set_code(String code) {
        _persistence_checkFetchedForSet("code");
        _persistence_propertyChange("code", this.code, code);
        this.code = code;
    }

    protected String _persistence_get_jbpmProcessKey() {
        _persistence_checkFetched("jbpmProcessKey");
        return this.jbpmProcessKey;
    }

    protected void _persistence_set_jbpmProcessKey(String jbpmProcessKey) {
        _persistence_checkFetchedForSet("jbpmProcessKey");
        _persistence_propertyChange("jbpmProcessKey", this.jbpmProcessKey, jbpmProcessKey);
        this.jbpmProcessKey = jbpmProcessKey;
    }

    protected String _persistence_get_messagesPack() {
        _persistence_checkFetched("messagesPack");
        return this.messagesPack;
    }

    protected void _persistence_set_messagesPack(String messagesPack) {
        _persistence_checkFetchedForSet("messagesPack");
        _persistence_propertyChange("messagesPack", this.messagesPack, messagesPack);
        this.messagesPack = messagesPack;
    }

    protected String _persistence_get_cardTypes() {
        _persistence_checkFetched("cardTypes");
        return this.cardTypes;
    }

    protected void _persistence_set_cardTypes(String cardTypes) {
        _persistence_checkFetchedForSet("cardTypes");
        _persistence_propertyChange("cardTypes", this.cardTypes, cardTypes);
        this.cardTypes = cardTypes;
    }

    protected Boolean _persistence_get_combinedStagesEnabled() {
        _persistence_checkFetched("combinedStagesEnabled");
        return this.combinedStagesEnabled;
    }

    protected void _persistence_set_combinedStagesEnabled(Boolean combinedStagesEnabled) {
        _persistence_checkFetchedForSet("combinedStagesEnabled");
        _persistence_propertyChange("combinedStagesEnabled", this.combinedStagesEnabled, combinedStagesEnabled);
        this.combinedStagesEnabled = combinedStagesEnabled;
    }

    protected Design _persistence_get_design() {
        _persistence_checkFetched("design");
        return this.design;
    }

    protected void _persistence_set_design(Design design) {
        _persistence_checkFetchedForSet("design");
        _persistence_propertyChange("design", this.design, design);
        this.design = design;
    }

    protected List<ProcRole> _persistence_get_roles() {
        _persistence_checkFetched("roles");
        return this.roles;
    }

    protected void _persistence_set_roles(List<ProcRole> roles) {
        _persistence_checkFetchedForSet("roles");
        _persistence_propertyChange("roles", this.roles, roles);
        this.roles = roles;
    }

    protected String _persistence_get_states() {
        _persistence_checkFetched("states");
        return this.states;
    }

    protected void _persistence_set_states(String states) {
        _persistence_checkFetchedForSet("states");
        _persistence_propertyChange("states", this.states, states);
        this.states = states;
    }

    protected List<ProcState> _persistence_get_procStates() {
        _persistence_checkFetched("procStates");
        return this.procStates;
    }

    protected void _persistence_set_procStates(List<ProcState> procStates) {
        _persistence_checkFetchedForSet("procStates");
        _persistence_propertyChange("procStates", this.procStates, procStates);
        this.procStates = procStates;
    }


    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "code": return code;
            case "jbpmProcessKey": return jbpmProcessKey;
            case "messagesPack": return messagesPack;
            case "cardTypes": return cardTypes;
            case "combinedStagesEnabled": return combinedStagesEnabled;
            case "design": return design;
            case "roles": return roles;
            case "states": return states;
            case "procStates": return procStates;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "code": code = (String) value; return;
            case "jbpmProcessKey": jbpmProcessKey = (String) value; return;
            case "messagesPack": messagesPack = (String) value; return;
            case "cardTypes": cardTypes = (String) value; return;
            case "combinedStagesEnabled": combinedStagesEnabled = (Boolean) value; return;
            case "design": design = (Design) value; return;
            case "roles": roles = (List<ProcRole>) value; return;
            case "states": states = (String) value; return;
            case "procStates": procStates = (List<ProcState>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** Path of the process's resources (JPDL, forms, messages, scripts), e.g. "process/endorsement". */
    @Column(name = "PROCESS_PATH")
    protected String processPath;

    /** Whether the process's assignments have a duration (due dates). */
    @Column(name = "DURATION_ENABLED")
    protected Boolean durationEnabled;

    public String getProcessPath() {
        _persistence_checkFetched("processPath");
        return processPath;
    }

    public void setProcessPath(String processPath) {
        String __prev = this.processPath;
        _persistence_checkFetchedForSet("processPath");
        _persistence_propertyChange("processPath", __prev, processPath);
        this.processPath = processPath;
    }

    public Boolean getDurationEnabled() {
        _persistence_checkFetched("durationEnabled");
        return durationEnabled;
    }

    public void setDurationEnabled(Boolean durationEnabled) {
        Boolean __prev = this.durationEnabled;
        _persistence_checkFetchedForSet("durationEnabled");
        _persistence_propertyChange("durationEnabled", __prev, durationEnabled);
        this.durationEnabled = durationEnabled;
    }

    /** The role a user must hold to be offered the process; null offers it to everyone. */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AVAILABLE_ROLE_ID")
    protected com.telsaria.cuba.security.entity.Role availableRole;

    public com.telsaria.cuba.security.entity.Role getAvailableRole() {
        _persistence_checkFetched("availableRole");
        return availableRole;
    }

    public void setAvailableRole(com.telsaria.cuba.security.entity.Role availableRole) {
        com.telsaria.cuba.security.entity.Role __prev = this.availableRole;
        _persistence_checkFetchedForSet("availableRole");
        _persistence_propertyChange("availableRole", __prev, availableRole);
        this.availableRole = availableRole;
    }
}

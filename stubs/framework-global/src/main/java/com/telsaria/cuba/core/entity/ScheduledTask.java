/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

/** A job the scheduler runs: a bean method, by period or cron. */
@Entity(name = "sys$ScheduledTask")
@Table(name = "SYS_SCHEDULED_TASK")
public class ScheduledTask extends BaseUuidEntity implements SoftDelete, com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "CREATE_TS")
    protected Date createTs;

    @Column(name = "CREATED_BY")
    protected String createdBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "UPDATE_TS")
    protected Date updateTs;

    @Column(name = "UPDATED_BY")
    protected String updatedBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "DELETE_TS")
    protected Date deleteTs;

    @Column(name = "DELETED_BY")
    protected String deletedBy;

    @Enumerated(EnumType.STRING)
    @Column(name = "DEFINED_BY")
    protected ScheduledTaskDefinedBy definedBy;

    @Column(name = "BEAN_NAME")
    protected String beanName;

    @Column(name = "METHOD_NAME")
    protected String methodName;

    @Lob
    @Column(name = "METHOD_PARAMS")
    protected String methodParamsXml;

    @Column(name = "USER_NAME")
    protected String userName;

    @Column(name = "IS_SINGLETON")
    protected Boolean singleton;

    @Column(name = "IS_ACTIVE")
    protected Boolean active;

    @Column(name = "PERIOD")
    protected Integer period;

    @Column(name = "TIMEOUT")
    protected Integer timeout;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "START_DATE")
    protected Date startDate;

    @Column(name = "CRON")
    protected String cron;

    @Enumerated(EnumType.STRING)
    @Column(name = "SCHEDULING_TYPE")
    protected SchedulingType schedulingType;

    @Column(name = "TIME_FRAME")
    protected Integer timeFrame;

    @Column(name = "LOG_START")
    protected Boolean logStart;

    @Column(name = "LOG_FINISH")
    protected Boolean logFinish;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "LAST_START_TIME")
    protected Date lastStartTime;

    @Column(name = "LAST_START_SERVER")
    protected String lastStartServer;

    @Column(name = "DESCRIPTION")
    protected String description;

    public Date getCreateTs() {
        return _persistence_get_createTs();
    }

    public void setCreateTs(Date createTs) {
        Date __prev = this.createTs;
        _persistence_set_createTs(createTs);
        if (!InstanceUtils.propertyValueEquals(__prev, createTs)) {
            propertyChanged("createTs", __prev, createTs);
        }
    }

    public String getCreatedBy() {
        return _persistence_get_createdBy();
    }

    public void setCreatedBy(String createdBy) {
        String __prev = this.createdBy;
        _persistence_set_createdBy(createdBy);
        if (!InstanceUtils.propertyValueEquals(__prev, createdBy)) {
            propertyChanged("createdBy", __prev, createdBy);
        }
    }

    public Date getUpdateTs() {
        return _persistence_get_updateTs();
    }

    public void setUpdateTs(Date updateTs) {
        Date __prev = this.updateTs;
        _persistence_set_updateTs(updateTs);
        if (!InstanceUtils.propertyValueEquals(__prev, updateTs)) {
            propertyChanged("updateTs", __prev, updateTs);
        }
    }

    public String getUpdatedBy() {
        return _persistence_get_updatedBy();
    }

    public void setUpdatedBy(String updatedBy) {
        String __prev = this.updatedBy;
        _persistence_set_updatedBy(updatedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, updatedBy)) {
            propertyChanged("updatedBy", __prev, updatedBy);
        }
    }

    public Date getDeleteTs() {
        return _persistence_get_deleteTs();
    }

    public void setDeleteTs(Date deleteTs) {
        Date __prev = this.deleteTs;
        _persistence_set_deleteTs(deleteTs);
        if (!InstanceUtils.propertyValueEquals(__prev, deleteTs)) {
            propertyChanged("deleteTs", __prev, deleteTs);
        }
    }

    public String getDeletedBy() {
        return _persistence_get_deletedBy();
    }

    public void setDeletedBy(String deletedBy) {
        String __prev = this.deletedBy;
        _persistence_set_deletedBy(deletedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, deletedBy)) {
            propertyChanged("deletedBy", __prev, deletedBy);
        }
    }

    public ScheduledTaskDefinedBy getDefinedBy() {
        return _persistence_get_definedBy();
    }

    public void setDefinedBy(ScheduledTaskDefinedBy definedBy) {
        ScheduledTaskDefinedBy __prev = this.definedBy;
        _persistence_set_definedBy(definedBy);
        if (!InstanceUtils.propertyValueEquals(__prev, definedBy)) {
            propertyChanged("definedBy", __prev, definedBy);
        }
    }

    public String getBeanName() {
        return _persistence_get_beanName();
    }

    public void setBeanName(String beanName) {
        String __prev = this.beanName;
        _persistence_set_beanName(beanName);
        if (!InstanceUtils.propertyValueEquals(__prev, beanName)) {
            propertyChanged("beanName", __prev, beanName);
        }
    }

    public String getMethodName() {
        return _persistence_get_methodName();
    }

    public void setMethodName(String methodName) {
        String __prev = this.methodName;
        _persistence_set_methodName(methodName);
        if (!InstanceUtils.propertyValueEquals(__prev, methodName)) {
            propertyChanged("methodName", __prev, methodName);
        }
    }

    public String getMethodParamsXml() {
        return _persistence_get_methodParamsXml();
    }

    public void setMethodParamsXml(String methodParamsXml) {
        String __prev = this.methodParamsXml;
        _persistence_set_methodParamsXml(methodParamsXml);
        if (!InstanceUtils.propertyValueEquals(__prev, methodParamsXml)) {
            propertyChanged("methodParamsXml", __prev, methodParamsXml);
        }
    }

    public String getUserName() {
        return _persistence_get_userName();
    }

    public void setUserName(String userName) {
        String __prev = this.userName;
        _persistence_set_userName(userName);
        if (!InstanceUtils.propertyValueEquals(__prev, userName)) {
            propertyChanged("userName", __prev, userName);
        }
    }

    public Boolean getSingleton() {
        return _persistence_get_singleton();
    }

    public void setSingleton(Boolean singleton) {
        Boolean __prev = this.singleton;
        _persistence_set_singleton(singleton);
        if (!InstanceUtils.propertyValueEquals(__prev, singleton)) {
            propertyChanged("singleton", __prev, singleton);
        }
    }

    public Boolean getActive() {
        return _persistence_get_active();
    }

    public void setActive(Boolean active) {
        Boolean __prev = this.active;
        _persistence_set_active(active);
        if (!InstanceUtils.propertyValueEquals(__prev, active)) {
            propertyChanged("active", __prev, active);
        }
    }

    public Integer getPeriod() {
        return _persistence_get_period();
    }

    public void setPeriod(Integer period) {
        Integer __prev = this.period;
        _persistence_set_period(period);
        if (!InstanceUtils.propertyValueEquals(__prev, period)) {
            propertyChanged("period", __prev, period);
        }
    }

    public Integer getTimeout() {
        return _persistence_get_timeout();
    }

    public void setTimeout(Integer timeout) {
        Integer __prev = this.timeout;
        _persistence_set_timeout(timeout);
        if (!InstanceUtils.propertyValueEquals(__prev, timeout)) {
            propertyChanged("timeout", __prev, timeout);
        }
    }

    public Date getStartDate() {
        return _persistence_get_startDate();
    }

    public void setStartDate(Date startDate) {
        Date __prev = this.startDate;
        _persistence_set_startDate(startDate);
        if (!InstanceUtils.propertyValueEquals(__prev, startDate)) {
            propertyChanged("startDate", __prev, startDate);
        }
    }

    public String getCron() {
        return _persistence_get_cron();
    }

    public void setCron(String cron) {
        String __prev = this.cron;
        _persistence_set_cron(cron);
        if (!InstanceUtils.propertyValueEquals(__prev, cron)) {
            propertyChanged("cron", __prev, cron);
        }
    }

    public SchedulingType getSchedulingType() {
        return _persistence_get_schedulingType();
    }

    public void setSchedulingType(SchedulingType schedulingType) {
        SchedulingType __prev = this.schedulingType;
        _persistence_set_schedulingType(schedulingType);
        if (!InstanceUtils.propertyValueEquals(__prev, schedulingType)) {
            propertyChanged("schedulingType", __prev, schedulingType);
        }
    }

    public Integer getTimeFrame() {
        return _persistence_get_timeFrame();
    }

    public void setTimeFrame(Integer timeFrame) {
        Integer __prev = this.timeFrame;
        _persistence_set_timeFrame(timeFrame);
        if (!InstanceUtils.propertyValueEquals(__prev, timeFrame)) {
            propertyChanged("timeFrame", __prev, timeFrame);
        }
    }

    public Boolean getLogStart() {
        return _persistence_get_logStart();
    }

    public void setLogStart(Boolean logStart) {
        Boolean __prev = this.logStart;
        _persistence_set_logStart(logStart);
        if (!InstanceUtils.propertyValueEquals(__prev, logStart)) {
            propertyChanged("logStart", __prev, logStart);
        }
    }

    public Boolean getLogFinish() {
        return _persistence_get_logFinish();
    }

    public void setLogFinish(Boolean logFinish) {
        Boolean __prev = this.logFinish;
        _persistence_set_logFinish(logFinish);
        if (!InstanceUtils.propertyValueEquals(__prev, logFinish)) {
            propertyChanged("logFinish", __prev, logFinish);
        }
    }

    public Date getLastStartTime() {
        return _persistence_get_lastStartTime();
    }

    public void setLastStartTime(Date lastStartTime) {
        Date __prev = this.lastStartTime;
        _persistence_set_lastStartTime(lastStartTime);
        if (!InstanceUtils.propertyValueEquals(__prev, lastStartTime)) {
            propertyChanged("lastStartTime", __prev, lastStartTime);
        }
    }

    public String getLastStartServer() {
        return _persistence_get_lastStartServer();
    }

    public void setLastStartServer(String lastStartServer) {
        String __prev = this.lastStartServer;
        _persistence_set_lastStartServer(lastStartServer);
        if (!InstanceUtils.propertyValueEquals(__prev, lastStartServer)) {
            propertyChanged("lastStartServer", __prev, lastStartServer);
        }
    }

    public String getDescription() {
        return _persistence_get_description();
    }

    public void setDescription(String description) {
        String __prev = this.description;
        _persistence_set_description(description);
        if (!InstanceUtils.propertyValueEquals(__prev, description)) {
            propertyChanged("description", __prev, description);
        }
    }

    @Override
    public Boolean isDeleted() {
        return deleteTs != null;
    }

    /** The parameters of the bean method, kept as XML (one {@code param} element each: type, name, value). */
    public List<com.telsaria.cuba.core.app.scheduled.MethodParameterInfo> getMethodParameters() {
        List<com.telsaria.cuba.core.app.scheduled.MethodParameterInfo> result = new ArrayList<>();
        String xml = getMethodParamsXml();
        if (xml == null || xml.isEmpty())
            return result;
        try {
            org.dom4j.Document doc = org.dom4j.DocumentHelper.parseText(xml);
            for (org.dom4j.Element el : doc.getRootElement().elements("param"))
                result.add(new com.telsaria.cuba.core.app.scheduled.MethodParameterInfo(el.attributeValue("type"), el.attributeValue("name"), el.getText()));
        } catch (org.dom4j.DocumentException e) {
            throw new RuntimeException("Unable to read the method parameters of " + this, e);
        }
        return result;
    }

    public void updateMethodParameters(List<com.telsaria.cuba.core.app.scheduled.MethodParameterInfo> params) {
        org.dom4j.Document doc = org.dom4j.DocumentHelper.createDocument();
        org.dom4j.Element root = doc.addElement("params");
        for (com.telsaria.cuba.core.app.scheduled.MethodParameterInfo param : params) {
            org.dom4j.Element el = root.addElement("param");
            el.addAttribute("type", param.getType());
            el.addAttribute("name", param.getName());
            el.setText(param.getValue() == null ? "" : param.getValue().toString());
        }
        setMethodParamsXml(doc.asXML());
    }

    protected Date _persistence_get_createTs() {
        _persistence_checkFetched("createTs");
        return this.createTs;
    }

    protected void _persistence_set_createTs(Date createTs) {
        _persistence_checkFetchedForSet("createTs");
        _persistence_propertyChange("createTs", this.createTs, createTs);
        this.createTs = createTs;
    }

    protected String _persistence_get_createdBy() {
        _persistence_checkFetched("createdBy");
        return this.createdBy;
    }

    protected void _persistence_set_createdBy(String createdBy) {
        _persistence_checkFetchedForSet("createdBy");
        _persistence_propertyChange("createdBy", this.createdBy, createdBy);
        this.createdBy = createdBy;
    }

    protected Date _persistence_get_updateTs() {
        _persistence_checkFetched("updateTs");
        return this.updateTs;
    }

    protected void _persistence_set_updateTs(Date updateTs) {
        _persistence_checkFetchedForSet("updateTs");
        _persistence_propertyChange("updateTs", this.updateTs, updateTs);
        this.updateTs = updateTs;
    }

    protected String _persistence_get_updatedBy() {
        _persistence_checkFetched("updatedBy");
        return this.updatedBy;
    }

    protected void _persistence_set_updatedBy(String updatedBy) {
        _persistence_checkFetchedForSet("updatedBy");
        _persistence_propertyChange("updatedBy", this.updatedBy, updatedBy);
        this.updatedBy = updatedBy;
    }

    protected Date _persistence_get_deleteTs() {
        _persistence_checkFetched("deleteTs");
        return this.deleteTs;
    }

    protected void _persistence_set_deleteTs(Date deleteTs) {
        _persistence_checkFetchedForSet("deleteTs");
        _persistence_propertyChange("deleteTs", this.deleteTs, deleteTs);
        this.deleteTs = deleteTs;
    }

    protected String _persistence_get_deletedBy() {
        _persistence_checkFetched("deletedBy");
        return this.deletedBy;
    }

    protected void _persistence_set_deletedBy(String deletedBy) {
        _persistence_checkFetchedForSet("deletedBy");
        _persistence_propertyChange("deletedBy", this.deletedBy, deletedBy);
        this.deletedBy = deletedBy;
    }

    protected ScheduledTaskDefinedBy _persistence_get_definedBy() {
        _persistence_checkFetched("definedBy");
        return this.definedBy;
    }

    protected void _persistence_set_definedBy(ScheduledTaskDefinedBy definedBy) {
        _persistence_checkFetchedForSet("definedBy");
        _persistence_propertyChange("definedBy", this.definedBy, definedBy);
        this.definedBy = definedBy;
    }

    protected String _persistence_get_beanName() {
        _persistence_checkFetched("beanName");
        return this.beanName;
    }

    protected void _persistence_set_beanName(String beanName) {
        _persistence_checkFetchedForSet("beanName");
        _persistence_propertyChange("beanName", this.beanName, beanName);
        this.beanName = beanName;
    }

    protected String _persistence_get_methodName() {
        _persistence_checkFetched("methodName");
        return this.methodName;
    }

    protected void _persistence_set_methodName(String methodName) {
        _persistence_checkFetchedForSet("methodName");
        _persistence_propertyChange("methodName", this.methodName, methodName);
        this.methodName = methodName;
    }

    protected String _persistence_get_methodParamsXml() {
        _persistence_checkFetched("methodParamsXml");
        return this.methodParamsXml;
    }

    protected void _persistence_set_methodParamsXml(String methodParamsXml) {
        _persistence_checkFetchedForSet("methodParamsXml");
        _persistence_propertyChange("methodParamsXml", this.methodParamsXml, methodParamsXml);
        this.methodParamsXml = methodParamsXml;
    }

    protected String _persistence_get_userName() {
        _persistence_checkFetched("userName");
        return this.userName;
    }

    protected void _persistence_set_userName(String userName) {
        _persistence_checkFetchedForSet("userName");
        _persistence_propertyChange("userName", this.userName, userName);
        this.userName = userName;
    }

    protected Boolean _persistence_get_singleton() {
        _persistence_checkFetched("singleton");
        return this.singleton;
    }

    protected void _persistence_set_singleton(Boolean singleton) {
        _persistence_checkFetchedForSet("singleton");
        _persistence_propertyChange("singleton", this.singleton, singleton);
        this.singleton = singleton;
    }

    protected Boolean _persistence_get_active() {
        _persistence_checkFetched("active");
        return this.active;
    }

    protected void _persistence_set_active(Boolean active) {
        _persistence_checkFetchedForSet("active");
        _persistence_propertyChange("active", this.active, active);
        this.active = active;
    }

    protected Integer _persistence_get_period() {
        _persistence_checkFetched("period");
        return this.period;
    }

    protected void _persistence_set_period(Integer period) {
        _persistence_checkFetchedForSet("period");
        _persistence_propertyChange("period", this.period, period);
        this.period = period;
    }

    protected Integer _persistence_get_timeout() {
        _persistence_checkFetched("timeout");
        return this.timeout;
    }

    protected void _persistence_set_timeout(Integer timeout) {
        _persistence_checkFetchedForSet("timeout");
        _persistence_propertyChange("timeout", this.timeout, timeout);
        this.timeout = timeout;
    }

    protected Date _persistence_get_startDate() {
        _persistence_checkFetched("startDate");
        return this.startDate;
    }

    protected void _persistence_set_startDate(Date startDate) {
        _persistence_checkFetchedForSet("startDate");
        _persistence_propertyChange("startDate", this.startDate, startDate);
        this.startDate = startDate;
    }

    protected String _persistence_get_cron() {
        _persistence_checkFetched("cron");
        return this.cron;
    }

    protected void _persistence_set_cron(String cron) {
        _persistence_checkFetchedForSet("cron");
        _persistence_propertyChange("cron", this.cron, cron);
        this.cron = cron;
    }

    protected SchedulingType _persistence_get_schedulingType() {
        _persistence_checkFetched("schedulingType");
        return this.schedulingType;
    }

    protected void _persistence_set_schedulingType(SchedulingType schedulingType) {
        _persistence_checkFetchedForSet("schedulingType");
        _persistence_propertyChange("schedulingType", this.schedulingType, schedulingType);
        this.schedulingType = schedulingType;
    }

    protected Integer _persistence_get_timeFrame() {
        _persistence_checkFetched("timeFrame");
        return this.timeFrame;
    }

    protected void _persistence_set_timeFrame(Integer timeFrame) {
        _persistence_checkFetchedForSet("timeFrame");
        _persistence_propertyChange("timeFrame", this.timeFrame, timeFrame);
        this.timeFrame = timeFrame;
    }

    protected Boolean _persistence_get_logStart() {
        _persistence_checkFetched("logStart");
        return this.logStart;
    }

    protected void _persistence_set_logStart(Boolean logStart) {
        _persistence_checkFetchedForSet("logStart");
        _persistence_propertyChange("logStart", this.logStart, logStart);
        this.logStart = logStart;
    }

    protected Boolean _persistence_get_logFinish() {
        _persistence_checkFetched("logFinish");
        return this.logFinish;
    }

    protected void _persistence_set_logFinish(Boolean logFinish) {
        _persistence_checkFetchedForSet("logFinish");
        _persistence_propertyChange("logFinish", this.logFinish, logFinish);
        this.logFinish = logFinish;
    }

    protected Date _persistence_get_lastStartTime() {
        _persistence_checkFetched("lastStartTime");
        return this.lastStartTime;
    }

    protected void _persistence_set_lastStartTime(Date lastStartTime) {
        _persistence_checkFetchedForSet("lastStartTime");
        _persistence_propertyChange("lastStartTime", this.lastStartTime, lastStartTime);
        this.lastStartTime = lastStartTime;
    }

    protected String _persistence_get_lastStartServer() {
        _persistence_checkFetched("lastStartServer");
        return this.lastStartServer;
    }

    protected void _persistence_set_lastStartServer(String lastStartServer) {
        _persistence_checkFetchedForSet("lastStartServer");
        _persistence_propertyChange("lastStartServer", this.lastStartServer, lastStartServer);
        this.lastStartServer = lastStartServer;
    }

    protected String _persistence_get_description() {
        _persistence_checkFetched("description");
        return this.description;
    }

    protected void _persistence_set_description(String description) {
        _persistence_checkFetchedForSet("description");
        _persistence_propertyChange("description", this.description, description);
        this.description = description;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "createTs": return createTs;
            case "createdBy": return createdBy;
            case "updateTs": return updateTs;
            case "updatedBy": return updatedBy;
            case "deleteTs": return deleteTs;
            case "deletedBy": return deletedBy;
            case "definedBy": return definedBy;
            case "beanName": return beanName;
            case "methodName": return methodName;
            case "methodParamsXml": return methodParamsXml;
            case "userName": return userName;
            case "singleton": return singleton;
            case "active": return active;
            case "period": return period;
            case "timeout": return timeout;
            case "startDate": return startDate;
            case "cron": return cron;
            case "schedulingType": return schedulingType;
            case "timeFrame": return timeFrame;
            case "logStart": return logStart;
            case "logFinish": return logFinish;
            case "lastStartTime": return lastStartTime;
            case "lastStartServer": return lastStartServer;
            case "description": return description;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "createTs": createTs = (Date) value; return;
            case "createdBy": createdBy = (String) value; return;
            case "updateTs": updateTs = (Date) value; return;
            case "updatedBy": updatedBy = (String) value; return;
            case "deleteTs": deleteTs = (Date) value; return;
            case "deletedBy": deletedBy = (String) value; return;
            case "definedBy": definedBy = (ScheduledTaskDefinedBy) value; return;
            case "beanName": beanName = (String) value; return;
            case "methodName": methodName = (String) value; return;
            case "methodParamsXml": methodParamsXml = (String) value; return;
            case "userName": userName = (String) value; return;
            case "singleton": singleton = (Boolean) value; return;
            case "active": active = (Boolean) value; return;
            case "period": period = (Integer) value; return;
            case "timeout": timeout = (Integer) value; return;
            case "startDate": startDate = (Date) value; return;
            case "cron": cron = (String) value; return;
            case "schedulingType": schedulingType = (SchedulingType) value; return;
            case "timeFrame": timeFrame = (Integer) value; return;
            case "logStart": logStart = (Boolean) value; return;
            case "logFinish": logFinish = (Boolean) value; return;
            case "lastStartTime": lastStartTime = (Date) value; return;
            case "lastStartServer": lastStartServer = (String) value; return;
            case "description": description = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}

/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.reports.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "report$Report")
@Table(name = "REPORT_REPORT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s|name")
@com.telsaria.cuba.core.entity.annotation.Listeners("report_ReportListener")
public class Report extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "CODE", length = 255)
    protected String code;

    @Lob
    @Column(name = "LOCALE_NAMES")
    protected String localeNames;

    @Lob
    @Column(name = "XML")
    protected String xml;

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

    public String getLocaleNames() {
        return _persistence_get_localeNames();
    }

    public void setLocaleNames(String localeNames) {
        String __prev = this.localeNames;
        _persistence_set_localeNames(localeNames);
        if (!InstanceUtils.propertyValueEquals(__prev, localeNames)) {
            propertyChanged("localeNames", __prev, localeNames);
        }
    }

    public String getXml() {
        return _persistence_get_xml();
    }

    public void setXml(String xml) {
        String __prev = this.xml;
        _persistence_set_xml(xml);
        if (!InstanceUtils.propertyValueEquals(__prev, xml)) {
            propertyChanged("xml", __prev, xml);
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

    protected String _persistence_get_localeNames() {
        _persistence_checkFetched("localeNames");
        return this.localeNames;
    }

    protected void _persistence_set_localeNames(String localeNames) {
        _persistence_checkFetchedForSet("localeNames");
        _persistence_propertyChange("localeNames", this.localeNames, localeNames);
        this.localeNames = localeNames;
    }

    protected String _persistence_get_xml() {
        _persistence_checkFetched("xml");
        return this.xml;
    }

    protected void _persistence_set_xml(String xml) {
        _persistence_checkFetchedForSet("xml");
        _persistence_propertyChange("xml", this.xml, xml);
        this.xml = xml;
    }

    /**
     * The name for the current user's language, from localeNames ("lang=name" lines); null when
     * localeNames has none for it.
     */
    @MetaProperty
    public String getLocName() {
        String names = getLocaleNames();
        if (names == null || names.isEmpty()) {
            return null;
        }
        com.telsaria.cuba.core.sys.SecurityContext context = com.telsaria.cuba.core.sys.AppContext.getSecurityContext();
        Locale locale = context != null && context.getSession() != null && context.getSession().getLocale() != null
                ? context.getSession().getLocale() : Locale.getDefault();
        for (String line : names.split("\\r?\\n")) {
            int pos = line.indexOf('=');
            if (pos > 0 && line.substring(0, pos).trim().equalsIgnoreCase(locale.getLanguage())) {
                return line.substring(pos + 1).trim();
            }
        }
        // This stub gives null when localeNames has no line for the language, while CUBA's report
        // falls back to the report's name.
        return null;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "name": return name;
            case "code": return code;
            case "localeNames": return localeNames;
            case "xml": return xml;
            case "screensIdx": return screensIdx;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "name": name = (String) value; return;
            case "code": code = (String) value; return;
            case "localeNames": localeNames = (String) value; return;
            case "xml": xml = (String) value; return;
            case "screensIdx": screensIdx = (String) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    /** The roles that may run the report (none: everybody). */
    @ManyToMany
    @JoinTable(name = "REPORT_REPORTS_ROLES", joinColumns = @JoinColumn(name = "REPORT_ID"),
            inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
    protected java.util.Set<com.telsaria.cuba.security.entity.Role> roles;

    public java.util.Set<com.telsaria.cuba.security.entity.Role> getRoles() {
        _persistence_checkFetched("roles");
        return roles;
    }

    public void setRoles(java.util.Set<com.telsaria.cuba.security.entity.Role> roles) {
        java.util.Set<com.telsaria.cuba.security.entity.Role> __prev = this.roles;
        _persistence_checkFetchedForSet("roles");
        _persistence_propertyChange("roles", __prev, roles);
        this.roles = roles;
    }

    /** The report's bands with their data sets: the structure the XML form holds, not a column. */
    @Transient
    protected java.util.Set<BandDefinition> bands = new java.util.LinkedHashSet<>();

    public java.util.Set<BandDefinition> getBands() {
        return bands;
    }

    public void setBands(java.util.Set<BandDefinition> bands) {
        this.bands = bands;
    }

    /** The report's input parameters: part of the structure the XML form holds, not a column. */
    @Transient
    protected java.util.List<ReportInputParameter> inputParameters = new java.util.ArrayList<>();

    public java.util.List<ReportInputParameter> getInputParameters() {
        return inputParameters;
    }

    public void setInputParameters(java.util.List<ReportInputParameter> inputParameters) {
        this.inputParameters = inputParameters;
    }

    /** The report's templates: part of the structure the XML form holds, not a column. */
    @Transient
    protected java.util.List<ReportTemplate> templates = new java.util.ArrayList<>();

    /** Also in the report's row: queries read it (its output type). */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.PERSIST, CascadeType.MERGE})
    @JoinColumn(name = "DEFAULT_TEMPLATE_ID")
    protected ReportTemplate defaultTemplate;

    /**
     * The group is transient in this stub, while CUBA's report keeps it as a persistent
     * many-to-one reference.
     */
    @Transient
    protected ReportGroup group;

    public java.util.List<ReportTemplate> getTemplates() {
        return templates;
    }

    public void setTemplates(java.util.List<ReportTemplate> templates) {
        this.templates = templates;
    }

    /** The template a run uses when none is named. */
    public ReportTemplate getDefaultTemplate() {
        return defaultTemplate;
    }

    public void setDefaultTemplate(ReportTemplate defaultTemplate) {
        this.defaultTemplate = defaultTemplate;
    }

    public ReportGroup getGroup() {
        return group;
    }

    public void setGroup(ReportGroup group) {
        this.group = group;
    }

    /** The codes of the roles that may run the report, as queried with like (none: everybody). */
    @Column(name = "ROLES_IDX", length = 1000)
    protected String rolesIdx;

    /**
     * The ids of the screens whose print lists the report, as the roles' index: ",tm$Task.edit,tm$Task.browse,"
     * (none: every screen's).
     */
    @Column(name = "SCREENS_IDX", length = 1000)
    protected String screensIdx;
}

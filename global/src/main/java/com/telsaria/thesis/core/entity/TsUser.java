/*
 * Extends the platform user entity with directory-login settings, a department code, a mobile
 * flag, an organization link and the employees linked to the user, all kept as persistent columns
 * or relations. Each persistent setter reads the old value through its getter, stores the new one
 * and calls propertyChanged only when InstanceUtils reports the two as different, so listeners see
 * real changes only. The caption joins an inactive marker, the inherited caption and optional
 * department and position suffixes, with the suffixes switched on by TmConfig flags. Role ids and
 * an avatar descriptor are transient and set without change events.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.MetaProperty;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Extends;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.SystemLevel;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.Configuration;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Messages;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.config.TmConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * User in Thesis
 *
 */
@NamePattern("#getCaption|login,name,position,departmentCode,active,deleteTs")
@Entity(name = "tm$User")
@Listeners("thesis_BelongOrganizationEntityListener")
@Extends(User.class)
@DiscriminatorValue("10")
@EnableRestore
public class TsUser extends User implements BelongOrganization {

    private static final long serialVersionUID = -3859461012047198976L;

    /**
     * Names five user properties held in a mutable ArrayList built from a fixed array.
     */
    public static final List<String> EMPLOYEE_COMMON_PROPERTIES = new ArrayList<String>(
            Arrays.asList(
                    "name", "firstName", "middleName", "lastName","email")
    );

    @Column(name = "ACTIVE_DIRECTORY_ID")
    protected String activeDirectoryID;

    @Column(name = "USE_ACTIVE_DIRECTORY")
    protected Boolean useActiveDirectory;

    @Column(name = "DEPARTMENT_CODE", length = 20)
    protected String departmentCode;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ORGANIZATION_ID")
    protected Organization organization;

    /**
     * Starts as FALSE rather than null on a new instance.
     */
    @Column(name = "IS_MOBILE")
    protected Boolean isMobile = Boolean.FALSE;

    /**
     * Owned by the user field of Employee, and the cascade policy makes deleting this user delete
     * those linked employees as well.
     */
    @OneToMany(mappedBy = "user")
    @OnDelete(DeletePolicy.CASCADE)
    protected Set<Employee> employees;

    /**
     * Transient and system-level, so these values are not stored in a column and are set without a
     * change event.
     */
    @SystemLevel
    @Transient
    protected Set<UUID> roleIds;

    @SystemLevel
    @Transient
    protected FileDescriptor avatarFileDescriptor;

    public Set<Employee> getEmployees() {
        return employees;
    }

    /**
     * Compares old and new sets with InstanceUtils before firing, so assigning an equal set raises
     * no event.
     */
    public void setEmployees(Set<Employee> employees) {
        Set oldEmployees = getEmployees();
        this.employees = employees;
        Set newEmployees = getEmployees();
        if (!InstanceUtils.propertyValueEquals(oldEmployees, newEmployees)) {
            propertyChanged("employees", oldEmployees, newEmployees);
        }
    }

    @Override
    public String getCaption(){
        String caption = getSimpleCaption();
        return addDepartmentPositionInfo(caption);
    }

    protected String getSimpleCaption(){
        String caption = super.getCaption();
        // Adds no prefix only when the user is not deleted and is active; otherwise the localized
        // "TmUser.inactive" message in parentheses and a space come first.
        caption = ((!isDeleted()
                && active) ?
                "" : "(" + AppBeans.get(Messages.class)
                .getMessage(getClass(), "TmUser.inactive") + ") ") + caption;
        return caption;
    }

    protected String addDepartmentPositionInfo(String caption){
        String result = caption;
        // Blank codes are skipped before the configuration is read, because the && stops at the
        // first false test; the code is then added in square brackets.
        if (!StringUtils.isBlank(departmentCode) &&
                AppBeans.<Configuration>get("cuba_Configuration").getConfig(TmConfig.class).getUseDepartmentCodeInUserName()){
            result += " [" + getDepartmentCode() + "]";
        }
        // Runs after the department step, so the position in parentheses always follows any
        // department suffix.
        if (!StringUtils.isBlank(position) &&
                AppBeans.<Configuration>get("cuba_Configuration").getConfig(TmConfig.class).getUsePositionInUserName()){
            result += " (" + position + ")";
        }
        return result;
    }

    public String getDepartmentCode() {
        return departmentCode;
    }

    public void setDepartmentCode(String departmentCode) {
        String oldDepartmentCode = getDepartmentCode();
        this.departmentCode = departmentCode;
        String newDepartmentCode = getDepartmentCode();
        // Fires "departmentCode" only when the value actually differs, which keeps repeated equal
        // assignments silent.
        if (!InstanceUtils.propertyValueEquals(oldDepartmentCode, newDepartmentCode)) {
            propertyChanged("departmentCode", oldDepartmentCode, newDepartmentCode);
        }
    }

    @Override
    public Organization getOrganization() {
        return organization;
    }

    @Override
    public void setOrganization(Organization organization) {
        Organization oldOrganization = getOrganization();
        this.organization = organization;
        Organization newOrganization = getOrganization();
        if (!InstanceUtils.propertyValueEquals(oldOrganization, newOrganization)) {
            propertyChanged("organization", oldOrganization, newOrganization);
        }
    }

    public Boolean getIsMobile() {
        return isMobile;
    }


    public void setIsMobile(Boolean mobile) {
        Boolean oldIsMobile = getIsMobile();
        this.isMobile = mobile;
        Boolean newIsMobile = getIsMobile();
        if (!InstanceUtils.propertyValueEquals(oldIsMobile, newIsMobile)) {
            propertyChanged("isMobile", oldIsMobile, newIsMobile);
        }
    }

    public String getActiveDirectoryID() {
        return activeDirectoryID;
    }

    public void setActiveDirectoryID(String activeDirectoryID) {
        String oldActiveDirectoryID = getActiveDirectoryID();
        this.activeDirectoryID = activeDirectoryID;
        String newActiveDirectoryID = getActiveDirectoryID();
        if (!InstanceUtils.propertyValueEquals(oldActiveDirectoryID, newActiveDirectoryID)) {
            propertyChanged("activeDirectoryID", oldActiveDirectoryID, newActiveDirectoryID);
        }
    }

    public Boolean getUseActiveDirectory() {
        return useActiveDirectory;
    }

    public void setUseActiveDirectory(Boolean useActiveDirectory) {
        Boolean oldUseActiveDirectory = getUseActiveDirectory();
        this.useActiveDirectory = useActiveDirectory;
        Boolean newUseActiveDirectory = getUseActiveDirectory();
        if (!InstanceUtils.propertyValueEquals(oldUseActiveDirectory, newUseActiveDirectory)) {
            propertyChanged("useActiveDirectory", oldUseActiveDirectory, newUseActiveDirectory);
        }
    }

    /**
     * Derived and not stored; the annotation lists name and login as the properties this value
     * comes from.
     */
    @MetaProperty(related = {"name","login"})
    public String getNameOrLogin(){
        // A null, empty or whitespace-only name falls back to the login.
        return StringUtils.isNotBlank(name) ? name : login;
    }

    public Set<UUID> getRoleIds() {
        return roleIds;
    }

    /**
     * Stores the given set itself with no change event, unlike the persistent setters.
     */
    public void setRoleIds(Set<UUID> roleIds) {
        this.roleIds = roleIds;
    }

    public FileDescriptor getAvatarFileDescriptor() {
        return avatarFileDescriptor;
    }

    public void setAvatarFileDescriptor(FileDescriptor avatarFileDescriptor) {
        this.avatarFileDescriptor = avatarFileDescriptor;
    }
}

/* Stand-in for the framework (cuba entities), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.security.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "sec$User")
@Table(name = "SEC_USER")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorValue("0")
@NamePattern("%s [%s]|name,login")
@com.telsaria.cuba.core.entity.annotation.Listeners("cuba_UserEntityListener")
public class User extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @Column(name = "LOGIN", length = 50)
    protected String login;

    @Column(name = "LOGIN_LOWER_CASE", length = 50)
    protected String loginLowerCase;

    @Column(name = "PASSWORD", length = 255)
    protected String password;

    @Column(name = "NAME", length = 255)
    protected String name;

    @Column(name = "PASSWORD_ENCRYPTION", length = 50)
    protected String passwordEncryption;

    @Column(name = "FIRST_NAME", length = 255)
    protected String firstName;

    @Column(name = "LAST_NAME", length = 255)
    protected String lastName;

    @Column(name = "MIDDLE_NAME", length = 255)
    protected String middleName;

    @Column(name = "POSITION", length = 255)
    protected String position;

    @Column(name = "EMAIL", length = 100)
    protected String email;

    @Column(name = "LANGUAGE", length = 20)
    protected String language;

    @Column(name = "ACTIVE")
    protected Boolean active = true;

    @Column(name = "IP_MASK", length = 200)
    protected String ipMask;

    @Column(name = "CHANGE_PASSWORD_AT_NEXT_LOGON")
    protected Boolean changePasswordAtNextLogon;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "GROUP_ID")
    protected Group group;

    @OneToMany(mappedBy = "user")
    @Composition
    protected List<UserRole> userRoles;

    @OneToMany(mappedBy = "user")
    @Composition
    protected List<UserSubstitution> substitutions;

    public String getLogin() {
        return _persistence_get_login();
    }

    public void setLogin(String login) {
        String __prev = this.login;
        _persistence_set_login(login);
        if (!InstanceUtils.propertyValueEquals(__prev, login)) {
            propertyChanged("login", __prev, login);
        }
    }

    public String getLoginLowerCase() {
        return _persistence_get_loginLowerCase();
    }

    public void setLoginLowerCase(String loginLowerCase) {
        String __prev = this.loginLowerCase;
        _persistence_set_loginLowerCase(loginLowerCase);
        if (!InstanceUtils.propertyValueEquals(__prev, loginLowerCase)) {
            propertyChanged("loginLowerCase", __prev, loginLowerCase);
        }
    }

    public String getPassword() {
        return _persistence_get_password();
    }

    public void setPassword(String password) {
        String __prev = this.password;
        _persistence_set_password(password);
        if (!InstanceUtils.propertyValueEquals(__prev, password)) {
            propertyChanged("password", __prev, password);
        }
    }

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

    public String getFirstName() {
        return _persistence_get_firstName();
    }

    public void setFirstName(String firstName) {
        String __prev = this.firstName;
        _persistence_set_firstName(firstName);
        if (!InstanceUtils.propertyValueEquals(__prev, firstName)) {
            propertyChanged("firstName", __prev, firstName);
        }
    }

    public String getLastName() {
        return _persistence_get_lastName();
    }

    public void setLastName(String lastName) {
        String __prev = this.lastName;
        _persistence_set_lastName(lastName);
        if (!InstanceUtils.propertyValueEquals(__prev, lastName)) {
            propertyChanged("lastName", __prev, lastName);
        }
    }

    public String getMiddleName() {
        return _persistence_get_middleName();
    }

    public void setMiddleName(String middleName) {
        String __prev = this.middleName;
        _persistence_set_middleName(middleName);
        if (!InstanceUtils.propertyValueEquals(__prev, middleName)) {
            propertyChanged("middleName", __prev, middleName);
        }
    }

    public String getPosition() {
        return _persistence_get_position();
    }

    public void setPosition(String position) {
        String __prev = this.position;
        _persistence_set_position(position);
        if (!InstanceUtils.propertyValueEquals(__prev, position)) {
            propertyChanged("position", __prev, position);
        }
    }

    public String getEmail() {
        return _persistence_get_email();
    }

    public void setEmail(String email) {
        String __prev = this.email;
        _persistence_set_email(email);
        if (!InstanceUtils.propertyValueEquals(__prev, email)) {
            propertyChanged("email", __prev, email);
        }
    }

    public String getLanguage() {
        return _persistence_get_language();
    }

    public void setLanguage(String language) {
        String __prev = this.language;
        _persistence_set_language(language);
        if (!InstanceUtils.propertyValueEquals(__prev, language)) {
            propertyChanged("language", __prev, language);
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

    public String getIpMask() {
        return _persistence_get_ipMask();
    }

    public void setIpMask(String ipMask) {
        String __prev = this.ipMask;
        _persistence_set_ipMask(ipMask);
        if (!InstanceUtils.propertyValueEquals(__prev, ipMask)) {
            propertyChanged("ipMask", __prev, ipMask);
        }
    }

    public Boolean getChangePasswordAtNextLogon() {
        return _persistence_get_changePasswordAtNextLogon();
    }

    public void setChangePasswordAtNextLogon(Boolean changePasswordAtNextLogon) {
        Boolean __prev = this.changePasswordAtNextLogon;
        _persistence_set_changePasswordAtNextLogon(changePasswordAtNextLogon);
        if (!InstanceUtils.propertyValueEquals(__prev, changePasswordAtNextLogon)) {
            propertyChanged("changePasswordAtNextLogon", __prev, changePasswordAtNextLogon);
        }
    }

    public Group getGroup() {
        return _persistence_get_group();
    }

    public void setGroup(Group group) {
        Group __prev = this.group;
        _persistence_set_group(group);
        if (!InstanceUtils.propertyValueEquals(__prev, group)) {
            propertyChanged("group", __prev, group);
        }
    }

    /** The hash method of the stored password (an EncryptionModule's hash method); null: the legacy module. */
    public String getPasswordEncryption() {
        return _persistence_get_passwordEncryption();
    }

    public void setPasswordEncryption(String passwordEncryption) {
        String __prev = this.passwordEncryption;
        _persistence_set_passwordEncryption(passwordEncryption);
        if (!InstanceUtils.propertyValueEquals(__prev, passwordEncryption)) {
            propertyChanged("passwordEncryption", __prev, passwordEncryption);
        }
    }

    protected String _persistence_get_passwordEncryption() {
        _persistence_checkFetched("passwordEncryption");
        return this.passwordEncryption;
    }

    protected void _persistence_set_passwordEncryption(String passwordEncryption) {
        _persistence_checkFetchedForSet("passwordEncryption");
        _persistence_propertyChange("passwordEncryption", this.passwordEncryption, passwordEncryption);
        this.passwordEncryption = passwordEncryption;
    }

    public List<UserRole> getUserRoles() {
        return _persistence_get_userRoles();
    }

    public void setUserRoles(List<UserRole> userRoles) {
        List<UserRole> __prev = this.userRoles;
        _persistence_set_userRoles(userRoles);
        if (!InstanceUtils.propertyValueEquals(__prev, userRoles)) {
            propertyChanged("userRoles", __prev, userRoles);
        }
    }

    public List<UserSubstitution> getSubstitutions() {
        return _persistence_get_substitutions();
    }

    public void setSubstitutions(List<UserSubstitution> substitutions) {
        List<UserSubstitution> __prev = this.substitutions;
        _persistence_set_substitutions(substitutions);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutions)) {
            propertyChanged("substitutions", __prev, substitutions);
        }
    }

    protected String _persistence_get_login() {
        _persistence_checkFetched("login");
        return this.login;
    }

    protected void _persistence_set_login(String login) {
        _persistence_checkFetchedForSet("login");
        _persistence_propertyChange("login", this.login, login);
        this.login = login;
    }

    protected String _persistence_get_loginLowerCase() {
        _persistence_checkFetched("loginLowerCase");
        return this.loginLowerCase;
    }

    protected void _persistence_set_loginLowerCase(String loginLowerCase) {
        _persistence_checkFetchedForSet("loginLowerCase");
        _persistence_propertyChange("loginLowerCase", this.loginLowerCase, loginLowerCase);
        this.loginLowerCase = loginLowerCase;
    }

    protected String _persistence_get_password() {
        _persistence_checkFetched("password");
        return this.password;
    }

    protected void _persistence_set_password(String password) {
        _persistence_checkFetchedForSet("password");
        _persistence_propertyChange("password", this.password, password);
        this.password = password;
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

    protected String _persistence_get_firstName() {
        _persistence_checkFetched("firstName");
        return this.firstName;
    }

    protected void _persistence_set_firstName(String firstName) {
        _persistence_checkFetchedForSet("firstName");
        _persistence_propertyChange("firstName", this.firstName, firstName);
        this.firstName = firstName;
    }

    protected String _persistence_get_lastName() {
        _persistence_checkFetched("lastName");
        return this.lastName;
    }

    protected void _persistence_set_lastName(String lastName) {
        _persistence_checkFetchedForSet("lastName");
        _persistence_propertyChange("lastName", this.lastName, lastName);
        this.lastName = lastName;
    }

    protected String _persistence_get_middleName() {
        _persistence_checkFetched("middleName");
        return this.middleName;
    }

    protected void _persistence_set_middleName(String middleName) {
        _persistence_checkFetchedForSet("middleName");
        _persistence_propertyChange("middleName", this.middleName, middleName);
        this.middleName = middleName;
    }

    protected String _persistence_get_position() {
        _persistence_checkFetched("position");
        return this.position;
    }

    protected void _persistence_set_position(String position) {
        _persistence_checkFetchedForSet("position");
        _persistence_propertyChange("position", this.position, position);
        this.position = position;
    }

    protected String _persistence_get_email() {
        _persistence_checkFetched("email");
        return this.email;
    }

    protected void _persistence_set_email(String email) {
        _persistence_checkFetchedForSet("email");
        _persistence_propertyChange("email", this.email, email);
        this.email = email;
    }

    protected String _persistence_get_language() {
        _persistence_checkFetched("language");
        return this.language;
    }

    protected void _persistence_set_language(String language) {
        _persistence_checkFetchedForSet("language");
        _persistence_propertyChange("language", this.language, language);
        this.language = language;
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

    protected String _persistence_get_ipMask() {
        _persistence_checkFetched("ipMask");
        return this.ipMask;
    }

    protected void _persistence_set_ipMask(String ipMask) {
        _persistence_checkFetchedForSet("ipMask");
        _persistence_propertyChange("ipMask", this.ipMask, ipMask);
        this.ipMask = ipMask;
    }

    protected Boolean _persistence_get_changePasswordAtNextLogon() {
        _persistence_checkFetched("changePasswordAtNextLogon");
        return this.changePasswordAtNextLogon;
    }

    protected void _persistence_set_changePasswordAtNextLogon(Boolean changePasswordAtNextLogon) {
        _persistence_checkFetchedForSet("changePasswordAtNextLogon");
        _persistence_propertyChange("changePasswordAtNextLogon", this.changePasswordAtNextLogon, changePasswordAtNextLogon);
        this.changePasswordAtNextLogon = changePasswordAtNextLogon;
    }

    protected Group _persistence_get_group() {
        _persistence_checkFetched("group");
        return this.group;
    }

    protected void _persistence_set_group(Group group) {
        _persistence_checkFetchedForSet("group");
        _persistence_propertyChange("group", this.group, group);
        this.group = group;
    }

    protected List<UserRole> _persistence_get_userRoles() {
        _persistence_checkFetched("userRoles");
        return this.userRoles;
    }

    protected void _persistence_set_userRoles(List<UserRole> userRoles) {
        _persistence_checkFetchedForSet("userRoles");
        _persistence_propertyChange("userRoles", this.userRoles, userRoles);
        this.userRoles = userRoles;
    }

    protected List<UserSubstitution> _persistence_get_substitutions() {
        _persistence_checkFetched("substitutions");
        return this.substitutions;
    }

    protected void _persistence_set_substitutions(List<UserSubstitution> substitutions) {
        _persistence_checkFetchedForSet("substitutions");
        _persistence_propertyChange("substitutions", this.substitutions, substitutions);
        this.substitutions = substitutions;
    }

    /** "name [login]", or the login alone when the user has no name. */
    public String getCaption() {
        String n = getName();
        return n == null || n.isEmpty() ? getLogin() : n + " [" + getLogin() + "]";
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "login": return login;
            case "loginLowerCase": return loginLowerCase;
            case "password": return password;
            case "name": return name;
            case "firstName": return firstName;
            case "lastName": return lastName;
            case "middleName": return middleName;
            case "position": return position;
            case "email": return email;
            case "language": return language;
            case "active": return active;
            case "ipMask": return ipMask;
            case "changePasswordAtNextLogon": return changePasswordAtNextLogon;
            case "group": return group;
            case "passwordEncryption": return passwordEncryption;
            case "userRoles": return userRoles;
            case "substitutions": return substitutions;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "login": login = (String) value; return;
            case "loginLowerCase": loginLowerCase = (String) value; return;
            case "password": password = (String) value; return;
            case "name": name = (String) value; return;
            case "firstName": firstName = (String) value; return;
            case "lastName": lastName = (String) value; return;
            case "middleName": middleName = (String) value; return;
            case "position": position = (String) value; return;
            case "email": email = (String) value; return;
            case "language": language = (String) value; return;
            case "active": active = (Boolean) value; return;
            case "ipMask": ipMask = (String) value; return;
            case "changePasswordAtNextLogon": changePasswordAtNextLogon = (Boolean) value; return;
            case "group": group = (Group) value; return;
            case "passwordEncryption": passwordEncryption = (String) value; return;
            case "userRoles": userRoles = (List<UserRole>) value; return;
            case "substitutions": substitutions = (List<UserSubstitution>) value; return;
            default: super._persistence_set(attribute, value);
        }
    }

    @Transient
    protected String groupNames;

    /** The names of the user's groups as text, where the user has no group entity (not stored). */
    public String getGroupNames() {
        return groupNames;
    }
}

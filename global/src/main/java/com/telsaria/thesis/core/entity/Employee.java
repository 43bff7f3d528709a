/*
 * Persists an employee as a subclass of Correspondent. Its row is joined to the correspondent row
 * by CORRESPONDENT_ID and told apart by the "E" discriminator. Name parts, contacts, personnel
 * number, images and the EDM certificate thumbprint sit in its own table. On construction it
 * creates one main department-position relation and puts it in its list, so a new employee never
 * starts with an empty collection. Deleting the employee cascades to those relations. Sex is
 * stored as its enum id and converted in the accessors.
 */
package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.cuba.core.entity.annotation.EnableRestore;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.entity.annotation.TrackEditScreenHistory;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Metadata;
import com.telsaria.cuba.security.entity.User;
import com.telsaria.thesis.core.enums.SexEnum;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.persistence.Column;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/**
 * An employee: the "E" row of the Correspondent hierarchy, so an employee can be a document's
 * sender or addressee. It is linked to the system user it works as, and holds its main department
 * and position (with every post in employeeDepartmentPositionRelations). The listener copies the
 * common properties to the user and keeps the organization in step with the department.
 */
@Entity(name = "df$Employee")
@Table(name = "DF_EMPLOYEE")
@PrimaryKeyJoinColumn(name = "CORRESPONDENT_ID", referencedColumnName = "ID")
@DiscriminatorValue("E")
@NamePattern("%s|name")
@Listeners("thesis_EmployeeEntityListener")
@EnableRestore
@TrackEditScreenHistory
public class Employee extends Correspondent {

    private static final long serialVersionUID = -1452245917316032551L;

    /**
     * Properties whose values the employee passes on to its user (the position as its name). The
     * list is mutable, like TsUser.EMPLOYEE_COMMON_PROPERTIES.
     */
    public static final List<String> USER_COMMON_PROPERTIES = new ArrayList<String>(
            Arrays.asList(
                    "name", "firstName", "middleName", "lastName", "email", "position")
    );

    /**
     * The system user linked to this employee, fetched lazily.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "USER_ID")
    protected User user;

    /**
     * Under the DENY policy, a department cannot be deleted while it is still some employee's
     * department.
     */
    @OnDeleteInverse(DeletePolicy.DENY)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DEPARTMENT_ID")
    protected Department department;

    /**
     * Unlike department, this reference carries no inverse delete policy.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "POSITION_ID")
    protected Position position;

    /**
     * Each name part, and the email below, allows up to 100 characters.
     */
    @Column(name = "FIRST_NAME", length = 100)
    protected String firstName;

    @Column(name = "MIDDLE_NAME", length = 100)
    protected String middleName;

    @Column(name = "LAST_NAME", length = 100)
    protected String lastName;

    @Column(name = "EMAIL", length = 100)
    protected String email;

    /**
     * Stores the SexEnum id.
     */
    @Column(name = "SEX", length = 1)
    protected String sex;

    @Column(name = "PHONE", length = 100)
    protected String phone;

    @Column(name = "MOBILE_PHONE", length = 100)
    protected String mobilePhone;

    /**
     * Personnel number.
     */
    @Column(name = "NUMBER", length = 50)
    protected String number;

    /**
     * The photo, both avatars and the facsimile are separate stored files, referenced by
     * descriptor and fetched lazily. Each can be set independently of the others.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PHOTO_ID")
    protected FileDescriptor photo;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AVATAR_ID")
    protected FileDescriptor avatar;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "MOBILE_AVATAR_ID")
    protected FileDescriptor mobileAvatar;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FACSIMILE_ID")
    protected FileDescriptor facsimile;

    /**
     * Thumbprint of the certificate the employee signs EDM documents with.
     */
    @Column(name = "EDM_CERTIFICATE_THUMBPRINT", length = 100)
    protected String emdCertificateThumbprint;

    /**
     * Mapped by the relation's employee property. As a composition, the relations are edited and
     * deleted together with the employee.
     */
    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "employee", fetch = FetchType.LAZY)
    protected List<EmployeeDepartmentPositionRelation> employeeDepartmentPositionRelations;

    /**
     * A new employee starts with one main post, which the creator fills in and persists with it.
     */
    @PostConstruct
    protected void init() {
        // Created through Metadata, as entities here are, so the relation gets the framework's
        // usual initialization.
        EmployeeDepartmentPositionRelation relation = AppBeans.get(Metadata.class).create(EmployeeDepartmentPositionRelation.class);
        // Sets the owning side of the mapping. Without it the relation would be saved with no
        // EMPLOYEE_ID and would not show up in this list after reload.
        relation.setEmployee(this);
        // Marks this first post as the main one, overriding the relation's FALSE default.
        relation.setMain(true);
        // Replaces any list the field held, so right after construction the employee has exactly
        // one relation. Its department and position stay null until filled.
        employeeDepartmentPositionRelations = new ArrayList<>();
        employeeDepartmentPositionRelations.add(relation);
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public Department getDepartment() {
        return department;
    }

    public void setDepartment(Department department) {
        this.department = department;
    }

    public Position getPosition() {
        return position;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Converts the stored one-character id back to SexEnum through fromId.
     */
    public SexEnum getSex() {
        return SexEnum.fromId(sex);
    }

    /**
     * A null value clears the column; otherwise only the enum's id is stored.
     */
    public void setSex(SexEnum sex) {
        this.sex = sex == null ? null : sex.getId();
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FileDescriptor getPhoto() {
        return photo;
    }

    public void setPhoto(FileDescriptor photo) {
        this.photo = photo;
    }

    public FileDescriptor getAvatar() {
        return avatar;
    }

    public void setAvatar(FileDescriptor avatar) {
        this.avatar = avatar;
    }

    public FileDescriptor getMobileAvatar() {
        return mobileAvatar;
    }

    public void setMobileAvatar(FileDescriptor mobileAvatar) {
        this.mobileAvatar = mobileAvatar;
    }

    public FileDescriptor getFacsimile() {
        return facsimile;
    }

    public void setFacsimile(FileDescriptor facsimile) {
        this.facsimile = facsimile;
    }

    public String getEmdCertificateThumbprint() {
        return emdCertificateThumbprint;
    }

    public void setEmdCertificateThumbprint(String emdCertificateThumbprint) {
        this.emdCertificateThumbprint = emdCertificateThumbprint;
    }

    /**
     * Returns the field itself, not a copy, so adding or removing through it changes the
     * employee's own collection.
     */
    public List<EmployeeDepartmentPositionRelation> getEmployeeDepartmentPositionRelations() {
        return employeeDepartmentPositionRelations;
    }

    /**
     * Replaces the whole list, including the one init created. The default main post is dropped
     * unless the new list contains it.
     */
    public void setEmployeeDepartmentPositionRelations(List<EmployeeDepartmentPositionRelation> employeeDepartmentPositionRelations) {
        this.employeeDepartmentPositionRelations = employeeDepartmentPositionRelations;
    }
}

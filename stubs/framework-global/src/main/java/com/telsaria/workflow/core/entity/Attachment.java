/* Stand-in for the framework (workflow), written from the project's callers; not the maker's code. */
package com.telsaria.workflow.core.entity;

import com.telsaria.chile.core.annotations.*;
import com.telsaria.chile.core.model.utils.InstanceUtils;
import com.telsaria.cuba.core.entity.*;
import com.telsaria.cuba.security.entity.User;
import java.util.*;
import javax.persistence.*;
import javax.persistence.Entity;

@Entity(name = "wf$Attachment")
@Table(name = "WF_ATTACHMENT")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "TYPE", discriminatorType = DiscriminatorType.STRING, length = 1)
@DiscriminatorValue("A")
@NamePattern("%s|name")
public class Attachment extends StandardEntity implements com.telsaria.cuba.core.sys.CubaEnhanced {

    private static final long serialVersionUID = 1L;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VERSION_OF_ID")
    protected Attachment versionOf;

    @Column(name = "NAME", length = 500)
    protected String name;

    @Column(name = "COMMENT", length = 1000)
    protected String comment;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "FILE_ID")
    protected FileDescriptor file;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RECOGNIZED_FILE_ID")
    protected FileDescriptor recognizedFile;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ATTACH_TYPE_ID")
    protected AttachmentType attachType;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SUBSTITUTED_CREATOR_ID")
    protected User substitutedCreator;

    @Lob
    @Column(name = "SIGNATURES")
    protected String signatures;

    @Column(name = "VERSION_NUM")
    protected Integer versionNum;

    /** A new attachment made through Metadata has the session's current or substituted user as its creator. */
    @javax.annotation.PostConstruct
    protected void init() {
        com.telsaria.cuba.core.global.UserSessionSource uss = com.telsaria.cuba.core.global.AppBeans.get(
                com.telsaria.cuba.core.global.UserSessionSource.NAME);
        if (uss.checkCurrentUserSession()) {
            setSubstitutedCreator(uss.getUserSession().getCurrentOrSubstitutedUser());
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

    public String getComment() {
        return _persistence_get_comment();
    }

    public void setComment(String comment) {
        String __prev = this.comment;
        _persistence_set_comment(comment);
        if (!InstanceUtils.propertyValueEquals(__prev, comment)) {
            propertyChanged("comment", __prev, comment);
        }
    }

    public FileDescriptor getFile() {
        return _persistence_get_file();
    }

    public void setFile(FileDescriptor file) {
        FileDescriptor __prev = this.file;
        _persistence_set_file(file);
        if (!InstanceUtils.propertyValueEquals(__prev, file)) {
            propertyChanged("file", __prev, file);
        }
    }

    public FileDescriptor getRecognizedFile() {
        return _persistence_get_recognizedFile();
    }

    public void setRecognizedFile(FileDescriptor recognizedFile) {
        FileDescriptor __prev = this.recognizedFile;
        _persistence_set_recognizedFile(recognizedFile);
        if (!InstanceUtils.propertyValueEquals(__prev, recognizedFile)) {
            propertyChanged("recognizedFile", __prev, recognizedFile);
        }
    }

    public AttachmentType getAttachType() {
        return _persistence_get_attachType();
    }

    public void setAttachType(AttachmentType attachType) {
        AttachmentType __prev = this.attachType;
        _persistence_set_attachType(attachType);
        if (!InstanceUtils.propertyValueEquals(__prev, attachType)) {
            propertyChanged("attachType", __prev, attachType);
        }
    }

    public User getSubstitutedCreator() {
        return _persistence_get_substitutedCreator();
    }

    public void setSubstitutedCreator(User substitutedCreator) {
        User __prev = this.substitutedCreator;
        _persistence_set_substitutedCreator(substitutedCreator);
        if (!InstanceUtils.propertyValueEquals(__prev, substitutedCreator)) {
            propertyChanged("substitutedCreator", __prev, substitutedCreator);
        }
    }

    public String getSignatures() {
        return _persistence_get_signatures();
    }

    public void setSignatures(String signatures) {
        String __prev = this.signatures;
        _persistence_set_signatures(signatures);
        if (!InstanceUtils.propertyValueEquals(__prev, signatures)) {
            propertyChanged("signatures", __prev, signatures);
        }
    }

    public Integer getVersionNum() {
        return _persistence_get_versionNum();
    }

    public void setVersionNum(Integer versionNum) {
        Integer __prev = this.versionNum;
        _persistence_set_versionNum(versionNum);
        if (!InstanceUtils.propertyValueEquals(__prev, versionNum)) {
            propertyChanged("versionNum", __prev, versionNum);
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

    protected String _persistence_get_comment() {
        _persistence_checkFetched("comment");
        return this.comment;
    }

    protected void _persistence_set_comment(String comment) {
        _persistence_checkFetchedForSet("comment");
        _persistence_propertyChange("comment", this.comment, comment);
        this.comment = comment;
    }

    protected FileDescriptor _persistence_get_file() {
        _persistence_checkFetched("file");
        return this.file;
    }

    protected void _persistence_set_file(FileDescriptor file) {
        _persistence_checkFetchedForSet("file");
        _persistence_propertyChange("file", this.file, file);
        this.file = file;
    }

    protected FileDescriptor _persistence_get_recognizedFile() {
        _persistence_checkFetched("recognizedFile");
        return this.recognizedFile;
    }

    protected void _persistence_set_recognizedFile(FileDescriptor recognizedFile) {
        _persistence_checkFetchedForSet("recognizedFile");
        _persistence_propertyChange("recognizedFile", this.recognizedFile, recognizedFile);
        this.recognizedFile = recognizedFile;
    }

    protected AttachmentType _persistence_get_attachType() {
        _persistence_checkFetched("attachType");
        return this.attachType;
    }

    protected void _persistence_set_attachType(AttachmentType attachType) {
        _persistence_checkFetchedForSet("attachType");
        _persistence_propertyChange("attachType", this.attachType, attachType);
        this.attachType = attachType;
    }

    protected User _persistence_get_substitutedCreator() {
        _persistence_checkFetched("substitutedCreator");
        return this.substitutedCreator;
    }

    protected void _persistence_set_substitutedCreator(User substitutedCreator) {
        _persistence_checkFetchedForSet("substitutedCreator");
        _persistence_propertyChange("substitutedCreator", this.substitutedCreator, substitutedCreator);
        this.substitutedCreator = substitutedCreator;
    }

    protected String _persistence_get_signatures() {
        _persistence_checkFetched("signatures");
        return this.signatures;
    }

    protected void _persistence_set_signatures(String signatures) {
        _persistence_checkFetchedForSet("signatures");
        _persistence_propertyChange("signatures", this.signatures, signatures);
        this.signatures = signatures;
    }

    protected Integer _persistence_get_versionNum() {
        _persistence_checkFetched("versionNum");
        return this.versionNum;
    }

    protected void _persistence_set_versionNum(Integer versionNum) {
        _persistence_checkFetchedForSet("versionNum");
        _persistence_propertyChange("versionNum", this.versionNum, versionNum);
        this.versionNum = versionNum;
    }


    public Attachment getVersionOf() {
        return _persistence_get_versionOf();
    }

    public void setVersionOf(Attachment versionOf) {
        Attachment __prev = this.versionOf;
        _persistence_set_versionOf(versionOf);
        if (!InstanceUtils.propertyValueEquals(__prev, versionOf)) {
            propertyChanged("versionOf", __prev, versionOf);
        }
    }

    protected Attachment _persistence_get_versionOf() {
        _persistence_checkFetched("versionOf");
        return this.versionOf;
    }

    protected void _persistence_set_versionOf(Attachment versionOf) {
        _persistence_checkFetchedForSet("versionOf");
        _persistence_propertyChange("versionOf", this.versionOf, versionOf);
        this.versionOf = versionOf;
    }

    @Override
    public Object _persistence_get(String attribute) {
        switch (attribute) {
            case "versionOf": return versionOf;
            case "name": return name;
            case "comment": return comment;
            case "file": return file;
            case "recognizedFile": return recognizedFile;
            case "attachType": return attachType;
            case "substitutedCreator": return substitutedCreator;
            case "signatures": return signatures;
            case "versionNum": return versionNum;
            default: return super._persistence_get(attribute);
        }
    }

    @Override
    public void _persistence_set(String attribute, Object value) {
        switch (attribute) {
            case "versionOf": versionOf = (Attachment) value; return;
            case "name": name = (String) value; return;
            case "comment": comment = (String) value; return;
            case "file": file = (FileDescriptor) value; return;
            case "recognizedFile": recognizedFile = (FileDescriptor) value; return;
            case "attachType": attachType = (AttachmentType) value; return;
            case "substitutedCreator": substitutedCreator = (User) value; return;
            case "signatures": signatures = (String) value; return;
            case "versionNum": versionNum = (Integer) value; return;
            default: super._persistence_set(attribute, value);
        }
    }
}

package com.telsaria.thesis.core.entity;

import com.telsaria.chile.core.annotations.Composition;
import com.telsaria.chile.core.annotations.NamePattern;
import com.telsaria.cuba.core.entity.Entity;
import com.telsaria.cuba.core.entity.StandardEntity;
import com.telsaria.cuba.core.entity.annotation.Listeners;
import com.telsaria.cuba.core.entity.annotation.OnDelete;
import com.telsaria.cuba.core.entity.annotation.OnDeleteInverse;
import com.telsaria.cuba.core.global.AppBeans;
import com.telsaria.cuba.core.global.DeletePolicy;
import com.telsaria.cuba.core.global.Metadata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import static com.telsaria.thesis.core.global.TsPersistenceHelper.getIfAccessible;
import static com.telsaria.thesis.core.global.TsPersistenceHelper.isPropertyAccessible;

/**
 * Office (registry) data of a document: who sent it and how it came, its addressees, the
 * executors and signers on the organization's side (employees) and on the correspondent's side
 * (contact persons), the office file it is kept in, the document it answers and the log of its
 * originals and copies handed over (stored with the document, as its addressees are). The listener
 * grants the sender and the executor access to the document.
 */
@javax.persistence.Entity(name = "df$DocOfficeData")
@Table(name = "DF_DOC_OFFICE_DATA")
@NamePattern("%s|doc")
@Listeners("thesis_DocOfficeDataEntityListener")
public class DocOfficeData extends StandardEntity {

    private static final long serialVersionUID = 7361948213360591532L;

    @OnDeleteInverse(DeletePolicy.CASCADE)
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DOC_ID")
    protected Doc doc;

    @OnDeleteInverse(DeletePolicy.DENY)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SENDER_ID")
    protected Correspondent sender;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RECEIVING_METHOD_ID")
    protected DocReceivingMethod receivingMethod;

    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "docOfficeData", fetch = FetchType.LAZY)
    protected List<DocOfficeDataAddressee> docOfficeDataAddressees;

    @Composition
    @OnDelete(DeletePolicy.CASCADE)
    @OneToMany(mappedBy = "docOfficeData", fetch = FetchType.LAZY)
    protected List<DocTransferLog> docTransferLogs;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMPLOYEE_EXECUTOR_ID")
    protected Employee employeeExecutor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OFFICE_EXECUTOR_ID")
    protected ContactPerson officeExecutor;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EMPLOYEE_SIGNED_BY_ID")
    protected Employee employeeSignedBy;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OFFICE_SIGNED_BY_ID")
    protected ContactPerson officeSignedBy;

    @OnDeleteInverse(DeletePolicy.UNLINK)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "OFFICE_FILE_ID")
    protected OfficeFile officeFile;

    @OnDeleteInverse(DeletePolicy.UNLINK)
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RESPONSE_TO_DOC_ID")
    protected Doc responseToDoc;

    @Temporal(TemporalType.DATE)
    @Column(name = "RESPONSE_PLAN_DATE")
    protected Date responsePlanDate;

    @Temporal(TemporalType.DATE)
    @Column(name = "RESPONSE_DATE")
    protected Date responseDate;

    public Doc getDoc() {
        return doc;
    }

    public void setDoc(Doc doc) {
        this.doc = doc;
    }

    public Correspondent getSender() {
        return sender;
    }

    public void setSender(Correspondent sender) {
        this.sender = sender;
    }

    public DocReceivingMethod getReceivingMethod() {
        return receivingMethod;
    }

    public void setReceivingMethod(DocReceivingMethod receivingMethod) {
        this.receivingMethod = receivingMethod;
    }

    public List<DocOfficeDataAddressee> getDocOfficeDataAddressees() {
        return docOfficeDataAddressees;
    }

    public void setDocOfficeDataAddressees(List<DocOfficeDataAddressee> docOfficeDataAddressees) {
        this.docOfficeDataAddressees = docOfficeDataAddressees;
    }

    public List<DocTransferLog> getDocTransferLogs() {
        return docTransferLogs;
    }

    public void setDocTransferLogs(List<DocTransferLog> docTransferLogs) {
        this.docTransferLogs = docTransferLogs;
    }

    public Employee getEmployeeExecutor() {
        return employeeExecutor;
    }

    public void setEmployeeExecutor(Employee employeeExecutor) {
        this.employeeExecutor = employeeExecutor;
    }

    public ContactPerson getOfficeExecutor() {
        return officeExecutor;
    }

    public void setOfficeExecutor(ContactPerson officeExecutor) {
        this.officeExecutor = officeExecutor;
    }

    public Employee getEmployeeSignedBy() {
        return employeeSignedBy;
    }

    public void setEmployeeSignedBy(Employee employeeSignedBy) {
        this.employeeSignedBy = employeeSignedBy;
    }

    public ContactPerson getOfficeSignedBy() {
        return officeSignedBy;
    }

    public void setOfficeSignedBy(ContactPerson officeSignedBy) {
        this.officeSignedBy = officeSignedBy;
    }

    public OfficeFile getOfficeFile() {
        return officeFile;
    }

    public void setOfficeFile(OfficeFile officeFile) {
        this.officeFile = officeFile;
    }

    public Doc getResponseToDoc() {
        return responseToDoc;
    }

    public void setResponseToDoc(Doc responseToDoc) {
        this.responseToDoc = responseToDoc;
    }

    public Date getResponsePlanDate() {
        return responsePlanDate;
    }

    public void setResponsePlanDate(Date responsePlanDate) {
        this.responsePlanDate = responsePlanDate;
    }

    public Date getResponseDate() {
        return responseDate;
    }

    public void setResponseDate(Date responseDate) {
        this.responseDate = responseDate;
    }

    /**
     * Copies all of another document's office data, the organization's own data included.
     */
    public void copyFrom(DocOfficeData src, Set<Entity> toCommit) {
        copyFrom(src, toCommit, true);
    }

    /**
     * Copies the office data of another document onto this one (see Doc.copyFrom). The sender,
     * receiving method, contact persons and the answered document are always taken. The
     * organization's own data (employee executor and signer, office file) only when
     * changeDocOffice is true, i.e. the two documents belong to the same organization. A source
     * addressee whose correspondent is already an addressee here only fills what that one lacks;
     * any other becomes a new addressee of this office data, added to toCommit. Properties the
     * source's view did not load are left as they are.
     */
    public void copyFrom(DocOfficeData src, Set<Entity> toCommit, boolean changeDocOffice) {
        sender = copyValue(src, "sender", sender);
        receivingMethod = copyValue(src, "receivingMethod", receivingMethod);
        officeExecutor = copyValue(src, "officeExecutor", officeExecutor);
        officeSignedBy = copyValue(src, "officeSignedBy", officeSignedBy);
        responseToDoc = copyValue(src, "responseToDoc", responseToDoc);
        responsePlanDate = copyValue(src, "responsePlanDate", responsePlanDate);
        if (changeDocOffice) {
            employeeExecutor = copyValue(src, "employeeExecutor", employeeExecutor);
            employeeSignedBy = copyValue(src, "employeeSignedBy", employeeSignedBy);
            officeFile = copyValue(src, "officeFile", officeFile);
        }
        if (isPropertyAccessible(src, "docOfficeDataAddressees") && src.getDocOfficeDataAddressees() != null) {
            if (docOfficeDataAddressees == null) {
                docOfficeDataAddressees = new ArrayList<>();
            }
            Metadata metadata = AppBeans.get(Metadata.class);
            for (DocOfficeDataAddressee srcAddressee : src.getDocOfficeDataAddressees()) {
                DocOfficeDataAddressee addressee = findAddressee(srcAddressee.getAddressee());
                if (addressee == null) {
                    addressee = metadata.create(DocOfficeDataAddressee.class);
                    addressee.setDocOfficeData(this);
                    docOfficeDataAddressees.add(addressee);
                    toCommit.add(addressee);
                }
                addressee.copyFrom(srcAddressee);
            }
        }
    }

    protected DocOfficeDataAddressee findAddressee(Correspondent correspondent) {
        if (correspondent != null) {
            for (DocOfficeDataAddressee addressee : docOfficeDataAddressees) {
                if (correspondent.equals(addressee.getAddressee()))
                    return addressee;
            }
        }
        return null;
    }

    protected <T> T copyValue(DocOfficeData src, String property, T current) {
        return isPropertyAccessible(src, property) ? getIfAccessible(src, property) : current;
    }
}

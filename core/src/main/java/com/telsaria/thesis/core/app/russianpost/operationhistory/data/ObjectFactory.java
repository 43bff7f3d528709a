/*
 * JAXB uses this registry to build the beans of the data namespace and to wrap the three fault
 * reason elements, which have no class of their own. Each create method returns a fresh, empty
 * bean. The three element methods wrap a string in a JAXBElement named by a cached QName, and
 * those element names match the names in the three WebFault exceptions.
 */
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Makes the classes of the package "http://russianpost.org/operationhistory/data" for JAXB.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Built once and reused on every call; namespace and local part must match the XmlElementDecl
     * on the matching method, or JAXB will not tie the element to it.
     */
    private static final QName _AuthorizationFaultReason_QNAME = new QName("http://russianpost.org/operationhistory/data", "AuthorizationFaultReason");
    private static final QName _OperationHistoryFaultReason_QNAME = new QName("http://russianpost.org/operationhistory/data", "OperationHistoryFaultReason");
    private static final QName _LanguageFaultReason_QNAME = new QName("http://russianpost.org/operationhistory/data", "LanguageFaultReason");

    public ObjectFactory() {
    }

    /**
     * A new bean has every field null, and OperationHistoryData creates its list on the first
     * getHistoryRecord call.
     */
    public AuthorizationHeader createAuthorizationHeader() {
        return new AuthorizationHeader();
    }

    public OperationHistoryRequest createOperationHistoryRequest() {
        return new OperationHistoryRequest();
    }

    public OperationHistoryData createOperationHistoryData() {
        return new OperationHistoryData();
    }

    public OperationHistoryRecord createOperationHistoryRecord() {
        return new OperationHistoryRecord();
    }

    public Address createAddress() {
        return new Address();
    }

    public AddressParameters createAddressParameters() {
        return new AddressParameters();
    }

    public FinanceParameters createFinanceParameters() {
        return new FinanceParameters();
    }

    public ItemParameters createItemParameters() {
        return new ItemParameters();
    }

    public OperationParameters createOperationParameters() {
        return new OperationParameters();
    }

    public UserParameters createUserParameters() {
        return new UserParameters();
    }

    public Rtm02Parameter createRtm02Parameter() {
        return new Rtm02Parameter();
    }

    @XmlElementDecl(namespace = "http://russianpost.org/operationhistory/data", name = "AuthorizationFaultReason")
    public JAXBElement<String> createAuthorizationFaultReason(String value) {
        // The null scope makes this a global element rather than one local to an enclosing type,
        // and String.class tells JAXB how to write the value; e.g. the text "denied" becomes an
        // AuthorizationFaultReason element holding "denied".
        return new JAXBElement<>(_AuthorizationFaultReason_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://russianpost.org/operationhistory/data", name = "OperationHistoryFaultReason")
    public JAXBElement<String> createOperationHistoryFaultReason(String value) {
        return new JAXBElement<>(_OperationHistoryFaultReason_QNAME, String.class, null, value);
    }

    @XmlElementDecl(namespace = "http://russianpost.org/operationhistory/data", name = "LanguageFaultReason")
    public JAXBElement<String> createLanguageFaultReason(String value) {
        return new JAXBElement<>(_LanguageFaultReason_QNAME, String.class, null, value);
    }

}

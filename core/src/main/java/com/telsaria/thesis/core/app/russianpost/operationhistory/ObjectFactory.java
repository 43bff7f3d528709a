package com.telsaria.thesis.core.app.russianpost.operationhistory;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Makes the classes of the package "http://russianpost.org/operationhistory" for JAXB.
 */
@XmlRegistry
public class ObjectFactory {


    public ObjectFactory() {
    }

}

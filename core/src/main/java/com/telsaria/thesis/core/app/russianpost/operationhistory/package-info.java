/**
 * Makes JAXB map this package's wrapper elements to the service namespace, always qualified.
 */
@XmlSchema(namespace = "http://russianpost.org/operationhistory", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.core.app.russianpost.operationhistory;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

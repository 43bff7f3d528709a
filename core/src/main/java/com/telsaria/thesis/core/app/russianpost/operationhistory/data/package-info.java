/**
 * Makes JAXB map this package's elements to the data namespace, always namespace-qualified.
 */
@XmlSchema(namespace = "http://russianpost.org/operationhistory/data", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.core.app.russianpost.operationhistory.data;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

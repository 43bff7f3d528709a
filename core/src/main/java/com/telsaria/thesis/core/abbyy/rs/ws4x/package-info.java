/**
 * Binds this package's types to the service namespace and namespace-qualifies their local
 * elements.
 */
@XmlSchema(namespace = "http://www.abbyy.com/RecognitionServer4_xml/RecognitionServer4.xml", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.core.abbyy.rs.ws4x;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

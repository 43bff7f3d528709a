/**
 * Places the schema types of this package in the service namespace, and QUALIFIED makes local
 * elements namespace-qualified as well.
 */
@XmlSchema(namespace = "http://www.abbyy.com/RecognitionServer3_xml/RecognitionServer3.xml", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.core.abbyy.rs.ws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

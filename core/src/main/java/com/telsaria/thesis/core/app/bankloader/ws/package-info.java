/**
 * Makes the service namespace the default for every bean in the package and qualifies their local
 * elements, such as BicCode.
 */
@XmlSchema(namespace = "http://web.cbr.ru/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.core.app.bankloader.ws;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

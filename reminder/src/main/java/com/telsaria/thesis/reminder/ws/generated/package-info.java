/**
 * Puts this package's JAXB types in the reminder namespace and namespace-qualifies their nested
 * elements, such as sessionId.
 */
@XmlSchema(namespace = "http://www.telsaria.com/schema/thesis/reminder", elementFormDefault = XmlNsForm.QUALIFIED)
package com.telsaria.thesis.reminder.ws.generated;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

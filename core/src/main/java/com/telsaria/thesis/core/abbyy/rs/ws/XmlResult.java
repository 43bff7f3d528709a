package com.telsaria.thesis.core.abbyy.rs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The result of processing a ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlResult")
public class XmlResult {

}

package com.telsaria.thesis.core.abbyy.rs.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A processing ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XmlTicket")
public class XmlTicket {

}

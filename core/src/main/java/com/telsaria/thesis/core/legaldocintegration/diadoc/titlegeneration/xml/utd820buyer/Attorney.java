package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.utd820buyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The power of attorney a signer acts by.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Attorney")
public class Attorney {
}

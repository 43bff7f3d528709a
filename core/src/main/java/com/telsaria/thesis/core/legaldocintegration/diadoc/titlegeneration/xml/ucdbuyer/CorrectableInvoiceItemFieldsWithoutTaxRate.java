package com.telsaria.thesis.core.legaldocintegration.diadoc.titlegeneration.xml.ucdbuyer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * The correctable fields of an invoice item that do not depend on the tax rate.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CorrectableInvoiceItemFieldsWithoutTaxRate")
@XmlSeeAlso({CorrectableInvoiceItemFields.class, CorrectableInvoiceItemFieldsWithTaxedByAgent.class, CorrectableInvoiceItemFieldsWithTwentyPercent.class, CorrectableInvoiceItemFieldsWithTwentyPercentAndTaxedByAgent.class})
public class CorrectableInvoiceItemFieldsWithoutTaxRate {
}

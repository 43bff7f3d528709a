/*
 * Describes a parser for one kind of formalized XML document: validateDocKindFormat checks that
 * the XML matches the expected kind, parse extracts the values, and the getters return them.
 */
package com.telsaria.thesis.core.legaldocintegration.xml;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;

public interface FormalizedXmlDataParser {

    /**
     * Implementations throw ParseException when the header element for their kind is missing or
     * has the wrong shape.
     */
    void validateDocKindFormat() throws ParseException;

    void parse() throws ParseException;

    String getNumber();

    Date getDate();

    String getOriginalNumber();

    Date getOriginalDate();

    String getOriginalRevisionNumber();

    Date getOriginalRevisionDate();

    String getOriginalCorrectionNumber();

    Date getOriginalCorrectionDate();

    String getSellerInn();

    String getSellerKpp();

    String getBuyerInn();

    String getBuyerKpp();

    BigDecimal getAmount();

    BigDecimal getVatAmount();

    BigDecimal getAmountInc();

    BigDecimal getVatAmountInc();

    BigDecimal getAmountDec();

    BigDecimal getVatAmountDec();
}

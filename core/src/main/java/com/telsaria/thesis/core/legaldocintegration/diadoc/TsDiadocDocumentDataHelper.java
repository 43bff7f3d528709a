/*
 * Formats a document's outgoing number and date for EDM data, preferring registration values over
 * outgoing ones over the document's own, with dates written as dd.MM.yyyy text by one shared
 * formatter.
 */
package com.telsaria.thesis.core.legaldocintegration.diadoc;

import com.telsaria.thesis.core.entity.Doc;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.ManagedBean;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

@ManagedBean(TsDiadocDocumentDataHelper.NAME)
public class TsDiadocDocumentDataHelper {

    public final static String NAME = "ts_DiadocDocumentDataHelper";

    /**
     * SimpleDateFormat keeps mutable state, so it is used only inside the synchronized methods
     * below.
     */
    protected SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    //наш - внешний номер документа
    public String getOutcomeDocNumber(Doc doc) {
        // A registered document always yields its registration number, even if that is empty;
        // otherwise a non-blank outgoing number wins over the plain number.
        if (BooleanUtils.isTrue(doc.getRegistered())) {
            return doc.getRegNo();
        }
        String outcomeNo = doc.getOutcomeNo();
        if (StringUtils.isNotBlank(outcomeNo)) {
            return outcomeNo;
        }
        return doc.getNumber();
    }

    //наш - внешняя дата документа
    public String getOutcomeDocDate(Doc doc) {
        // Registered documents use the registration date and others the outgoing date, with the
        // document date as the fallback in both cases; the method returns null only if that is
        // missing too.
        Date documentDate;
        if (BooleanUtils.isTrue(doc.getRegistered())) {
            documentDate = doc.getRegDate();
        } else {
            documentDate = doc.getOutcomeDate();
        }
        if (documentDate == null) {
            documentDate = doc.getDate();
        }
        return getDateString(documentDate);
    }

    public synchronized String getDateString(Date date) {
        return date != null ? dateFormat.format(date) : null;
    }


    /**
     * A parse failure is rethrown unchecked, with the parse error as its cause.
     */
    public synchronized Date parseDate(String dateString) {
        try {
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Could not parse date", e);
        }
    }

}

/*
 * Runs the registration checks against registered df$Doc rows and df$ReservationNumber rows, each
 * inside a transaction. checkDoubleRegistered counts registered documents with the same outgoing
 * number, outgoing date and sender. isDocumentNumberExists looks for registered documents with the
 * same number and kind, then applies a date or office-file rule to each one. If none of them
 * settles the case, it falls back to isReservationNumberExists to choose between RESERVED and NEW.
 */
package com.telsaria.thesis.core.app.officedata;

import com.google.common.base.Preconditions;
import com.telsaria.cuba.core.Persistence;
import com.telsaria.cuba.core.Transaction;
import com.telsaria.thesis.core.app.LegalDocConstants;
import com.telsaria.thesis.core.app.OfficeDataService;
import com.telsaria.thesis.core.entity.Correspondent;
import com.telsaria.thesis.core.entity.Doc;
import com.telsaria.thesis.core.entity.OfficeFile;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.enums.DocOfficeDocKind;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.stereotype.Component;

@Component("thesis_officeDataTools")
public class OfficeDataToolsImpl implements OfficeDataTools {

    @Inject
    protected Persistence persistence;

    @Override
    public boolean checkDoubleRegistered(Doc outgoingDoc, Correspondent sender) {
        // Without an outgoing date, number or sender there is nothing to match, and revised
        // accounting documents may legitimately repeat an earlier number, so these cases return
        // false without a query.
        if (outgoingDoc.getOutcomeDate() == null || sender == null || StringUtils.isBlank(outgoingDoc.getOutcomeNo())
                || getRevisionDocKinds().contains(outgoingDoc.getDocKind().getId()))
            return false;
        return persistence.getTransaction().execute((Transaction.Callable<Boolean>) em -> {
            Long count = em.createQuery("select count(d) from df$Doc d " +
                    "   where d.registered = true " +
                    "   and  d.outcomeNo = :outcomeNo " +
                    "   and d.outcomeDate = :outcomeDate " +
                    "   and d.docOfficeData.sender.id = :senderId ", Long.class)
                    .setParameter("outcomeNo", outgoingDoc.getOutcomeNo())
                    .setParameter("outcomeDate", outgoingDoc.getOutcomeDate())
                    .setParameter("senderId", sender.getId())
                    .getSingleResult();
            // Any one matching registered document is enough to report a repeat.
            return count > 0;
        });
    }

    /**
     * Kinds of revised accounting documents that checkDoubleRegistered leaves out.
     */
    protected List<UUID> getRevisionDocKinds()  {
        return Arrays.asList(LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_CORRECTION_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_UTD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_UCD_DOC_KIND_ID,
                LegalDocConstants.ACCOUNT_DOC_REVISED_INVOICE_DOC_KIND_ID);
    }

    @Override
    public OfficeDataService.DocRegistrationNumberState isDocumentNumberExists(Doc doc, String docNum, DocOfficeDocKind docKind, OfficeFile officeFile, Date regDate) {
        Preconditions.checkNotNull(doc);
        // A document that is a version of another is treated as NEW without any query.
        if (doc.getVersionOf() != null) {
            return OfficeDataService.DocRegistrationNumberState.NEW;
        }

        // The date that must be present depends on the kind: OUTCOME needs an outcome date, while
        // INCOME and INTERNAL need an income date.
        if (StringUtils.isBlank(docNum) || docKind == null || (docKind.equals(DocOfficeDocKind.OUTCOME) ? doc.getOutcomeDate() == null : doc.getIncomeDate() == null))
            return OfficeDataService.DocRegistrationNumberState.NEW;

        return persistence.getTransaction().execute((Transaction.Callable<OfficeDataService.DocRegistrationNumberState>)em -> {
            String numberProperty;
            String dateProperty;
            // INTERNAL is checked against the income number and date, the same fields as INCOME.
            if (docKind.equals(DocOfficeDocKind.INCOME) || docKind.equals(DocOfficeDocKind.INTERNAL)) {
                numberProperty = "incomeNo";
                dateProperty = "incomeDate";
            } else {
                numberProperty = "outcomeNo";
                dateProperty = "outcomeDate";
            }

            // The kind's id is written into the query text, while the number and the excluded id
            // are bound parameters. Excluding the document's own id keeps it from matching itself
            // when it is registered again.
            String queryString = String.format("select d from df$Doc d " +
                    "where d.%s = :docNum " +
                    "and d.docOfficeDocKind = '%s' " +
                    "and d.registered = true " +
                    "and d.id <> :excludedId",
                    numberProperty,
                    docKind.getId()
            );

            List<Doc> registeredDocs = em.createQuery(queryString, Doc.class)
                    .setParameter("docNum", docNum)
                    .setParameter("excludedId", doc.getId())
                    .getResultList();

            Calendar toRegisterCal = getCalendar(doc, dateProperty);
            for (Doc registered : registeredDocs) {
                Calendar registeredCal = getCalendar(registered, dateProperty);
                // A registered document with no date in the chosen field is skipped, and if the
                // document being registered has no such date, every candidate is skipped.
                if (registeredCal != null && toRegisterCal != null) {
                    // For OUTCOME and INTERNAL, the office file decides. A document in another file
                    // does not settle the result, so the later documents are still looked at.
                    if (docKind.equals(DocOfficeDocKind.OUTCOME) || docKind.equals(DocOfficeDocKind.INTERNAL)) {
                        if (registered.getDocOfficeData() != null && registered.getDocOfficeData().getOfficeFile() != null && officeFile != null) {
                            if (registered.getDocOfficeData().getOfficeFile().equals(officeFile)) {
                                return OfficeDataService.DocRegistrationNumberState.DUPLICATED;
                            }
                        } else {
                            // When either side has no office file, a match on the same calendar
                            // day counts as a duplicate.
                            if (DateUtils.isSameDay(registeredCal, toRegisterCal)) return OfficeDataService.DocRegistrationNumberState.DUPLICATED;
                        }
                    } else if (registeredCal.get(Calendar.YEAR) == toRegisterCal.get(Calendar.YEAR)) {
                        return OfficeDataService.DocRegistrationNumberState.DUPLICATED;
                    }
                }
            }
            // The reservation check uses regDate rather than the document's own date.
            return isReservationNumberExists(docNum, officeFile, regDate)
                    ? OfficeDataService.DocRegistrationNumberState.RESERVED
                    : OfficeDataService.DocRegistrationNumberState.NEW;
        });
    }

    @Override
    public boolean isReservationNumberExists(String docNum, OfficeFile officeFile, Date regDate) {
        return persistence.getTransaction().execute((Transaction.Callable<Boolean>) em -> {
            // Only reservations with the same number are loaded, and any in state 40 are left out.
            List<ReservationNumber> resultList = em.createQuery("select rn from df$ReservationNumber rn " +
                    "   where rn.regNumber = :docNum " +
                    "   and rn.state <> 40",
                    ReservationNumber.class)
                    .setParameter("docNum", docNum).getResultList();
            // With an office file given, a reservation in that file matches whatever its date.
            // Without one, only reservations that have no file and fall on the same calendar day
            // as regDate match. In that branch, DateUtils.isSameDay throws
            // IllegalArgumentException if either date is null.
            if (officeFile != null) {
                for (ReservationNumber reservationNumber : resultList) {
                    if (reservationNumber.getOfficeFile() != null && reservationNumber.getOfficeFile().equals(officeFile)) {
                        return true;
                    }
                }
            } else {
                for (ReservationNumber reservationNumber : resultList) {
                    if (reservationNumber.getOfficeFile() == null && DateUtils.isSameDay(reservationNumber.getDateRegistr(), regDate)) {
                        return true;
                    }
                }
            }
            return false;
        });
    }

    /**
     * Reads the date by property name, so one method serves both the income and the outgoing
     * fields; the Calendar uses the default time zone.
     */
    protected Calendar getCalendar(Doc doc, String dateProperty) {
        Date date = doc.getValue(dateProperty);
        if (date == null) return null;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}

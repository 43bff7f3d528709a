/*
 * Declares the operations on reservation numbers: creating them, counting them by state, changing
 * state, transferring them to a registration date and department, using, cleaning and removing
 * them, recognizing a QR code from a file against a numerator, and saving attachments. It also
 * carries three format strings for semicolon-separated key=value records.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.cuba.core.entity.FileDescriptor;
import com.telsaria.thesis.core.entity.Numerator;
import com.telsaria.thesis.core.entity.ReservationNumber;
import com.telsaria.thesis.core.enums.ReservNumberState;
import com.telsaria.thesis.core.global.RecognitionReservationNumberResult;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public interface ReservationNumberService {

    String NAME = "thesis_ReservationNumberService";

    /**
     * These are String.format templates. The transfer record takes four %s values and the close
     * and clear-scan records take two each. The three records differ in their OT value and their
     * field count.
     */
    String TEMPLATE_TRANSFER = "OT=T;U=%s;OD=%s;OR=%s;NR=%s";
    String TEMPLATE_CLOSE = "OT=C;U=%s;OD=%s";
    String TEMPLATE_CLEAR_SCAN = "OT=S;U=%s;OD=%s";

    ReservationNumber createReservationNumber(ReservationNumber reserv);

    Integer getCountNumberByState(ReservNumberState state);

    void removeNumbers(Collection<ReservationNumber> values);

    void removeUsedNumbers();

    void setState(UUID id, ReservNumberState state);

    void transferRegDate(Collection<ReservationNumber> reserveNumbers, Date regDate, UUID departmentId);

    RecognitionReservationNumberResult recognitionQR(FileDescriptor fileDescr, Numerator numerator);

    ReservationNumber getScanNumber(Integer scanTimeHour);

    void useNumber(ReservationNumber reservationNumber);

    void cleanNumbers(List<ReservationNumber> values, UUID userId);

    void cleanAllNumbers(UUID userId);

    void saveAttachment(ReservationNumber rn);

    ReservationNumber save(ReservationNumber rn);

    void removeErrorReport(FileDescriptor inputED);

}
